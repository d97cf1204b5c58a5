/*
 * Repeats a held dpad key through the controller service's handler. A down arms a delayed runnable
 * that reports another down and reposts itself, and the matching up cancels it. Nothing repeats
 * until registerContinuesDirectionKey is called, and only one key repeats at a time.
 */
package com.brisato.lib.controller;

import android.view.KeyEvent;

/**
 * Continuous direction keys: a dpad key held longer than DELAY is pressed again every INTERVAL
 * until it is released.
 */
public class ContinusKeyService {
    static final long DELAY = 400;
    static final long INTERVAL = 100;

    private final ControllerServiceImpl mService;
    private boolean mOn = false;
    private int mKey = 0;
    private int mDeviceId;
    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            mService.reportKey(mDeviceId, KeyEvent.ACTION_DOWN, mKey);
            mService.getHandler().postDelayed(this, INTERVAL);
        }
    };

    ContinusKeyService(ControllerServiceImpl service) {
        mService = service;
    }

    public void registerContinuesDirectionKey() {
        mOn = true;
    }

    void onKey(int deviceId, int action, int keyCode) {
        if (!mOn || ControllerServiceImpl.dpadBit(keyCode) == 0) return;
        // A different dpad key takes over from the one repeating, while another down of the same
        // key leaves the running timer alone.
        if (action == KeyEvent.ACTION_DOWN && keyCode != mKey) {
            stop();
            mKey = keyCode;
            mDeviceId = deviceId;
            mService.getHandler().postDelayed(mRepeat, DELAY);
        } else if (action == KeyEvent.ACTION_UP && keyCode == mKey) {
            stop();
        }
    }

    void stop() {
        // Drops the pending repeat, whether it is still waiting out DELAY or INTERVAL.
        mService.getHandler().removeCallbacks(mRepeat);
        mKey = 0;
    }
}
