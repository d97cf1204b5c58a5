package com.brisato.lib.controller;

/**
 * Receives both sticks' positions on every stick change.
 */
public interface OnStickListener {
	void onControllerStickEvent(int playerOrder, StickEvent event);
}
