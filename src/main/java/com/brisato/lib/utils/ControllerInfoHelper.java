package com.brisato.lib.utils;

/**
 * Holds the listener for the controller information that the push list carries.
 */
public final class ControllerInfoHelper {

	public interface ControllerInfoListener {
		/**
		 * A new push list was kept, so PushManager.getControllerInfo may answer otherwise.
		 */
		void onControllerInfoChanged();
	}
}
