package com.brisato.lib.controller;

import android.view.KeyEvent;

/**
 * Stick simulation: the held dpad keys are also reported as a stick position.
 */
public class StickSimService {

    public static class StickSimConfig {
        final int stick;
        final int value;

        /**
         * @param stick 0 for the left stick, 1 for the right stick
         * @param value the axis value a held dpad key gives (1 is full)
         */
        public StickSimConfig(int stick, int value) {
            this.stick = stick;
            this.value = value;
        }
    }

    private final ControllerServiceImpl mService;
    private StickSimConfig mConfig;
    // ControllerServiceImpl.dpadBit of each held dpad key
    private int mHeld = 0;

    StickSimService(ControllerServiceImpl service) {
        mService = service;
    }

    /**
     * Simulates the left stick at full range.
     */
    public void startStickSim() {
        startStickSim(new StickSimConfig(0, 1));
    }

    public void startStickSim(StickSimConfig config) {
        mConfig = config;
    }

    void onKey(int deviceId, int action, int keyCode) {
        int bit = ControllerServiceImpl.dpadBit(keyCode);
        if (mConfig == null || bit == 0) return;
        int held = action == KeyEvent.ACTION_DOWN ? mHeld | bit : mHeld & ~bit;
        if (held == mHeld) return;
        mHeld = held;
        float x = mConfig.value * (((held >> 3) & 1) - ((held >> 2) & 1));
        float y = mConfig.value * (((held >> 1) & 1) - (held & 1));
        mService.reportStick(deviceId, mConfig.stick, x, y);
    }
}
