/*
 * One listener serves both the dialog's button and its cancel, so either path dismisses the dialog
 * and then notifies the listener if one is set.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Closes a NoticeDialog by its button or a cancel and tells its OnCloseListener.
 */
public class NoticeButtonListener implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {

	/**
	 * Must be assigned before the dialog can be clicked or cancelled, because close dereferences
	 * it.
	 */
	AlertDialog dialog;

	private NoticeDialog.OnCloseListener mListener;

	public NoticeButtonListener(NoticeDialog.OnCloseListener listener) {
		mListener = listener;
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
			mListener.onClose();
		}
	}
}
