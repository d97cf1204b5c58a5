package com.brisato.lib.utils;

/**
 * Push states, statistics and package units for the update manager.
 */
public interface StatsController {
	/**
	 * Counts an event of a push: 1 shown, 2 handled without display, 3 launch URL opened, 8
	 * download cancelled, 9 installer started.
	 */
	void addStatItem(long pushId, int event);

	PackageUnit getPkgUnit(String pkg);

	/**
	 * Above 0 when the push's APK is a newer version of its package (1 an update, 2 a package that
	 * is not installed), 0 for a push without an APK, below 0 when the installed version is as new.
	 */
	int getUpdateState(PushData pData, String gamePkg);

	/**
	 * Below 0 when the push is no longer in the list or has been handled in the app gamePkg.
	 */
	int checkPushStatus(PushData pData, String gamePkg);

	void notifyPushChanged(long id, boolean delete);

	/**
	 * A package was installed or removed.
	 */
	void onCheckChanged(String packageName);
}
