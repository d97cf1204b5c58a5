package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Closes a ConfirmDialog and tells its OnCloseListener the result of this button: true for the
 * positive one, false for the negative one, which also handles a cancel.
 */
public class ConfirmButtonListener implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {

	AlertDialog dialog;

	private ConfirmDialog.OnCloseListener mListener;

	private boolean mResult;

	/**
	 * view is the dialog's optional content; the dialog owns it.
	 */
	public ConfirmButtonListener(ConfirmDialog.OnCloseListener listener, boolean result, View view) {
		mListener = listener;
		mResult = result;
	}

	@Override
	public void onCancel(DialogInterface d) {
		close();
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		close();
	}

	private void close() {
		dialog.dismiss();
		if (mListener != null) {
			mListener.onClose(mResult);
		}
	}
}
