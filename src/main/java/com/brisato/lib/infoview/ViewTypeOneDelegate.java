/*
 * Shows the gamepad guide text; it closes through the inherited key and touch handling, or when an
 * ACTION_CLOSE broadcast arrives after create.
 */
package com.brisato.lib.infoview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The game guide: how the gamepad plays the game. ControllerService.showGameGuide(false) closes
 * it with the broadcast ACTION_CLOSE.
 */
public class ViewTypeOneDelegate extends InfoViewDelegate {
	public static final String ACTION_CLOSE = "com.brisato.lib.infoview.CLOSE_GAME_GUIDE";

	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finish();
		}
	};

	public ViewTypeOneDelegate(Activity activity) {
		super(activity);
	}

	@Override
	public void create() {
		showText(6);
		activity.registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
	}

	@Override
	public void destroy() {
		// This undoes the registration made in create, so destroy must only follow create.
		activity.unregisterReceiver(closeReceiver);
	}
}
