/*
 * NativeActivity base for Unity games that sets up a ControllerService in onCreate, starts stick
 * simulation and dpad mode, and then registers it. Each key event goes first to the service, then
 * to the service's ExitManager, then to the native activity. Motion events skip the exit step.
 * Controller key-downs reported through the service are also passed to the ExitManager, and
 * activity results are offered to it before the default handling. The service is disabled on
 * pause, enabled on resume and unregistered on destroy.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Native Activity for Unity games that routes controller input through the Controller Service
 */
public class ExUnityGameActivity extends NativeActivity implements OnKeyListener {


    protected static final String TAG = "BRISATO SDK";
    protected boolean isSupportBrisatoControl = true;
    private ControllerService mControllerService;

    /**
     * Obtained from the service in onCreate and kept for key and activity-result handling.
     */
    private ExitManager exitManager;

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        boolean handled = false;
        if (mControllerService != null) handled = mControllerService.handleExternalInput(event);
        if (handled) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        GlobalLog.d("DISPATCH IN UNITY: " + event);
        if (mControllerService != null) {
            handled = mControllerService.handleExternalInput(event);
        }
        if (handled) return true;
        if (exitManager != null) {
            // The exit manager sees only the keys the service did not consume. A true result ends
            // dispatch here.
            handled = exitManager.handleKey(event.getKeyCode(), event.getAction());
            if (handled) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that the exit manager claims returns before super, so the default handling
        // never runs for it.
        if (exitManager != null && exitManager.handleActivityResult(requestCode, resultCode)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
        GlobalLog.d("ON CONTROLLER KEY DOWN: " + keyCode);
        //显示与退出
        if (exitManager != null) {
            // The return value is ignored, because this callback has no event to consume.
            exitManager.handleKey(keyCode, event.getAction());
        }

    }

    @Override
    public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mControllerService = Controller.getControllerService(this);
        mControllerService.setKeyListener(this);
        exitManager = mControllerService.getExitManager();
        StickSimService.StickSimConfig stickSimConfig = new StickSimService.StickSimConfig(0, 1);


        // The stick simulation config and dpad mode 1 are both started before register() is
        // called.
        mControllerService.getStickSimService().startStickSim(stickSimConfig);
        mControllerService.getDpadService().startDpadMode(1);
        // This listener only logs the registration result.
        mControllerService.setControllerServiceListener( new ControllerService.OnControllerSeviceListener() {
            @Override
            public void onControllerServiceReady(boolean b) {
                GlobalLog.d("EX  UNITY REG RESULT: " + b);
            }
        });
        try {

            mControllerService.register();
        } catch (ControllerServiceException e) {
            // A failed register() is only logged and onCreate continues. The field still holds the
            // service, so the dispatch methods keep calling it.
            e.printStackTrace();
        }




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
            // Disabled on pause and enabled again in onResume. The service object itself is kept
            // until onDestroy.
            mControllerService.setEnable(false);

        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mControllerService != null) {
            mControllerService.setEnable(true);
        }
    }
}
