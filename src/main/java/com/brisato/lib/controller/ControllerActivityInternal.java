/*
 * Base activity that creates a ControllerService in onCreate and makes itself the service's key,
 * simple stick, state and service-ready listener. It forwards the start, resume, pause and stop
 * lifecycle steps to the service. Raw key and motion events go to the service first and reach the
 * framework only when the service does not consume them. The keep-screen-on flag is set on resume
 * only while a device is connected, and is cleared on pause. The callbacks are empty so that
 * subclasses override only the ones they need. onDestroy unregisters the service and sets it to
 * null.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * The Android Activity for developer to recieve event from #ControllerService
 * @see com.brisato.lib.controller.ControllerService.OnControllerSeviceListener
 * @see com.brisato.lib.controller.OnKeyListener
 * @see com.brisato.lib.controller.OnSimpleStickListener
 * @see com.brisato.lib.controller.OnStateListener
 */

public class ControllerActivityInternal extends Activity implements ControllerService.OnControllerSeviceListener, OnKeyListener, OnSimpleStickListener, OnStateListener {
    /**
     * Created in onCreate and set to null in onDestroy. The public helpers check it before use.
     */
    protected ControllerService mControllerService;

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        // handled stays false when there is no service, so the event falls through to the
        // framework.
        boolean handled = false;
        if(mControllerService != null)
            handled = mControllerService.handleExternalInput(motionEvent);
        if(handled) return true;
        return super.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean handled = false;
        if(mControllerService != null)
            handled = mControllerService.handleExternalInput(keyEvent);
        if(handled) return true;
        return super.dispatchKeyEvent(keyEvent);
    }

    public ControllerService getControllerService(){
        return mControllerService;
    }

    /**
     * Whether a controller device is connected
     * @return true if the controller service reports a connected device
     * @throws ControllerServiceException thrown when the controller service is not available
     */
    public boolean hasDeviceConnected() throws ControllerServiceException{
        // Unlike isControllerServiceEnable, this reports a missing service by throwing instead of
        // returning false.
        if(mControllerService == null) {
            throw new ControllerServiceException("Controller Service is not connected to driver, please install your driver first and wait for connection build");
        }
        return mControllerService.hasDeviceConnected();
    }

    /**
     * Whether the connection to driver was established
     * @return true if service connected, otherwise should request Controller Service and start it by
     * {@link com.brisato.lib.controller.ControllerService#register()} method
     */
    public boolean isControllerServiceEnable(){
        // Returns false both when the service is null and when it exists but is not enabled.
        return mControllerService != null && mControllerService.isServiceEnable();
    }

    @Override
    public void onBluetoothStateChanged(int state) {

    }

    @Override
    public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {

    }

    @Override
    public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {

    }

    @Override
    public void onControllerServiceReady(boolean state) {

    }

    @Override
    public void onControllerStateChanged(int playerOrder, int state, ControllerDevice controllerDevice) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mControllerService = Controller.getControllerService(this);
        // The activity itself receives every kind of callback, so all four listeners are set to
        // this.
        mControllerService.setKeyListener(this);
        mControllerService.setSimpleStickListener(this);
        mControllerService.setStateListener(this);
        mControllerService.setControllerServiceListener(this);
        // A Handler created with no arguments uses the current thread's looper. onCreate runs on
        // the main thread, so this is the main looper. It is handed to the service before
        // register().
        mControllerService.setHandler(new Handler());

        // register() runs only when the service is not already enabled. A failure is logged, and
        // the activity keeps the unregistered service.
        if(mControllerService != null && !mControllerService.isServiceEnable()){
            try {
                mControllerService.register();
            }catch (ControllerServiceException e){
                e.printStackTrace();
            }
        }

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
    public void onLeftStickChanged(int playerOrder, float x, float y) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mControllerService != null) {
            mControllerService.onPause();
            // The screen flag is cleared only when a service exists.
            setScreenOnMode(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();



        if(mControllerService != null) {
            // The service's onResume runs before handleFullScreenMode and before the device check.
            mControllerService.onResume();
            mControllerService.handleFullScreenMode();
            // With no connected device the flag stays unset, so the screen can turn off as usual.
            if(mControllerService.hasDeviceConnected()){
                setScreenOnMode(true);
            }
        }

    }

    @Override
    public void onRightStickChanged(int playerOrder, float x, float y) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mControllerService != null) {
            mControllerService.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mControllerService != null) {
            mControllerService.onStop();
        }
    }

    public void setArrowResId(int resId){
        // Both the service and its cursor service must exist, or the call does nothing.
        if(mControllerService != null && mControllerService.getCursorService() != null){
            mControllerService.getCursorService().setCursorResource(resId);
        }
    }

    protected void setScreenOnMode(boolean state){
        // With true the flag is cleared and then set, so it ends up on. With false it is only
        // cleared.
        if(state) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Show or dismiss the Controller Service game guide
     * @param showGuide whether show or dismiss game guide
     */
    public void showGameGuide(boolean showGuide) {
        // Returns without effect before onCreate or after onDestroy.
        if(mControllerService == null)
            return;
        mControllerService.showGameGuide(showGuide);
    }



    public void startCursorMode(int resId){
        // Passes resId to createCursor. setArrowResId passes it to setCursorResource instead.
        if(mControllerService != null && mControllerService.getCursorService() != null)
            mControllerService.getCursorService().createCursor(resId);
    }
}
