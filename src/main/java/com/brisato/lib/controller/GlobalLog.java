package com.brisato.lib.controller;

import android.util.Log;

/**
 * The SDK's log. Verbose and debug lines are written only while DEBUG is set, which SdkConfig
 * does from the "debug" setting.
 */
public class GlobalLog {
    public static boolean DEBUG = false;
    private static final String TAG = "BrisatoSDK";

    public static void v(String msg) {
        if (DEBUG) Log.v(TAG, msg);
    }

    public static void d(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
