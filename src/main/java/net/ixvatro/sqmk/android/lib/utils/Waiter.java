/*
 * Wraps a spinner ProgressDialog and forwards its cancellation to an OnWaiterCancelListener; show,
 * hide, free and setMessage pass straight to the dialog.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Waiter implements DialogInterface.OnCancelListener {

	public interface OnWaiterCancelListener {

		void onCancel();
	}

	private OnWaiterCancelListener mListener;
	
	private ProgressDialog mDialog;
	
	public Waiter(Context context, String title, OnWaiterCancelListener listener) {
		mListener = listener;
		mDialog = new ProgressDialog(context);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setTitle(title);
		mDialog.setOnCancelListener(this);
		// Touching outside does not cancel, but a cancel such as the back key still reaches
		// onCancel.
		mDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Dismisses the dialog for good, whereas hide leaves it able to be shown again.
	 */
	public void free() {
		mDialog.dismiss();
	}
	
	public void hide() {
		mDialog.hide();
	}
	
	public boolean isShowing() {
		return mDialog.isShowing();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener must be non-null, because the dialog can be cancelled.
		mListener.onCancel();
	}

	public void setMessage(String message) {
		mDialog.setMessage(message);
	}

	public void show() {
		mDialog.show();
	}
}
