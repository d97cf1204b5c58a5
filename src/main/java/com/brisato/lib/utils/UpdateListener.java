package com.brisato.lib.utils;

/**
 * The recommendation service as the update manager's Downloader.
 */
public interface UpdateListener extends Downloader {
}
