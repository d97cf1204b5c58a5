package com.brisato.lib.controller;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The controller service of an activity, obtained from {@link Controller#getControllerService}.
 * The activity hands its input to handleExternalInput; gamepad, joystick and dpad input is
 * consumed and reported to the listeners while the service is registered and enabled.
 */
public interface ControllerService {

    interface OnControllerSeviceListener {
        /**
         * @param state whether the command service is connected
         */
        void onControllerServiceReady(boolean state);
    }

    boolean handleExternalInput(MotionEvent event);

    boolean handleExternalInput(KeyEvent event);

    /**
     * Starts routing input and binds the command service; the listener hears the result.
     * @throws ControllerServiceException when the command service cannot be bound
     */
    void register() throws ControllerServiceException;

    void register(Context context) throws ControllerServiceException;

    /**
     * @param checkConnection whether the connection guide opens when no controller is connected
     */
    void register(Context context, boolean checkConnection) throws ControllerServiceException;

    void unregister();

    void setEnable(boolean enable);

    boolean isServiceEnable();

    boolean hasDeviceConnected();

    void handleFullScreenMode();

    void setEnableFullScreenMode(boolean enable);

    void setAutoDriverCheck(boolean autoCheck);

    void setAutoGameGuide(boolean autoShow);

    void showGameGuide(boolean show);

    void setKeyListener(OnKeyListener listener);

    void setSimpleStickListener(OnSimpleStickListener listener);

    void setStateListener(OnStateListener listener);

    void setControllerServiceListener(OnControllerSeviceListener listener);

    /**
     * The handler that the command channel and the timers of the key and cursor services run on.
     */
    void setHandler(Handler handler);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    /**
     * 1 brisato, 2 google, 3 brisato and google (the "sdk" setting).
     */
    void setSDKMode(int mode);

    CursorService getCursorService();

    StickSimService getStickSimService();

    DpadService getDpadService();

    ContinusKeyService getContinusKeyService();

    ExitManager getExitManager();

    /**
     * Whether the app declares the command service.
     * @param showGuide whether the driver guide opens when it does not
     */
    boolean checkBrisatoInstall(Context context, boolean showGuide);
}
