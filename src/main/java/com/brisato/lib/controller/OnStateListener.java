package com.brisato.lib.controller;

/**
 * Receives Bluetooth state changes (BluetoothAdapter.STATE_*) and controller connections (state 1)
 * and disconnections (state 0).
 */
public interface OnStateListener {
	void onBluetoothStateChanged(int state);

	void onControllerStateChanged(int playerOrder, int state, ControllerDevice controllerDevice);
}
