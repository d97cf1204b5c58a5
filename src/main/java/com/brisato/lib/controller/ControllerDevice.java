package com.brisato.lib.controller;

/**
 * The controller whose state changed; the name is null once the device is gone.
 */
public class ControllerDevice {
	public final int deviceId;
	public final String name;

	public ControllerDevice(int deviceId, String name) {
		this.deviceId = deviceId;
		this.name = name;
	}
}
