/*
 * Runs each controller base activity under Robolectric through subclasses that write their
 * callbacks into the shared Gamepad.LOG, then compares the log with the expected entries. Every
 * test builds its activities with start, which idles the main looper and discards the launches
 * made during startup, so a later getNextStartedActivity sees only launches caused by the test.
 * Input arrives as KeyEvents and stick motion events from the Gamepad helpers, and the activity's
 * ControllerService is read from its mControllerService field.
 */
package com.brisato.lib.controller;

import static com.brisato.lib.controller.Gamepad.LOG;
import static com.brisato.lib.controller.Gamepad.key;
import static com.brisato.lib.controller.Gamepad.record;
import static com.brisato.lib.controller.Gamepad.stick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brisato.lib.utils.BrisatoControllerService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's base activities, each extended as a game would extend it, recording its callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class ControllerActivitiesTest {

    /**
     * Records every callback it overrides, including service readiness, Bluetooth and controller
     * state, and does not pass key-downs on to super.onControllerKeyDown.
     */
    public static class Internal extends ControllerActivityInternal {
        @Override public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent e) { record("keyDown " + keyCode); }
        @Override public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent e) { record("keyUp " + keyCode); }
        @Override public void onLeftStickChanged(int player, float x, float y) { record("leftStick " + x + " " + y); }
        @Override public void onControllerServiceReady(boolean state) { record("ready " + state); }
        @Override public void onBluetoothStateChanged(int state) { record("bluetooth " + state); }
        @Override public void onControllerStateChanged(int player, int state, ControllerDevice device) { record("controller " + state + " " + device.name); }
    }

    /**
     * Each of these subclasses passes key-downs to super after recording them, which leaves the
     * base class's own key handling in place. The ones implementing OnSimpleStickListener must
     * also supply onRightStickChanged, which is left empty.
     */
    public static class Compat extends CompatControllerActivity implements OnSimpleStickListener {
        @Override public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent e) { record("keyDown " + keyCode); super.onControllerKeyDown(player, keyCode, e); }
        @Override public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent e) { record("keyUp " + keyCode); }
        @Override public void onLeftStickChanged(int player, float x, float y) { record("leftStick " + x + " " + y); }
        @Override public void onRightStickChanged(int player, float x, float y) { }
    }

    /**
     * Not an OnSimpleStickListener, yet it overrides onLeftStickChanged, so that method must come
     * from NativeControllerActivity.
     */
    public static class Native extends NativeControllerActivity {
        @Override public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent e) { record("keyDown " + keyCode); super.onControllerKeyDown(player, keyCode, e); }
        @Override public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent e) { record("keyUp " + keyCode); }
        @Override public void onLeftStickChanged(int player, float x, float y) { record("leftStick " + x + " " + y); }
    }

    public static class Unity extends ExUnityGameActivity implements OnSimpleStickListener {
        @Override public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent e) { record("keyDown " + keyCode); super.onControllerKeyDown(player, keyCode, e); }
        @Override public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent e) { record("keyUp " + keyCode); }
        @Override public void onLeftStickChanged(int player, float x, float y) { record("leftStick " + x + " " + y); }
        @Override public void onRightStickChanged(int player, float x, float y) { }
    }

    public static class VrUnity extends ExVRUnityGameActivity implements OnSimpleStickListener {
        @Override public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent e) { record("keyDown " + keyCode); super.onControllerKeyDown(player, keyCode, e); }
        @Override public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent e) { record("keyUp " + keyCode); }
        @Override public void onLeftStickChanged(int player, float x, float y) { record("leftStick " + x + " " + y); }
        @Override public void onRightStickChanged(int player, float x, float y) { }
    }

    /**
     * Runs before every test, so the log starts empty and Gamepad.serveCommandService has been
     * called before any activity is built.
     */
    @Before
    public void setUp() {
        LOG.clear();
        Gamepad.serveCommandService();
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due. This is how broadcasts,
     * posted work and the cursor and prompt timers run in these tests.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * setup() takes the activity from create through resume. The 10 ms idle lets work posted
     * during startup run before the started-activity queue is cleared.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        idle(10);
        // The guides that open at the start (InfoActivity) are tested in InfoActivityTest.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    /**
     * Reads the private field by reflection, so renaming mControllerService in the base activities
     * breaks every test that uses this helper.
     */
    static ControllerService serviceOf(Activity activity) {
        return ReflectionHelpers.getField(activity, "mControllerService");
    }

    /**
     * Both the down and the up event must be reported as handled, so every press also checks that
     * the activity consumes gamepad buttons.
     */
    private static void press(Activity activity, int keyCode) {
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, keyCode)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, keyCode)));
    }

    @Test
    public void eachBaseActivityRegistersAndRoutesGamepadInput() {
        // ExampleGameActivity is used without a recording subclass, yet it is expected to produce
        // the same three entries as the others.
        for (Class<? extends Activity> cls : Arrays.asList(Internal.class, ExampleGameActivity.class, Compat.class,
                Native.class, Unity.class, VrUnity.class)) {
            LOG.clear();
            Activity activity = start(cls).get();
            assertTrue(cls.getName(), serviceOf(activity).isServiceEnable());
            press(activity, KeyEvent.KEYCODE_BUTTON_A);
            assertTrue(activity.dispatchGenericMotionEvent(stick(0.5f, -0.25f)));
            // LOG.remove returns whether the entry was present. This checks that only Internal
            // reports the ready callback, and it takes that entry out before the exact comparison
            // below.
            assertEquals(activity instanceof Internal, LOG.remove("ready true"));
            // KEYCODE_BUTTON_A is 96, so one press gives keyDown 96 and keyUp 96; the stick values
            // come through unchanged as 0.5 and -0.25.
            assertEquals(cls.getName(), List.of("keyDown 96", "keyUp 96", "leftStick 0.5 -0.25"), LOG);
        }
    }

    @Test
    public void keyboardTouchPausedAndDestroyedAreNotRouted() {
        ActivityController<Internal> controller = start(Internal.class);
        Internal activity = controller.get();
        LOG.clear();
        // A keyboard key and a touchscreen move are not gamepad sources, so dispatch returns false
        // and nothing is logged.
        assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD)));
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        assertFalse(activity.dispatchGenericMotionEvent(touch));

        // A key sent while paused must not reach the callbacks; its return value is not checked,
        // only its absence from the final log.
        controller.pause();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        controller.resume();
        // KEYCODE_BUTTON_B is 97; routing works again after resume, so the final log holds just
        // keyDown 97.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));

        ControllerService service = serviceOf(activity);
        // The service is kept from before destroy so it can be checked afterwards: it reports
        // itself disabled and refuses external input.
        controller.pause().stop().destroy();
        assertFalse(service.isServiceEnable());
        assertFalse(service.handleExternalInput(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(List.of("keyDown 97"), LOG);
    }

    @Test
    public void stateListenerHearsBluetoothAndControllers() {
        Internal activity = start(Internal.class).get();
        LOG.clear();
        // BluetoothAdapter.STATE_ON is 12, which becomes the bluetooth 12 entry once idle lets the
        // broadcast be delivered.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(10);
        // The devices are registered with the shadow InputManager before the service is told of
        // them. Only the gamepad-and-joystick device 7 produces entries; keyboard device 8 logs
        // nothing when it is added or removed.
        addDevice(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        addDevice(8, InputDevice.SOURCE_KEYBOARD);
        ControllerServiceImpl service = (ControllerServiceImpl) serviceOf(activity);
        service.onInputDeviceAdded(7);
        service.onInputDeviceAdded(8);
        service.onInputDeviceRemoved(8);
        service.onInputDeviceRemoved(7);
        // Connecting gives state 1 with pad7. Removal gives state 0 with a device object whose
        // name is null, since device.name is read without a null check.
        assertEquals(List.of("bluetooth 12", "controller 1 pad7", "controller 0 null"), LOG);
    }

    /**
     * The name is pad followed by the id, so device 7 is pad7, as the controller entries show.
     */
    private static void addDevice(int id, int sources) {
        InputDevice device = new InputDevice.Builder().setId(id).setName("pad" + id).setSources(sources).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
    }

    @Test
    public void screenStaysOnAndFullScreenOnlyWithAController() throws Exception {
        Internal without = start(Internal.class).get();
        // With no controller at start, the keep-screen-on flag is clear, while the full-screen
        // system UI flag is set all the same.
        assertEquals(0, without.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(serviceOf(without).hasDeviceConnected());
        assertTrue((without.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // A keyboard alone does not count as a connected device.
        addDevice(8, InputDevice.SOURCE_KEYBOARD);
        assertFalse(serviceOf(without).hasDeviceConnected());
        addDevice(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // A new activity is started so that the gamepad is already registered when it starts. That
        // activity reports a device, an enabled service and the keep-screen-on flag.
        Internal with = start(Internal.class).get();
        assertTrue(with.hasDeviceConnected() && with.isControllerServiceEnable());
        assertTrue((with.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void generalActivityRegistersOnlyWhenTheCommandServiceIsDeclared() {
        ExampleGameActivity game = start(ExampleGameActivity.class).get();
        // With BrisatoControllerService enabled in the package manager, the check passes.
        assertTrue(game.mControllerService.checkBrisatoInstall(game, false));

        // The component is disabled before the next start. The check then fails, the activity
        // still does not finish even with true passed, and a gamepad A press is not logged at all.
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
            new ComponentName(RuntimeEnvironment.getApplication(), BrisatoControllerService.class),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        game = start(ExampleGameActivity.class).get();
        assertFalse(game.mControllerService.checkBrisatoInstall(game, true));
        assertFalse(game.isFinishing());
        LOG.clear();
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(List.of(), LOG);
    }

    /**
     * The cursor is looked for as the last child of the content view; null means no cursor is
     * shown.
     */
    private static ImageView cursor(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof ImageView ? (ImageView) last : null;
    }

    @Test
    public void cursorKeyTogglesACursorThatTheStickMoves() {
        Compat compat = start(Compat.class).get();
        // Left-thumb becomes the toggle. The first press adds a cursor drawn from the arrow
        // drawable by default.
        compat.setCurosorKey(KeyEvent.KEYCODE_BUTTON_THUMBL);
        press(compat, KeyEvent.KEYCODE_BUTTON_THUMBL);
        ImageView cursor = cursor(compat);
        int arrow = compat.getResources().getIdentifier("arrow", "drawable", compat.getPackageName());
        assertEquals(arrow, shadowOf(cursor.getDrawable()).getCreatedFromResId());
        float x = cursor.getX(), y = cursor.getY();
        compat.dispatchGenericMotionEvent(stick(1f, 0f));
        // Full right stick held for five cursor ticks moves the cursor. After the stick is
        // centred, five more ticks must leave it where it stopped, and y never changes because the
        // stick's y was 0.
        idle(5 * CursorService.TICK);
        compat.dispatchGenericMotionEvent(stick(0f, 0f));
        float moved = cursor.getX();
        idle(5 * CursorService.TICK);
        assertTrue(moved > x && cursor.getX() == moved && cursor.getY() == y);
        press(compat, KeyEvent.KEYCODE_BUTTON_THUMBL);
        assertNull(cursor(compat));

        // setCursorResId changes the drawable used the next time the cursor is shown.
        compat.setCursorResId(android.R.drawable.star_on);
        press(compat, KeyEvent.KEYCODE_BUTTON_THUMBL);
        assertEquals(android.R.drawable.star_on, shadowOf(cursor(compat).getDrawable()).getCreatedFromResId());

        // VrUnity toggles the cursor with BUTTON_START without any setCurosorKey call, and it uses
        // the same arrow drawable.
        VrUnity vr = start(VrUnity.class).get();
        press(vr, KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(arrow, shadowOf(cursor(vr).getDrawable()).getCreatedFromResId());
        press(vr, KeyEvent.KEYCODE_BUTTON_START);
        assertNull(cursor(vr));
    }

    @Test
    public void exitManagerOpensThePromptAndTheConfirmationFinishes() {
        for (Class<? extends Activity> cls : Arrays.asList(ExampleGameActivity.class, Unity.class, Native.class)) {
            Activity game = start(cls).get();
            // Through the service (a gamepad SELECT) and, for the keyboard, through dispatchKeyEvent.
            game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT, InputDevice.SOURCE_KEYBOARD));
            // getNextStartedActivity removes the intent it returns, so the null check below proves
            // that a second SELECT opened no second prompt.
            Intent prompt = shadowOf(game).getNextStartedActivity();
            assertEquals(VRTipActivity.class.getName(), prompt.getComponent().getClassName());
            assertEquals("Press again to exit", prompt.getStringExtra("textStr"));
            assertEquals(KeyEvent.KEYCODE_BUTTON_SELECT, prompt.getIntExtra("closeKey", -1));
            game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
            assertNull(cls.getName(), shadowOf(game).getNextStartedActivity());

            // A cancelled prompt leaves the game running; only RESULT_EXIT from a fresh prompt
            // makes it finish.
            shadowOf(game).receiveResult(prompt, Activity.RESULT_CANCELED, null);
            assertFalse(game.isFinishing());
            game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
            prompt = shadowOf(game).getNextStartedActivity();
            shadowOf(game).receiveResult(prompt, ExitManager.RESULT_EXIT, null);
            assertTrue(cls.getName(), game.isFinishing());
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void promptTextFollowsTheLanguage() {
        // Under the zh-rCN qualifier the prompt carries the localized text in place of the English
        // one.
        ExampleGameActivity game = start(ExampleGameActivity.class).get();
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        assertEquals("再按一次确认退出", shadowOf(game).getNextStartedActivity().getStringExtra("textStr"));
    }

    @Test
    public void vrPromptClosesOnItsKeyOrBackOrAfterItsDelay() {
        VrUnity vr = start(VrUnity.class).get();
        // press sends a down and an up, yet only one prompt is started.
        press(vr, KeyEvent.KEYCODE_BUTTON_SELECT);
        Intent prompt = shadowOf(vr).getNextStartedActivity();
        assertNull(shadowOf(vr).getNextStartedActivity());

        // The tip is built from the intent the game sent. Without a delay extra, it is still open
        // at 2900 ms and finished by 3100 ms.
        ActivityController<VRTipActivity> tip = Robolectric.buildActivity(VRTipActivity.class, prompt).setup();
        idle(2900);
        assertFalse(tip.get().isFinishing());
        idle(200);
        assertTrue(tip.get().isFinishing());
        // Passing the game the result of the timed-out tip leaves the game running, so closing by
        // timeout is not an exit.
        shadowOf(vr).receiveResult(prompt, shadowOf(tip.get()).getResultCode(), null);
        assertFalse(vr.isFinishing());

        // The closeKey (SELECT) and a keyboard BACK both end the tip with RESULT_EXIT, which then
        // finishes the game.
        VRTipActivity byKey = Robolectric.buildActivity(VRTipActivity.class, prompt).setup().get();
        byKey.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        VRTipActivity byBack = Robolectric.buildActivity(VRTipActivity.class, prompt).setup().get();
        byBack.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD));
        assertEquals(ExitManager.RESULT_EXIT, shadowOf(byKey).getResultCode());
        assertEquals(ExitManager.RESULT_EXIT, shadowOf(byBack).getResultCode());
        shadowOf(vr).receiveResult(prompt, ExitManager.RESULT_EXIT, null);
        assertTrue(vr.isFinishing());

        // This copy of the prompt has delay 500 and no closeKey. BACK does not close it at once,
        // and it is still open at 1400 ms but finished by 1500 ms.
        Intent shortTip = new Intent(prompt).putExtra("delay", 500L);
        shortTip.removeExtra("closeKey");
        VRTipActivity noKey = Robolectric.buildActivity(VRTipActivity.class, shortTip).setup().get();
        noKey.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD));
        idle(1400);
        assertFalse(noKey.isFinishing());
        idle(100);
        assertTrue(noKey.isFinishing());
    }
}
