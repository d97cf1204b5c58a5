package com.brisato.lib.controller;

import android.os.Bundle;

/**
 * Base of the controller events. The setters mirror every field into the data bundle, which is
 * the form an event travels in; the Bundle constructor reads the fields back from it.
 */
public abstract class BaseEvent {
	public Bundle data;
	public int playerOrder;
	public int deviceId;
	public long eventTime;

	public BaseEvent() {
		data = new Bundle();
	}

	public BaseEvent(int playerOrder) {
		this();
		setPlayerOrder(playerOrder);
	}

	/**
	 * Keeps b as the event's data bundle.
	 */
	public BaseEvent(Bundle b) {
		data = b;
		playerOrder = b.getInt("playerOrder");
		deviceId = b.getInt("deviceId");
		eventTime = b.getLong("time");
	}

	public void setPlayerOrder(int playerOrder) {
		this.playerOrder = playerOrder;
		data.putInt("playerOrder", playerOrder);
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
		data.putInt("deviceId", deviceId);
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
		data.putLong("time", eventTime);
	}

	/**
	 * The event as the text message a Unity game receives.
	 */
	public abstract String getUnityMessage();
}
