/*
 * Shows a yes/no AlertDialog and reports the choice to an OnCloseListener through one
 * ConfirmButtonListener per button. Every overload ends in the full showEx; the shorter ones fill
 * in the default title and the yes and no labels from IXVATROStrings.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROStrings;

public class ConfirmDialog {

	public interface OnCloseListener {
		/**
		 * ダイアログを閉じた時に呼び出されます。
		 */
		public void onClose(boolean result);
	}

	public static void show(Context context,
			String title, String message,
			OnCloseListener listener) {
		showEx(context, title, message,
				IXVATROStrings.DIALOG_BUTTON_YES(), IXVATROStrings.DIALOG_BUTTON_NO(),
				null, listener);
	}
	
	public static void show(Context context,
			String message,
			OnCloseListener listener) {
		showEx(context,
				IXVATROStrings.DIALOG_TITLE(), message,
				IXVATROStrings.DIALOG_BUTTON_YES(), IXVATROStrings.DIALOG_BUTTON_NO(),
				null, listener);
	}

	/**
	 * Works like show, but also places view inside the dialog.
	 */
	public static void showEx(Context context,
			String message, View view,
			OnCloseListener listener) {
		showEx(context,
				IXVATROStrings.DIALOG_TITLE(), message,
				IXVATROStrings.DIALOG_BUTTON_YES(), IXVATROStrings.DIALOG_BUTTON_NO(),
				view, listener);
	}

	public static void showEx(Context context,
			String title, String message,
			String positiveButton, String negativeButton, View view,
			OnCloseListener listener) {
		
		// These are created before the dialog exists, so the dialog is handed to them after
		// create.
		ConfirmButtonListener positiveListener = new ConfirmButtonListener(listener, true, view);
		ConfirmButtonListener negativeListener = new ConfirmButtonListener(listener, false, view);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(positiveButton, positiveListener);
			builder.setNegativeButton(negativeButton, negativeListener);

		AlertDialog dialog = builder.create();
		// A null view leaves the dialog with only its message.
		if (view != null) {
			dialog.setView(view);
		}

		positiveListener.dialog = dialog;
		negativeListener.dialog = dialog;
		// A cancel, for example from the back key, goes to the negative button's listener.
		dialog.setOnCancelListener(negativeListener);

		// A touch outside does not close the dialog, so the listener is reached only through a
		// button or a cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

}
