package com.brisato.lib.infoview;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.IControllerInternalService;
import com.brisato.lib.controller.LocalizedStrings;
import com.brisato.lib.utils.BrisatoRecomdService;

/**
 * One of InfoActivity's views. As it stands it is a guide: a plain text screen that the back key,
 * a controller key or a touch closes.
 */
public abstract class InfoViewDelegate {
	protected final Activity activity;
	protected IControllerInternalService controllerService;
	protected BrisatoRecomdService recomdService;

	protected InfoViewDelegate(Activity activity) {
		this.activity = activity;
	}

	public void setControllerService(IControllerInternalService service) {
		controllerService = service;
	}

	public void setRecomdService(BrisatoRecomdService service) {
		recomdService = service;
	}

	/**
	 * Builds the view; both services are set before.
	 */
	public abstract void create();

	public void destroy() {
	}

	public void handleControllerKey(ControllerKeyEvent event) {
		close(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A);
	}

	/**
	 * @return whether the key was used
	 */
	public boolean handleKeyDown(KeyEvent event) {
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		close(false);
		return true;
	}

	public void onTouch() {
		close(true);
	}

	/**
	 * Closes the view; open: A or a touch chose what it shows, rather than back or another key.
	 */
	protected void close(boolean open) {
		activity.finish();
	}

	/**
	 * Shows the LocalizedStrings text of the index.
	 */
	protected void showText(int index) {
		TextView text = new TextView(activity);
		text.setGravity(Gravity.CENTER);
		text.setPadding(48, 48, 48, 48);
		text.setText(LocalizedStrings.getString(activity, index));
		activity.setContentView(text);
	}
}
