package com.brisato.lib;

import android.os.Build;

/**
 * Facts about the device the SDK runs on.
 */
public class SystemInfo {

    /**
     * The API level of the running system, e.g. 14 for Android 4.0.
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
