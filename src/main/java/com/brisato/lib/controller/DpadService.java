package com.brisato.lib.controller;

import android.view.KeyEvent;

/**
 * Dpad mode: a stick pushed past half way is also reported as the dpad key of that direction,
 * pressed until the stick returns.
 */
public class DpadService {
    private final ControllerServiceImpl mService;
    // the stick in dpad mode: 0 left, 1 right, -1 none
    private int mStick = -1;
    // the dpad key held on the horizontal and on the vertical axis, 0 for none
    private final int[] mKeys = new int[2];

    DpadService(ControllerServiceImpl service) {
        mService = service;
    }

    /**
     * @param mode 1 for the left stick, 2 for the right stick
     */
    public void startDpadMode(int mode) {
        mStick = mode - 1;
    }

    void onStick(int deviceId, int stick, float x, float y) {
        if (stick != mStick) return;
        press(deviceId, 0, x > 0.5f ? KeyEvent.KEYCODE_DPAD_RIGHT : x < -0.5f ? KeyEvent.KEYCODE_DPAD_LEFT : 0);
        press(deviceId, 1, y > 0.5f ? KeyEvent.KEYCODE_DPAD_DOWN : y < -0.5f ? KeyEvent.KEYCODE_DPAD_UP : 0);
    }

    private void press(int deviceId, int axis, int keyCode) {
        if (mKeys[axis] == keyCode) return;
        if (mKeys[axis] != 0) mService.reportKey(deviceId, KeyEvent.ACTION_UP, mKeys[axis]);
        mKeys[axis] = keyCode;
        if (keyCode != 0) mService.reportKey(deviceId, KeyEvent.ACTION_DOWN, keyCode);
    }
}
