package com.brisato.lib.utils;

/**
 * A download status as PushManager reports it.
 */
public class DownloadInfo extends DownloadStatus {

	@Override
	public String toString() {
		return "DownloadInfo [token=" + token + ", kind=" + kind + ", state=" + state + ", progress="
				+ progress + ", apkPath=" + apkPath + "]";
	}
}
