/*
 * Builds the gamepad KeyEvents and joystick MotionEvents the tests dispatch, keeps the log of
 * callbacks the test activities record, and registers the in-app command service's binder with
 * Robolectric so that bindService connects. LOG is static and shared by every test, so each test
 * clears it before acting.
 */
package com.brisato.lib.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.lib.utils.BrisatoControllerService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Gamepad input, the callbacks the activities under test record, and the system's part of
 * binding the command service, for the tests and the example.
 */
public final class Gamepad {
    public static final List<String> LOG = new ArrayList<>();
    /**
     * When set, as RunControllerExample does, each recorded callback is also printed.
     */
    static boolean print = false;

    static void record(String callback) {
        LOG.add(callback);
        if (print) System.out.println("  callback: " + callback);
    }

    public static KeyEvent key(int action, int keyCode) {
        return key(action, keyCode, InputDevice.SOURCE_GAMEPAD);
    }

    static KeyEvent key(int action, int keyCode, int source) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; repeat count, meta state, device id, scan code
        // and flags are 0.
        return new KeyEvent(now, now, action, keyCode, 0, 0, 0, 0, 0, source);
    }

    /** A joystick move: both sticks and the L2/R2 triggers. */
    static MotionEvent stick(float leftX, float leftY, float rightX, float rightY, float leftTrigger) {
        // A single pointer carries every axis value of the joystick.
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(MotionEvent.AXIS_X, leftX);
        axes.setAxisValue(MotionEvent.AXIS_Y, leftY);
        axes.setAxisValue(MotionEvent.AXIS_Z, rightX);
        axes.setAxisValue(MotionEvent.AXIS_RZ, rightY);
        axes.setAxisValue(MotionEvent.AXIS_LTRIGGER, leftTrigger);
        long now = SystemClock.uptimeMillis();
        // One pointer, precision 1 on both axes, device id 0 and the joystick source.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pointer},
            new MotionEvent.PointerCoords[] {axes}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    static MotionEvent stick(float leftX, float leftY) {
        return stick(leftX, leftY, 0, 0, 0);
    }

    /** Robolectric starts no service for bindService: the in-app command service is served here. */
    public static void serveCommandService() {
        Application app = RuntimeEnvironment.getApplication();
        // A real service is created and the binder from onBind(null) is returned for any
        // bindService on this component; this has to run before the code under test binds.
        BrisatoControllerService service = Robolectric.buildService(BrisatoControllerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, BrisatoControllerService.class), service.onBind(null));
    }
}
