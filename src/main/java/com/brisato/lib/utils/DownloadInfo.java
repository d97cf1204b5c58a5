package com.brisato.lib.utils;

/**
 * A download status as PushManager reports it.
 */
public class DownloadInfo extends DownloadStatus {
}
