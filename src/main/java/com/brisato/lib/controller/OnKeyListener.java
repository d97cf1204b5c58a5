package com.brisato.lib.controller;

/**
 * Receives controller keys. The second argument is the key code (KeyEvent.KEYCODE_*).
 */
public interface OnKeyListener {
	void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event);

	void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event);
}
