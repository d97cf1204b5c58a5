package com.brisato.lib.utils;

/**
 * Told when the push manager has connected to the command service, or has failed to.
 */
public interface ServiceReadyListener {
	/**
	 * @param manager the PushManager
	 * @param success whether the command service is bound
	 */
	void onServiceReady(Object manager, boolean success);
}
