/*
 * Drives the Unity and Compat test activities with gamepad input and checks the callbacks they
 * record in Gamepad.LOG: stick-to-Dpad conversion, Dpad-to-stick simulation, the repeat of held
 * direction keys and trigger keys. Each test clears the log after its activity has started, so
 * only the callbacks of its own dispatches are compared, in order.
 */
package com.brisato.lib.controller;

import static com.brisato.lib.controller.ControllerActivitiesTest.idle;
import static com.brisato.lib.controller.ControllerActivitiesTest.start;
import static com.brisato.lib.controller.Gamepad.LOG;
import static com.brisato.lib.controller.Gamepad.key;
import static com.brisato.lib.controller.Gamepad.stick;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Dpad mode, stick simulation, continuous direction keys and L2/R2 triggers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class ControllerModesTest {

    @Before
    public void setUp() {
        // The activities bind the command service when they start, so the binding must be served
        // before start is called.
        Gamepad.serveCommandService();
    }

    @Test
    public void unityDpadModeTurnsTheStickIntoDpadKeys() {
        ControllerActivitiesTest.Unity unity = start(ControllerActivitiesTest.Unity.class).get();
        LOG.clear();
        // A Y of 0.4 presses no key while 0.8 presses DPAD_DOWN (20); an X of 0.9 presses
        // DPAD_RIGHT (22). The raw stick values are reported before the keys they cause.
        unity.dispatchGenericMotionEvent(stick(0.9f, 0.4f));
        unity.dispatchGenericMotionEvent(stick(0.9f, 0.8f));
        unity.dispatchGenericMotionEvent(stick(-0.9f, 0.8f));
        unity.dispatchGenericMotionEvent(stick(0f, 0f));
        // When X flips sign the old direction is released before the new one is pressed, and at
        // rest the horizontal key is released before the vertical one.
        assertEquals(List.of("leftStick 0.9 0.4", "keyDown 22",
            "leftStick 0.9 0.8", "keyDown 20",
            "leftStick -0.9 0.8", "keyUp 22", "keyDown 21",
            "leftStick 0.0 0.0", "keyUp 21", "keyUp 20"), LOG);
    }

    @Test
    public void unityStickSimulationTurnsDpadKeysIntoTheStick() {
        ControllerActivitiesTest.Unity unity = start(ControllerActivitiesTest.Unity.class).get();
        LOG.clear();
        unity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        unity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        unity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        unity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        unity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        // Each Dpad key moves the simulated stick to full deflection, -1 for up and left, and
        // releasing one returns only its own axis to 0; BUTTON_X (99) gives a key and no stick
        // change.
        assertEquals(List.of("keyDown 19", "leftStick 0.0 -1.0", "keyDown 21", "leftStick -1.0 -1.0",
            "keyUp 19", "leftStick -1.0 0.0", "keyUp 21", "leftStick 0.0 0.0", "keyDown 99"), LOG);
    }

    @Test
    public void compatRepeatsAHeldDirectionKeyUntilReleased() {
        ActivityController<ControllerActivitiesTest.Compat> controller = start(ControllerActivitiesTest.Compat.class);
        ControllerActivitiesTest.Compat compat = controller.get();
        LOG.clear();
        compat.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Just under the start delay no repeat has fired yet.
        idle(ContinusKeyService.DELAY - 10);
        assertEquals(List.of("keyDown 22", "leftStick 1.0 0.0"), LOG);
        // This crosses the delay and two more intervals, so three repeats of keyDown 22 fire, as
        // asserted below.
        idle(10 + 2 * ContinusKeyService.INTERVAL);
        compat.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // After the release nothing repeats, even over twice the delay.
        idle(ContinusKeyService.DELAY * 2);
        assertEquals(List.of("keyDown 22", "leftStick 1.0 0.0", "keyDown 22", "keyDown 22", "keyDown 22",
            "keyUp 22", "leftStick 0.0 0.0"), LOG);

        LOG.clear();
        compat.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        compat.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // Pausing the activity stops the repeat of the held DPAD_DOWN, so no second keyDown 20
        // appears.
        controller.pause();
        idle(ContinusKeyService.DELAY * 2);
        assertEquals(List.of("keyDown 96", "keyDown 20", "leftStick 0.0 1.0"), LOG);
    }

    @Test
    public void triggersAreKeysOnlyWithL2R2() throws Exception {
        ControllerActivitiesTest.Internal activity = start(ControllerActivitiesTest.Internal.class).get();
        ControllerServiceImpl service = new ControllerServiceImpl(false, false, activity);
        service.setKeyListener(activity);
        service.register();
        LOG.clear();
        // With L2/R2 off a 0.8 trigger gives no key. With it on, 0.6 presses BUTTON_L2 (104), 0.9
        // adds nothing while it is held, and 0.2 releases it.
        service.handleExternalInput(stick(0, 0, 0, 0, 0.8f));
        service.setEnableL2R2(true);
        service.handleExternalInput(stick(0, 0, 0, 0, 0.6f));
        service.handleExternalInput(stick(0, 0, 0, 0, 0.9f));
        service.handleExternalInput(stick(0, 0, 0, 0, 0.2f));
        assertEquals(List.of("keyDown 104", "keyUp 104"), LOG);
    }
}
