/*
 * Base activity that gets a ControllerService in onCreate, sends every raw key and motion event to
 * it first, and toggles its on-screen cursor when onControllerKeyDown reports the configured key.
 * Options for continuous direction keys, stick simulation and the automatic guide are set before
 * register(). The service is disabled in onPause and enabled in onResume, together with the
 * keep-screen-on flag. onDestroy unregisters it and sets it to null, so the dispatch methods then
 * pass events straight to the framework.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Controller activity that receives events through the #OnKeyListener and #OnStickListener interfaces
 * and toggles the cursor with a configurable key.
 */

public class CompatControllerActivity extends Activity implements OnKeyListener, OnStickListener{

    /**
     * Assigned in initBrisatoService and set to null in onDestroy. The dispatch and cursor methods
     * skip it while it is null.
     */
    protected ControllerService mControllerService;
    /**
     * Compared against in onControllerKeyDown. It stays 0 until setCurosorKey is called, so until
     * then a key code of 0 is the one that toggles the cursor.
     */
    protected int mCursorKey;

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        // A true result from the service consumes the event and the framework never sees it. A
        // false result, or no service, falls back to normal dispatch.
        if(mControllerService != null && mControllerService.handleExternalInput(motionEvent)) return true;
        return super.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if(mControllerService != null && mControllerService.handleExternalInput(keyEvent)) return true;
        return super.dispatchKeyEvent(keyEvent);
    }

    private void initBrisatoService() {
        // Returns early when an enabled service already exists, so a call from onResume doesn't
        // repeat the setup.
        if(mControllerService != null && mControllerService.isServiceEnable()) return;
        mControllerService = Controller.getControllerService(this);
        // All these options are applied before register() is called below.
        mControllerService.getContinusKeyService().registerContinuesDirectionKey();
        mControllerService.getStickSimService().startStickSim();
        mControllerService.setAutoDriverCheck(false);
        mControllerService.setAutoGameGuide(true);
        try {
            mControllerService.register();
        }catch (ControllerServiceException e){
            // A failed register() is only logged. The field still holds a service that is not
            // enabled, so the next onResume can run this setup again.
            e.printStackTrace();
        }
    }

    @Override
    public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent controllerKeyEvent) {
        if(mControllerService != null) {
            // Each key-down of the cursor key flips visibility: a shown cursor is hidden, and a
            // hidden one is created.
            if (keyCode == mCursorKey) {
                CursorService cursorService = mControllerService.getCursorService();
                boolean isShow = cursorService.isCursorShow();
                if (isShow) {
                    cursorService.hideCursor();
                } else {
                    cursorService.createCursor();
                }
            }
        }
    }

    @Override
    public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent controllerKeyEvent) {

    }

    @Override
    public void onControllerStickEvent(int playerOrder, StickEvent stickEvent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBrisatoService();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mControllerService != null){
            mControllerService.unregister();
            mControllerService = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mControllerService != null){
            mControllerService.setEnable(false);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the service is not enabled, setup runs again only if checkBrisatoInstall(this,
        // false) returns true.
        if(mControllerService == null || !mControllerService.isServiceEnable()){
            if(mControllerService.checkBrisatoInstall(this,false)){
                initBrisatoService();
            }
        }
        // The flag is set on each resume and cleared in onPause, so the screen stays on only while
        // the activity is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(mControllerService != null){
            mControllerService.setEnable(true);
        }
    }

    public void setCurosorKey(int cursorKey){
        mCursorKey = cursorKey;
    }

    /**
     * Does nothing before onCreate or after onDestroy, because the service is null then.
     */
    public void setCursorResId(int resId){
        if(mControllerService != null){
            mControllerService.getCursorService().setCursorResource(resId);
        }
    }
}
