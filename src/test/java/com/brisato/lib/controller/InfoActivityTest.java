/*
 * Tests InfoActivity's guide screens, chosen by the "view" extra, and the ControllerServiceImpl
 * calls that open and close them. Screens are built from intents with Robolectric, and the test
 * reads the shown text and checks whether each screen finishes after a key, a touch or a missing
 * view. The command service is served before each test and the static InfoActivity.isStart is
 * cleared after it.
 */
package com.brisato.lib.controller;

import static com.brisato.lib.controller.Gamepad.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisato.lib.utils.BrisatoControllerService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The info screen's guides and how the controller service opens and closes them. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Before
    public void setUp() {
        Gamepad.serveCommandService();
    }

    @After
    public void tearDown() {
        // isStart is static and outlives the activity, so leaving it set would make a later test's
        // guide count as already open.
        InfoActivity.isStart = false;
    }

    private static ActivityController<InfoActivity> open(Intent intent) {
        // setup runs create, start and resume, so the screen is fully shown before the test acts.
        return Robolectric.buildActivity(InfoActivity.class, intent).setup();
    }

    private static InfoActivity open(int view) {
        return open(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("view", view)).get();
    }

    private static String text(Activity activity) {
        // The guide's text is the first child of the content view, taken as a TextView.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void eachGuideShowsItsTextAndClosesOnAControllerKeyBackOrATouch() {
        InfoActivity connection = open(0);
        assertTrue(text(connection).startsWith("No gamepad is connected."));
        // A keyboard key is not handled and leaves the screen open; the gamepad B below closes it.
        assertFalse(connection.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD)));
        assertFalse(connection.isFinishing());
        connection.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(connection.isFinishing());

        InfoActivity game = open(1);
        assertTrue(text(game).startsWith("Playing with a gamepad"));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD));
        assertTrue(game.isFinishing());

        InfoActivity driver = open(2);
        assertTrue(text(driver).startsWith("The controller service is not installed."));
        driver.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(driver.isFinishing());
    }

    @Test
    public void aMissingOrUnknownViewFinishes() {
        // Both an intent without "view" and a view of 4 finish the activity right after it starts.
        assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)).get().isFinishing());
        assertTrue(open(4).isFinishing());
    }

    @Test
    public void theControllerServiceOpensAndClosesTheGuides() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerServiceImpl service = new ControllerServiceImpl(false, false, game);
        service.showGameGuide(true);
        Intent guide = shadowOf(game).getNextStartedActivity();
        assertEquals(1, guide.getIntExtra("view", -1));
        ActivityController<InfoActivity> shown = open(guide);
        // While the guide is shown, asking again starts no second one.
        service.showGameGuide(true);
        assertNull(shadowOf(game).getNextStartedActivity());
        service.showGameGuide(false);
        // Closing goes through the main looper, so the guide finishes only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        // Lets main-looper work posted up to 500 ms ahead run before the next part starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // With the settings (auto_show_guide=1, auto_check_conn=0): the game guide on connection.
        new ControllerServiceImpl(true, false, game).register();
        // With the first constructor flag set, register opens the game guide once after the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(game).getNextStartedActivity().getIntExtra("view", -1));
        assertNull(shadowOf(game).getNextStartedActivity());

        service.register(game, true);
        // With no gamepad among the input devices the connection guide (view 0) opens; once a
        // gamepad device is added the same call opens nothing.
        assertEquals(0, shadowOf(game).getNextStartedActivity().getIntExtra("view", -1));
        InputDevice pad = new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build();
        shadowOf(game.getSystemService(InputManager.class)).addInputDevice(pad);
        service.register(game, true);
        assertNull(shadowOf(game).getNextStartedActivity());

        game.getPackageManager().setComponentEnabledSetting(new ComponentName(game, BrisatoControllerService.class),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // With the command service component disabled the install check fails and opens view 2.
        assertFalse(service.checkBrisatoInstall(game, true));
        assertEquals(2, shadowOf(game).getNextStartedActivity().getIntExtra("view", -1));
    }
}
