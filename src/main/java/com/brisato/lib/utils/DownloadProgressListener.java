package com.brisato.lib.utils;

public interface DownloadProgressListener {
	/**
	 * @param kind the kind of the download (3 = the APK of a push)
	 * @param progress the percentage done
	 * @param path the downloaded file, once done
	 * @param status the whole status; its state is 101 started, 102 progress, 103 done, -2 or -3
	 *              failed
	 */
	void onDownloadProgress(int kind, int progress, String path, DownloadInfo status);
}
