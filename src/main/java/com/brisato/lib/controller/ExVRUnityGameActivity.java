/*
 * NativeActivity base for Unity VR games that registers a ControllerService in SDK mode 3, with
 * stick simulation and dpad mode. It handles the exit and cursor keys itself. A select or back key
 * starts VRTipActivity for a result; it can arrive as an unconsumed Android key event, or as a
 * controller key-down in the case of select. The closeRequested flag blocks another prompt until
 * that result returns. The start key toggles an on-screen cursor using a drawable looked up by
 * name. The service and the keep-screen-on flag follow the resumed state.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.brisato.lib.LocaleUtil;

/**
 * Native Activity for Unity VR games that routes controller input through the Controller Service
 */
public class ExVRUnityGameActivity extends NativeActivity implements OnKeyListener {


    protected static final String TAG = "BRISATO SDK";
    protected boolean isSupportBrisatoControl = true;
    private ControllerService mControllerService;

    /**
     * Set in requestClose and cleared only in onActivityResult for REQUEST_EXIT.
     */
    private boolean closeRequested = false;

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
        // These keys still continue to super after the prompt is requested, so the native activity
        // sees them too.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            requestClose(event.getKeyCode());
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result of requestClose's request clears the guard so the next key press can ask
        // again.
        if (requestCode == ExitManager.REQUEST_EXIT) {
            closeRequested = false;
        }
        // RESULT_EXIT from the tip activity finishes this activity and then kills its process.
        if (requestCode == ExitManager.REQUEST_EXIT && resultCode == ExitManager.RESULT_EXIT) {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    @Override
    public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
        GlobalLog.d("ON CONTROLLER KEY DOWN: " + keyCode);
        //显示与退出
        if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
            requestClose(keyCode);
            return;
        }
        if(keyCode == KeyEvent.KEYCODE_BUTTON_START){
            if(mControllerService == null) return;
            // Toggles the cursor: with none shown, it looks up a drawable named arrow in the app's
            // own package; with one shown, it hides it.
            if (!mControllerService.getCursorService().isCursorShow()) {
                int cursorId = getResources().getIdentifier("arrow","drawable",getPackageName());
                // getIdentifier returns 0 when no such resource exists, so only a positive id
                // creates a cursor. Otherwise the error is logged and nothing is shown.
                if(cursorId > 0) {
                    mControllerService.getCursorService().createCursor(cursorId);
                }else{
                    Log.e(TAG, "CANNOT FOUND RESOURCE");
                    return;
                }
            } else {
                mControllerService.getCursorService().hideCursor();
            }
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
        // SDK mode 3 is set before the stick, dpad and register setup.
        mControllerService.setSDKMode(3);
        StickSimService.StickSimConfig stickSimConfig = new StickSimService.StickSimConfig(0, 1);


        mControllerService.getStickSimService().startStickSim(stickSimConfig);
        mControllerService.getDpadService().startDpadMode(1);

        mControllerService.setControllerServiceListener( new ControllerService.OnControllerSeviceListener() {
            @Override
            public void onControllerServiceReady(boolean b) {
                GlobalLog.d("EX  UNITY REG RESULT: " + b);
            }
        });
        try {

            // A failed register() is only logged. The service stays assigned, so dispatch still
            // goes through it.
            mControllerService.register();
        } catch (ControllerServiceException e) {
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
            mControllerService.setEnable(false);

        }
        // Cleared on pause and set again in onResume, so the screen stays on only while the
        // activity is resumed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mControllerService != null) {
            mControllerService.setEnable(true);
        }
    }

    public void requestClose(int keyCode){
        GlobalLog.d("ex unity req close");
        // Does nothing when Brisato control support is off, or while a prompt from an earlier
        // request is still pending.
        if(!isSupportBrisatoControl) return;
        if(closeRequested) return;
        closeRequested = true;
        // Put as a long extra, so the tip activity has to read it as a long under the key delay.
        long delay = 3000;
        Intent intent = new Intent(ExVRUnityGameActivity.this, VRTipActivity.class);
        String str;
        // A Chinese locale selects the first prompt, and any other selects the English one.
        // The tip activity gets the text, the delay and the key that opened it.
        if(LanguageHelper.getLanguage(ExVRUnityGameActivity.this) == LocaleUtil.SIMPLIFIED_CHINESE){
            str = "再按一次确认退出";
        }else{
            str = "Press again to exit";
        }
        intent.putExtra("textStr", str);
        intent.putExtra("delay", delay);
        intent.putExtra("closeKey",keyCode);
        // Until this result arrives, closeRequested stays true and further close keys are ignored.
        startActivityForResult(intent, ExitManager.REQUEST_EXIT);
    }
}
