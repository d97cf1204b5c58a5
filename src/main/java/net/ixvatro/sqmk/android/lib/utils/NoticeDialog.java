/*
 * Shows a message with a single close button and keeps the last shown dialog in sDlg, so a new
 * notice dismisses the previous one. showError and showInfo differ only in the title they pass.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.Context;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROStrings;

public class NoticeDialog {

	public interface OnCloseListener {
		/**
		 * ダイアログを閉じた時に呼び出されます。
		 */
		public void onClose();
	}
	
	public static void show(Context context,
			String title, String message,
			OnCloseListener listener) {
		
		NoticeButtonListener buttonListener = new NoticeButtonListener(listener);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			// The single button sits in the negative slot.
			builder.setNegativeButton(IXVATROStrings.DIALOG_BUTTON_CLOSE(), buttonListener);

		AlertDialog dialog = builder.create();

		buttonListener.dialog = dialog;
		
		// Any exception while dismissing or showing is discarded, so the call may return with no
		// dialog on screen.
		try {
			if (sDlg != null){
				sDlg.dismiss();
			}
			sDlg = dialog;
			// A cancel goes to the same listener as the button.
			dialog.setOnCancelListener(buttonListener);

			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (Exception e){
			
		}
		
	}
	
	public static void showError(Context context,
			String message, OnCloseListener listener) {
		show(context, IXVATROStrings.DIALOG_TITLE_ERROR(), message, listener);
	}
	
	public static void showInfo(Context context,
			String message, OnCloseListener listener) {
		show(context, IXVATROStrings.DIALOG_TITLE_INFO(), message, listener);
	}
	
	/**
	 * Shared by all callers; holds the most recent notice until the next show replaces it.
	 */
	static AlertDialog sDlg = null;
}
