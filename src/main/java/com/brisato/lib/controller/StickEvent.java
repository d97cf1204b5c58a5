package com.brisato.lib.controller;

import android.os.SystemClock;

import java.util.Locale;

/**
 * The positions of both sticks after a change of either, each axis from -1 to 1 (y grows
 * downwards).
 */
public class StickEvent extends BaseEvent {
	public float leftX;
	public float leftY;
	public float rightX;
	public float rightY;

	public StickEvent(int playerOrder, int deviceId, float leftX, float leftY, float rightX, float rightY) {
		super(playerOrder);
		setDeviceId(deviceId);
		setEventTime(SystemClock.uptimeMillis());
		this.leftX = leftX;
		data.putFloat("lx", leftX);
		this.leftY = leftY;
		data.putFloat("ly", leftY);
		this.rightX = rightX;
		data.putFloat("rx", rightX);
		this.rightY = rightY;
		data.putFloat("ry", rightY);
	}

	@Override
	public String getUnityMessage() {
		return String.format(Locale.US, "%f %f %f %f %d", leftX, leftY, rightX, rightY, playerOrder);
	}
}
