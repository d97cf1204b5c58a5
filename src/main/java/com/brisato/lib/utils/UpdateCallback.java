package com.brisato.lib.utils;

/**
 * The recommendation service as the update manager's StatsController.
 */
public interface UpdateCallback extends StatsController {
}
