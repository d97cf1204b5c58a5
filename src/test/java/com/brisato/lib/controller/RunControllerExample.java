/*
 * Runs the controller example without a device: main hands the inner Example test to JUnit so that
 * Robolectric's runner supplies the Android environment. The test then drives ExampleGameActivity
 * through startup, a key press, a stick move and the SELECT exit prompt, printing each step.
 * Callback lines come from Gamepad.record because print is turned on first.
 */
package com.brisato.lib.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The brisato SDK's example, headless: starts ExampleGameActivity, presses a gamepad key, moves
 * the left stick and presses SELECT twice (the exit prompt and its confirmation), printing the
 * callbacks and the screens.
 */
public class RunControllerExample
{
    public static void main(String[] args)
    {
        // Robolectric only works under its own runner, so the example runs as a JUnit class; the
        // process exits with 0 on success and 1 otherwise.
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Example
    {
        @Test
        public void run()
        {
            Gamepad.print = true;
            Gamepad.serveCommandService();
            System.out.println("screen: ExampleGameActivity");
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            // 100 ms of main-looper time lets the command service binding connect before its state
            // is printed.
            idle();
            System.out.println("command service connected: " + game.mControllerService.isServiceEnable());
            // Drains every started activity, so each guide opened at startup is printed once.
            for (Intent guide; (guide = shadowOf(game).getNextStartedActivity()) != null; )
            {
                System.out.println("opened: InfoActivity guide " + guide.getIntExtra("view", -1) + " (0 connection, 1 game)");
            }

            System.out.println("press A");
            game.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
            game.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
            System.out.println("move the left stick right, then let it go");
            game.dispatchGenericMotionEvent(Gamepad.stick(1f, 0f));
            game.dispatchGenericMotionEvent(Gamepad.stick(0f, 0f));

            System.out.println("press SELECT");
            game.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
            // SELECT starts the prompt for a result; its intent is read back to build the prompt
            // screen itself.
            Intent prompt = shadowOf(game).getNextStartedActivityForResult().intent;
            System.out.println("screen: " + prompt.getComponent().getShortClassName() + " \"" + prompt.getStringExtra("textStr") + "\"");
            Activity tip = Robolectric.buildActivity(VRTipActivity.class, prompt).setup().get();
            idle();
            System.out.println("press SELECT again");
            tip.dispatchKeyEvent(Gamepad.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
            // The second SELECT sets the prompt's result, which is handed back to the game as the
            // answer to that request; the last line prints whether the game then finishes.
            int code = shadowOf(tip).getResultCode();
            System.out.println("prompt closed with result " + code);
            shadowOf(game).receiveResult(prompt, code, null);
            System.out.println(game.isFinishing() ? "finished: ExampleGameActivity" : "still showing: ExampleGameActivity");
        }

        private static void idle()
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
