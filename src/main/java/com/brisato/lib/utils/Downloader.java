package com.brisato.lib.utils;

/**
 * Downloads the APK of a push for the update manager; the progress comes back as DownloadStatus.
 */
public interface Downloader {
	void startDownload(PushData pData);

	void stopDownload(PushData pData);
}
