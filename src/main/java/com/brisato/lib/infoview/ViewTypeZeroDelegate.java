package com.brisato.lib.infoview;

import android.app.Activity;

/**
 * The connection guide: no gamepad is connected.
 */
public class ViewTypeZeroDelegate extends InfoViewDelegate {

	public ViewTypeZeroDelegate(Activity activity) {
		super(activity);
	}

	@Override
	public void create() {
		showText(5);
	}
}
