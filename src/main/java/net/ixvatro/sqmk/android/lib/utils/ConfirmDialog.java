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

	public static void showEx(Context context,
			String message, View view,
			OnCloseListener listener) {
		showEx(context,
				IXVATROStrings.DIALOG_TITLE(), message,
				IXVATROStrings.DIALOG_BUTTON_YES(), IXVATROStrings.DIALOG_BUTTON_NO(),
				view, listener);
	}

	public static void showEx(Context Context,
			String title, String message,
			String buttonName0, String buttonName1, View view,
			OnCloseListener listener) {
		
		ConfirmButtonListener listener0 = new ConfirmButtonListener(listener, true, view);
		ConfirmButtonListener listener1 = new ConfirmButtonListener(listener, false, view);

		AlertDialog.Builder builder = new AlertDialog.Builder(Context);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(buttonName0, listener0);
			builder.setNegativeButton(buttonName1, listener1);

		AlertDialog dialog = builder.create();
		if (view != null) {
			dialog.setView(view);
		}

		listener0.dialog = dialog;
		listener1.dialog = dialog;
		dialog.setOnCancelListener(listener1);

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

}
