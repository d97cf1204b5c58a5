/*
 * Base activity that builds a ControllerService in SDK mode 2 and keeps its cursor service and
 * ExitManager. It registers only when checkBrisatoInstall(this, true) returns true. Key events go
 * to the service first, then to the ExitManager, then to the framework; motion events skip the
 * exit step. Full-screen mode is applied when the service reports it is ready, and again on every
 * resume. onCreate and onCreateInVRMode run the same setup, and onDestroy unregisters the service
 * and sets it to null.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Android Activity that connects to the #ControllerService and passes external input to it
 */

public class GeneralControllerActivity extends Activity{

    protected ControllerService mControllerService;
    /**
     * Cached in setupController. setArrowResId uses this copy and does not look the cursor service
     * up again.
     */
    protected CursorService mCursorService;
    protected int mArrowId = -1;//working only if CursorService is not NULL
    protected int mMouseStartKey = KeyEvent.KEYCODE_BUTTON_START;
    private ExitManager exitManager;

    private void setupController() {
        mControllerService = Controller.getControllerService(this);
        // The SDK mode is set before the cursor service and exit manager are fetched and before
        // any registration.
        mControllerService.setSDKMode(2);
        mCursorService = mControllerService.getCursorService();
        exitManager = mControllerService.getExitManager();

        if (mControllerService != null) {
            // Registers only when checkBrisatoInstall returns true. Otherwise the activity runs
            // with a service that was never registered.
            if (mControllerService.checkBrisatoInstall(this, true)) {
                initBrisatoService();
            }
        }

        // The listener is attached after the register attempt. A ready callback with true applies
        // full-screen mode, and false does nothing.
        mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {
            @Override
            public void onControllerServiceReady(boolean state) {
                if(state)
                    mControllerService.handleFullScreenMode();
            }
        });
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        boolean handled = false;
        if (mControllerService != null) handled = mControllerService.handleExternalInput(motionEvent);
        if (handled) return true;
        return super.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean handled = false;
        if (mControllerService != null) handled = mControllerService.handleExternalInput(keyEvent);

        if (handled) return true;
        if (exitManager != null) {
            // Called only for keys the service did not consume. A true result consumes the event.
            handled = exitManager.handleKey(keyEvent.getKeyCode(), keyEvent.getAction());
            if (handled) return true;
        }


        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Whether a controller device is connected
     * @return true if the controller service reports a connected device
     * @throws com.brisato.lib.controller.ControllerServiceException thrown when the controller service is not available
     */
    public boolean hasDeviceConnected() throws ControllerServiceException {
        if (mControllerService == null) {
            // Throws rather than returning false when there is no service, as after onDestroy.
            throw new ControllerServiceException(
                    "Controller Service is not connected to driver," +
                            " please install your driver first and wait for connection build");
        }
        return mControllerService.hasDeviceConnected();
    }

    protected void initBrisatoService() {
        try {
            // Uses the two-argument register(this, true), unlike the no-argument register() in the
            // other activities. A failure is only logged.
            mControllerService.register(this,true);
        } catch (ControllerServiceException e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that the exit manager claims stop here and skip the default handling.
        if (exitManager != null && exitManager.handleActivityResult(requestCode, resultCode)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupController();

    }

    public  void onCreateInVRMode(Bundle savedInstanceState) {
        // super.onCreate here calls Activity.onCreate directly, skipping this class's onCreate,
        // and then the same setupController runs.
        super.onCreate(savedInstanceState);
        setupController();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mControllerService != null) {
            mControllerService.unregister();
            mControllerService = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mControllerService != null) {
            mControllerService.setEnable(false);
        }
        // The screen flag is cleared even when there is no service.
        setScreenOnMode(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set before the service is re-enabled, and onPause clears it again.
        setScreenOnMode(true);
        if (mControllerService != null) {
            mControllerService.setEnable(true);

            // Full-screen mode is applied again on each resume, not only when the ready callback
            // fires.
            mControllerService.handleFullScreenMode();
        }
    }

    public void setArrowResId(int resId) {
        mArrowId = resId;
        // Without a cursor service, only mArrowId changes.
        if (mCursorService != null) {
            mCursorService.setCursorResource(resId);
        }
    }

    protected void setScreenOnMode(boolean state) {
        if (state) {
            // With true the flag is cleared and then set, so it ends up on. With false it is only
            // cleared.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Show or dismiss the Controller Service game guide
     *
     * @param showGuide whether show or dismiss game guide
     */
    public void showGameGuide(boolean showGuide) {
        // Returns without effect before onCreate or after onDestroy.
        if (mControllerService == null) return;
        mControllerService.showGameGuide(showGuide);
    }

}
