package com.brisato.lib.controller;

/**
 * Receives the position of the stick that changed, each axis from -1 to 1 (y grows downwards).
 */
public interface OnSimpleStickListener {
	void onLeftStickChanged(int playerOrder, float x, float y);

	void onRightStickChanged(int playerOrder, float x, float y);
}
