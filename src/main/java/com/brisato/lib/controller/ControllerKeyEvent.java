/*
 * Key press or release that keeps its action and key code both in fields and in the data bundle,
 * timed by the uptime clock when it is built.
 */
package com.brisato.lib.controller;

import android.os.SystemClock;

import java.util.Locale;

/**
 * A controller key press or release. The action takes KeyEvent's values (ACTION_DOWN,
 * ACTION_UP).
 */
public class ControllerKeyEvent extends BaseEvent {
	private int action;
	private int keyCode;

	public ControllerKeyEvent(int playerOrder, int deviceId, int action, int keyCode) {
		super(playerOrder);
		setDeviceId(deviceId);
		setEventTime(SystemClock.uptimeMillis());
		this.action = action;
		data.putInt("action", action);
		this.keyCode = keyCode;
		data.putInt("keyCode", keyCode);
	}

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}

	@Override
	public String getUnityMessage() {
		// Locale.US keeps the digits ASCII; a down of key 96 by player 1 gives "96 0 1".
		return String.format(Locale.US, "%d %d %d", keyCode, action, playerOrder);
	}
}
