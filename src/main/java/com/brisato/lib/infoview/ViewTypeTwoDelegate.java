package com.brisato.lib.infoview;

import android.app.Activity;

/**
 * The driver guide: the controller service is not installed.
 */
public class ViewTypeTwoDelegate extends InfoViewDelegate {

	public ViewTypeTwoDelegate(Activity activity) {
		super(activity);
	}

	@Override
	public void create() {
		showText(7);
	}
}
