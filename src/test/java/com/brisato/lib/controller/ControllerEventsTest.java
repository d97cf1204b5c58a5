/*
 * Checks that MouseEvent and TouchEvent survive being rebuilt from their data bundles, that
 * TouchEvent turns its fingers into one multi-touch MotionEvent, and what each sends as its Unity
 * message. Each test builds an event, copies it through its public data field and asserts on the
 * copy, so a field the bundle drops shows up as a failed assertion.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MouseEvent and TouchEvent: their bundles, the multi-touch MotionEvent and the Unity message. */
@RunWith(RobolectricTestRunner.class)
public class ControllerEventsTest {

    @Test
    public void mouseEventRoundTripsThroughItsBundle() {
        MouseEvent mouse = new MouseEvent(2, MouseEvent.ACTION_HOVER_MOVE, 12.5f, 30f);
        mouse.setMaxScreenW(1920);
        mouse.setMaxScrrenH(1080);
        mouse.setEventTime(77L);
        MouseEvent copy = new MouseEvent(mouse.data);
        assertEquals(MouseEvent.ACTION_HOVER_MOVE, copy.getAction());
        assertEquals(1920, copy.getMaxScreenW());
        assertEquals(1080, copy.getMaxScrrenH());
        assertEquals(77L, copy.eventTime);
        // The message is X and Y with six decimals followed by the first constructor argument:
        // 12.5f gives "12.500000", 30f gives "30.000000", then 2.
        assertEquals("12.500000 30.000000 2", copy.getUnityMessage());

        // A MouseEvent made from a MotionEvent keeps its action and position, and after the bundle
        // round trip getOriginEvent still returns an event at X 4.
        MouseEvent fromMotion = new MouseEvent(new MouseEvent(MotionEvent.obtain(0, 0, MouseEvent.ACTION_HOVER_ENTER, 4f, 5f, 0)).data);
        assertEquals(MouseEvent.ACTION_HOVER_ENTER + " 4.0 5.0 4.0", fromMotion.getAction() + " " + fromMotion.getX() + " "
            + fromMotion.getY() + " " + fromMotion.getOriginEvent().getX());
    }

    @Test
    public void touchEventRoundTripsAndBuildsTheMultiTouchEvent() {
        TouchEvent touch = new TouchEvent(1, TouchEvent.ACTION_UP, 3, new int[] {0, 3},
            new float[] {0.5f, 0.25f}, new float[] {0.5f, 0.75f}, 1920, 1080);
        TouchEvent copy = new TouchEvent(touch.data);
        assertEquals(1, copy.playerOrder);
        assertEquals(2, copy.getPointLen());
        assertArrayEquals(new int[] {0, 3}, copy.getIds());
        // A TouchEvent sends an empty Unity message, unlike MouseEvent.
        assertEquals("", copy.getUnityMessage());

        MotionEvent event = copy.getMotionEvent();
        // Action pointer 3 is found at position 1 of {0, 3}, so ACTION_UP becomes
        // ACTION_POINTER_UP with pointer index 1 in the bits from 8 up.
        assertEquals(MotionEvent.ACTION_POINTER_UP | 1 << 8, event.getAction());
        assertEquals(2, event.getPointerCount());
        assertEquals(3, event.getPointerId(1));
        // Ratios are scaled by the screen size: 0.25 × 1920 = 480 and 0.75 × 1080 = 810.
        assertEquals(480f, event.getX(1), 0.01f);
        assertEquals(810f, event.getY(1), 0.01f);
    }

    @Test
    public void touchActionsBecomePointerActionsOnlyForLaterFingers() {
        float[] ratios = {0.1f, 0.2f, 0.3f};
        // With ids {0, 1, 2} and action pointer 2 the down becomes a pointer down at index 2; only
        // the single-finger cases below keep plain ACTION_DOWN and ACTION_UP.
        assertEquals(MotionEvent.ACTION_POINTER_DOWN | 2 << 8, new TouchEvent(1, TouchEvent.ACTION_DOWN, 2,
            new int[] {0, 1, 2}, ratios, ratios, 100, 100).getMotionEvent().getAction());
        assertEquals(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, new TouchEvent(1, TouchEvent.ACTION_DOWN, 1,
            new int[] {0, 1}, ratios, ratios, 100, 100).getMotionEvent().getAction());
        assertEquals(MotionEvent.ACTION_DOWN, new TouchEvent(1, TouchEvent.ACTION_DOWN, 0,
            new int[] {0}, ratios, ratios, 100, 100).getMotionEvent().getAction());
        assertEquals(MotionEvent.ACTION_UP, new TouchEvent(1, TouchEvent.ACTION_UP, 0,
            new int[] {0}, ratios, ratios, 100, 100).getMotionEvent().getAction());
        // With no pointers there is nothing to build, so null comes back.
        assertNull(new TouchEvent(1, TouchEvent.ACTION_MOVE, 0, new int[0], new float[0], new float[0], 100, 100).getMotionEvent());

        TouchEvent given = new TouchEvent();
        MotionEvent source = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 6, 0);
        given.setTouchEvent(source);
        TouchEvent copy = new TouchEvent(given.data);
        // A MotionEvent given through setTouchEvent comes back as the same object on each call.
        assertSame(copy.getMotionEvent(), copy.getMotionEvent());
        assertEquals(5f, copy.getMotionEvent().getX(), 0.01f);
    }
}
