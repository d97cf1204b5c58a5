/*
 * Routes an activity's controller input to listeners and helper services, and tracks which
 * controllers are connected. handleExternalInput consumes nothing until register() has set the
 * registered flag, and nothing while the service is disabled, which onPause and onResume toggle.
 * Key events go to reportKey, the stick simulation and the key repeat. Joystick motion is compared
 * with the last reported stick values, so only a changed stick is reported and fed to the dpad and
 * cursor helpers. register() also starts listening for input device and Bluetooth changes and
 * binds the command service, whose result reaches the service listener; unregister() undoes these
 * and stops the key repeat and cursor.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.brisato.lib.infoview.ViewTypeOneDelegate;
import com.brisato.lib.utils.CmdServiceListener;
import com.brisato.lib.utils.CmdServiceManager;
import com.brisato.lib.utils.SdkConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * The controller service. Input comes from the activity's own dispatch: gamepad, joystick and
 * dpad events are reported to the listeners (keys with their key code; the left stick is
 * AXIS_X/Y, the right stick AXIS_Z/RZ) and passed to the dpad, stick simulation, continuous-key
 * and cursor services. register() binds the in-app command service through CmdServiceManager.
 */
public class ControllerServiceImpl implements IControllerInternalService, CmdServiceListener,
        InputManager.InputDeviceListener {
    /**
     * The intent action the command service is declared under; checkBrisatoInstall looks for it
     * only in this app's own package.
     */
    private static final String CMD_SERVICE_ACTION = "com.brisato.manager.cmd.service";

    /**
     * When InfoActivity last closed (System.currentTimeMillis()).
     */
    public static long infoActivityExitTime = 0;

    private final Context mContext;
    /**
     * Shared instance; loadConfig in the constructor fills it before any setting is read from it.
     */
    private final SdkConfig mConfig = SdkConfig.getInstance();
    /**
     * Main-looper handler unless setHandler replaces it; the key repeat and cursor timers and the
     * input device callbacks run on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first register() and kept, so a later register binds the same manager again.
     */
    private CmdServiceManager mCmdManager;

    private OnKeyListener mKeyListener;
    private OnStickListener mStickListener;
    private OnSimpleStickListener mSimpleStickListener;
    private OnStateListener mStateListener;
    private OnControllerSeviceListener mServiceListener;

    /**
     * Both this and mEnabled must be true for input to be consumed; see isRouted.
     */
    private boolean mRegistered = false;
    private boolean mEnabled = true;
    private boolean mFullScreen = false;
    private boolean mAutoDriverCheck = false;
    private boolean mAutoGameGuide = false;
    private boolean mAutoCheckConn = false;
    /**
     * When on, the analog triggers in joystick motion are turned into L2 and R2 key presses by
     * reportTrigger.
     */
    private boolean mEnableL2R2 = false;

    // left x, left y, right x, right y
    private final float[] mSticks = new float[4];
    // L2 and R2 held, when triggers are reported as keys
    private final boolean[] mTriggers = new boolean[2];
    /**
     * Ids already known as controllers; set membership keeps a device from being reported as added
     * or removed twice.
     */
    private final Set<Integer> mControllers = new HashSet<Integer>();
    /**
     * Non-null exactly while the Bluetooth state receiver is registered.
     */
    private BroadcastReceiver mBluetoothReceiver;

    /**
     * The cursor, dpad and key repeat helpers call back into this service for reportKey, the
     * context and the handler.
     */
    private final CursorService mCursorService;
    private final StickSimService mStickSimService;
    private final DpadService mDpadService;
    private final ContinusKeyService mContinusKeyService;
    private final ExitManager mExitManager;

    /**
     * @param useConfig        whether the settings of nibirusdk.config apply (otherwise all are off)
     * @param contextListeners whether each listener interface the context implements is set
     */
    public ControllerServiceImpl(boolean useConfig, boolean contextListeners, Context context) {
        mContext = context;
        // The config is loaded even when useConfig is false; the flags then keep their off
        // defaults.
        mConfig.loadConfig(context);
        if (useConfig) {
            mFullScreen = mConfig.fullScreenMode;
            mAutoDriverCheck = mConfig.checkDriver;
            mAutoGameGuide = mConfig.autoShowGuide;
            mAutoCheckConn = mConfig.autoCheckConn;
            mEnableL2R2 = mConfig.supportLr2;
        }
        // Only interfaces the context really implements are taken, each checked on its own.
        if (contextListeners) {
            if (context instanceof OnKeyListener) mKeyListener = (OnKeyListener) context;
            if (context instanceof OnStickListener) mStickListener = (OnStickListener) context;
            if (context instanceof OnSimpleStickListener) mSimpleStickListener = (OnSimpleStickListener) context;
            if (context instanceof OnStateListener) mStateListener = (OnStateListener) context;
            if (context instanceof OnControllerSeviceListener) mServiceListener = (OnControllerSeviceListener) context;
        }
        mCursorService = new CursorService(this);
        mStickSimService = new StickSimService(this);
        mDpadService = new DpadService(this);
        mContinusKeyService = new ContinusKeyService(this);
        // Exit handling starts the prompt from and finishes an activity, so with any other context
        // getExitManager returns null.
        mExitManager = context instanceof Activity ? new ExitManager((Activity) context, mConfig) : null;
    }

    Context getContext() {
        return mContext;
    }

    Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean handleExternalInput(KeyEvent event) {
        // False means the event is not consumed.
        if (!isRouted(event.getSource())) return false;
        int deviceId = event.getDeviceId();
        // The same key event reaches the listener, the stick simulation and the key repeat, in
        // that order.
        reportKey(deviceId, event.getAction(), event.getKeyCode());
        mStickSimService.onKey(deviceId, event.getAction(), event.getKeyCode());
        mContinusKeyService.onKey(deviceId, event.getAction(), event.getKeyCode());
        return true;
    }

    @Override
    public boolean handleExternalInput(MotionEvent event) {
        // Motion must also carry the joystick source, so dpad-only motion is refused although
        // isRouted accepts it.
        if (!isRouted(event.getSource()) || !isSource(event.getSource(), InputDevice.SOURCE_JOYSTICK)) return false;
        int deviceId = event.getDeviceId();
        float lx = event.getAxisValue(MotionEvent.AXIS_X), ly = event.getAxisValue(MotionEvent.AXIS_Y);
        float rx = event.getAxisValue(MotionEvent.AXIS_Z), ry = event.getAxisValue(MotionEvent.AXIS_RZ);
        // With the left stick last at (0, 0), an event at (0.8, 0) reports it once; a following
        // event still at (0.8, 0) reports nothing.
        if (lx != mSticks[0] || ly != mSticks[1]) {
            reportStick(deviceId, 0, lx, ly);
            mDpadService.onStick(deviceId, 0, lx, ly);
            // Only the left stick moves the cursor.
            mCursorService.onStick(lx, ly);
        }
        if (rx != mSticks[2] || ry != mSticks[3]) {
            reportStick(deviceId, 1, rx, ry);
            mDpadService.onStick(deviceId, 1, rx, ry);
        }
        if (mEnableL2R2) {
            reportTrigger(deviceId, 0, event.getAxisValue(MotionEvent.AXIS_LTRIGGER), KeyEvent.KEYCODE_BUTTON_L2);
            reportTrigger(deviceId, 1, event.getAxisValue(MotionEvent.AXIS_RTRIGGER), KeyEvent.KEYCODE_BUTTON_R2);
        }
        // Joystick motion is consumed even when no stick changed.
        return true;
    }

    private boolean isRouted(int source) {
        // Gamepad, joystick and dpad sources pass; keyboards, touch and others are left to the
        // activity.
        return mRegistered && mEnabled && (isController(source) || isSource(source, InputDevice.SOURCE_DPAD));
    }

    private static boolean isController(int source) {
        return isSource(source, InputDevice.SOURCE_GAMEPAD) || isSource(source, InputDevice.SOURCE_JOYSTICK);
    }

    private static boolean isSource(int source, int wanted) {
        // Every bit of wanted must be set, because source constants share class bits: a keyboard
        // carries the button class bit that SOURCE_GAMEPAD also has.
        return (source & wanted) == wanted;
    }

    /**
     * The controller number Android gives the device (1 for the first controller), 0 if none.
     */
    private static int playerOrder(int deviceId) {
        // getDevice gives null for a device already gone, and getControllerNumber is 0 for a
        // device that is not a controller.
        InputDevice device = InputDevice.getDevice(deviceId);
        return device == null ? 0 : device.getControllerNumber();
    }

    /**
     * 1, 2, 4, 8 for the dpad's up, down, left and right keys; 0 for any other key.
     */
    static int dpadBit(int keyCode) {
        // ContinusKeyService only tests whether the result is zero.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP: return 1;
        case KeyEvent.KEYCODE_DPAD_DOWN: return 2;
        case KeyEvent.KEYCODE_DPAD_LEFT: return 4;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return 8;
        default: return 0;
        }
    }

    void reportKey(int deviceId, int action, int keyCode) {
        // Without a key listener no event object is built.
        if (mKeyListener == null) return;
        int player = playerOrder(deviceId);
        ControllerKeyEvent event = new ControllerKeyEvent(player, deviceId, action, keyCode);
        // Actions other than down and up build an event but reach no listener.
        if (action == KeyEvent.ACTION_DOWN) {
            mKeyListener.onControllerKeyDown(player, keyCode, event);
        } else if (action == KeyEvent.ACTION_UP) {
            mKeyListener.onControllerKeyUp(player, keyCode, event);
        }
    }

    /**
     * @param stick 0 left, 1 right
     */
    void reportStick(int deviceId, int stick, float x, float y) {
        // Stored before notifying, so StickEvent carries this stick's new values with the other
        // stick's last ones; stick 1 writes indices 2 and 3.
        mSticks[stick * 2] = x;
        mSticks[stick * 2 + 1] = y;
        int player = playerOrder(deviceId);
        if (mSimpleStickListener != null) {
            if (stick == 0) mSimpleStickListener.onLeftStickChanged(player, x, y);
            else mSimpleStickListener.onRightStickChanged(player, x, y);
        }
        if (mStickListener != null) {
            mStickListener.onControllerStickEvent(player,
                    new StickEvent(player, deviceId, mSticks[0], mSticks[1], mSticks[2], mSticks[3]));
        }
    }

    /**
     * A trigger counts as held past half way.
     */
    private void reportTrigger(int deviceId, int trigger, float value, int keyCode) {
        // Strictly above half, so 0.5 itself counts as released.
        boolean held = value > 0.5f;
        // Only changes are reported: 0.6 then 0.9 gives one down, and a later 0.3 one up.
        if (held == mTriggers[trigger]) return;
        mTriggers[trigger] = held;
        reportKey(deviceId, held ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
    }

    @Override
    public void register() throws ControllerServiceException {
        // Uses the connection check setting from the config.
        register(mContext, mAutoCheckConn);
    }

    @Override
    public void register(Context context) throws ControllerServiceException {
        register(context, mAutoCheckConn);
    }

    @Override
    public void register(Context context, boolean checkConnection) throws ControllerServiceException {
        // Set first, so input is routed even if the bind below throws.
        mRegistered = true;
        ((InputManager) mContext.getSystemService(Context.INPUT_SERVICE)).registerInputDeviceListener(this, mHandler);
        // Controllers present now are recorded without a state callback, so only later plugs and
        // unplugs are reported.
        mControllers.addAll(connectedControllers());
        // Keeps a repeated register() from registering a second receiver.
        if (mBluetoothReceiver == null) {
            mBluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // The listener is read when the broadcast arrives, so one set after register
                    // still hears it; the state is -1 if the extra is missing.
                    if (mStateListener != null)
                        mStateListener.onBluetoothStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
                }
            };
            mContext.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        if (mAutoDriverCheck) checkBrisatoInstall(context, true);
        // Opens the connection guide when asked and no gamepad or joystick is present.
        if (checkConnection && !hasDeviceConnected()) showInfoView(0);

        // The manager keeps the context and handler of the first register that creates it.
        if (mCmdManager == null) {
            mCmdManager = new CmdServiceManager(context, mHandler);
            mCmdManager.setListener(this);
        }
        // On a failed bind the listener hears false before the exception is thrown, and
        // mRegistered stays true.
        if (!mCmdManager.bindCommandService()) {
            if (mServiceListener != null) mServiceListener.onControllerServiceReady(false);
            throw new ControllerServiceException("Controller Service is not connected to driver, please install your driver first and wait for connection build");
        }
    }

    @Override
    public void onServiceStateChanged(CmdServiceManager manager, boolean connected) {
        // With auto guide on, each connect opens the game guide.
        if (mServiceListener != null) mServiceListener.onControllerServiceReady(connected);
        if (connected && mAutoGameGuide) showGameGuide(true);
    }

    @Override
    public void unregister() {
        mRegistered = false;
        // Only unbinds if a register has created the manager.
        if (mCmdManager != null) mCmdManager.unbindCommandService();
        ((InputManager) mContext.getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(this);
        if (mBluetoothReceiver != null) {
            mContext.unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }
        // Stops a pending key repeat and removes the cursor along with its move timer.
        mContinusKeyService.stop();
        mCursorService.hideCursor();
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        // Devices that are not controllers and ids already recorded are ignored; add returns false
        // for a duplicate.
        if (device == null || !isController(device.getSources()) || !mControllers.add(deviceId)) return;
        // State 1 marks a connection and carries the player order and name of the device.
        if (mStateListener != null)
            mStateListener.onControllerStateChanged(playerOrder(deviceId), 1, new ControllerDevice(deviceId, device.getName()));
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Only recorded controllers are reported; the device is gone, so the player order is 0 and
        // the name null.
        if (!mControllers.remove(deviceId)) return;
        if (mStateListener != null)
            mStateListener.onControllerStateChanged(0, 0, new ControllerDevice(deviceId, null));
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
    }

    @Override
    public void setEnable(boolean enable) {
        mEnabled = enable;
        // Disabling also cancels a repeat, since the up that would end it is no longer routed.
        if (!enable) mContinusKeyService.stop();
    }

    @Override
    public boolean isServiceEnable() {
        // False before the first register.
        return mCmdManager != null && mCmdManager.isServiceEnable();
    }

    @Override
    public boolean hasDeviceConnected() {
        // Asks the system each time instead of using mControllers, so it also works before
        // register.
        return !connectedControllers().isEmpty();
    }

    /**
     * The ids of the connected gamepads and joysticks.
     */
    private static Set<Integer> connectedControllers() {
        Set<Integer> ids = new HashSet<Integer>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && isController(device.getSources())) ids.add(id);
        }
        return ids;
    }

    @Override
    public boolean checkBrisatoInstall(Context context, boolean showGuide) {
        Intent intent = new Intent(CMD_SERVICE_ACTION);
        intent.setPackage(context.getPackageName());
        // An empty query result means the app does not declare the command service.
        boolean installed = !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
        if (!installed && showGuide) showInfoView(2);
        return installed;
    }

    /**
     * Hides the status and navigation bars of the activity while full-screen mode is on.
     */
    @Override
    public void handleFullScreenMode() {
        // Does nothing while full-screen mode is off or without an activity.
        if (!mFullScreen || !(mContext instanceof Activity)) return;
        ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void setEnableFullScreenMode(boolean enable) {
        mFullScreen = enable;
    }

    @Override
    public void enableManageFullScreenMode(boolean enable) {
        // The same setting under the internal interface's name.
        setEnableFullScreenMode(enable);
    }

    /**
     * Opens the game guide, or closes it.
     */
    @Override
    public void showGameGuide(boolean show) {
        // Closing sends the close action of ViewTypeOneDelegate as a broadcast limited to this
        // app's package.
        if (show) showInfoView(1);
        else mContext.sendBroadcast(new Intent(ViewTypeOneDelegate.ACTION_CLOSE).setPackage(mContext.getPackageName()));
    }

    /**
     * Opens a guide of InfoActivity: 0 connection, 1 game guide, 2 driver guide; none while an
     * info screen is open or has just closed.
     */
    private void showInfoView(int view) {
        // A set InfoActivity.isStart suppresses the request.
        if (InfoActivity.isStart) return;
        Intent intent = new Intent(mContext, InfoActivity.class).putExtra("view", view);
        // NEW_TASK lets a context that is not an activity start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void setAutoDriverCheck(boolean autoCheck) {
        mAutoDriverCheck = autoCheck;
    }

    @Override
    public void setAutoGameGuide(boolean autoShow) {
        mAutoGameGuide = autoShow;
    }

    @Override
    public void setEnableL2R2(boolean enable) {
        mEnableL2R2 = enable;
    }

    // Push belongs to the recommendation part, and input is routed alike for touch games and in
    // every SDK mode, so these three settings change nothing here.
    @Override
    public void setEnablePush(boolean enable) {
    }

    @Override
    public void setEnableTouchGame(boolean enable) {
    }

    @Override
    public void setSDKMode(int mode) {
    }

    @Override
    public void setKeyListener(OnKeyListener listener) {
        // Replaces any listener taken from the context; null stops key reports.
        mKeyListener = listener;
    }

    @Override
    public void setStickListener(OnStickListener listener) {
        mStickListener = listener;
    }

    @Override
    public void setSimpleStickListener(OnSimpleStickListener listener) {
        mSimpleStickListener = listener;
    }

    @Override
    public void setStateListener(OnStateListener listener) {
        mStateListener = listener;
    }

    @Override
    public void setControllerServiceListener(OnControllerSeviceListener listener) {
        mServiceListener = listener;
    }

    /**
     * The command channel takes the handler at register(); the key and cursor timers use the
     * current one.
     */
    @Override
    public void setHandler(Handler handler) {
        // Affects only timers posted after the change; pending ones stay on the old handler.
        mHandler = handler;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Routing resumes with the activity.
        setEnable(true);
    }

    @Override
    public void onPause() {
        // Pausing disables routing and stops any key repeat.
        setEnable(false);
    }

    @Override
    public void onStop() {
    }

    @Override
    public CursorService getCursorService() {
        return mCursorService;
    }

    @Override
    public StickSimService getStickSimService() {
        return mStickSimService;
    }

    @Override
    public DpadService getDpadService() {
        return mDpadService;
    }

    @Override
    public ContinusKeyService getContinusKeyService() {
        return mContinusKeyService;
    }

    @Override
    public ExitManager getExitManager() {
        // Null when the context is not an activity.
        return mExitManager;
    }
}
