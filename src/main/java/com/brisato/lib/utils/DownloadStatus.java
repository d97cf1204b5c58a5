package com.brisato.lib.utils;

import java.io.File;

/**
 * The state of a download of PushManager.
 */
public class DownloadStatus {
	/**
	 * The PushData.getToken() of the push.
	 */
	public String token;
	/**
	 * 3 = the APK of a push.
	 */
	public int kind;
	/**
	 * 101 started, 102 in progress, 103 done, -2 the transfer failed, -3 the file is no valid APK.
	 */
	public int state;
	public int progress;
	public String apkPath;

	/**
	 * Lets other apps, the package installer, read the file or open the folder.
	 */
	public static boolean makeReadable(File file) {
		return file.setReadable(true, false) && (!file.isDirectory() || file.setExecutable(true, false));
	}
}
