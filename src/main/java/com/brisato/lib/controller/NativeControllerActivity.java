/*
 * A NativeActivity that wires the controller service and its exit manager into a native app's
 * input. Raw key and motion events go to the controller service first. Key events it leaves
 * unhandled go to the exit manager, and only then to NativeActivity. Controller key-downs and
 * activity results are also offered to the exit manager. Pause, resume and destroy switch the
 * service off, on and away.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class NativeControllerActivity extends NativeActivity implements
		OnKeyListener, OnSimpleStickListener {

	protected static final String TAG = "BRISATO SDK";
	private ControllerService mControllerService;
	private ExitManager exitManager;

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (mControllerService != null
				&& mControllerService.handleExternalInput(event)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        
	    GlobalLog.d("DISPATCH IN UNITY: " + event);
        if(mControllerService != null && mControllerService.handleExternalInput(event)){
            return true;
        }
        
        // The exit manager sees the key code and action of events the controller service did not
        // consume; a true result stops further dispatch.
        if(exitManager != null && exitManager.handleKey(event.getKeyCode(),event.getAction())){
        	return true;
        }
        
        return super.dispatchKeyEvent(event);
        
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result claimed by the exit manager skips the superclass handler.
		if(exitManager != null && exitManager.handleActivityResult(requestCode, resultCode)){
			return ;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onControllerKeyDown(int playerOrder, int keyCode,
			ControllerKeyEvent event) {
		GlobalLog.d("ON CONTROLLER KEY DOWN: " + keyCode);

		// the exit manager handles the key; its result is not used here
		if(this.exitManager != null) this.exitManager.handleKey(keyCode,event.getAction());
		
	}

	@Override
	public void onControllerKeyUp(int playerOrder, int keyCode,
			ControllerKeyEvent event) {

	}
	
	@Override
	public void onLeftStickChanged(int playerOrder, float x, float y) {
	}

	@Override
	public void onRightStickChanged(int playerOrder, float x, float y) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both listeners and the exit manager are set before register() is called, and the
		// readiness callback only logs the result.
		mControllerService = Controller.getControllerService(this);
		mControllerService.setKeyListener(this);
		mControllerService.setSimpleStickListener(this);
		
		exitManager = mControllerService.getExitManager();
		//init registe result listener
		mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener(){
		
			@Override
			public void onControllerServiceReady(boolean reg) {
				GlobalLog.d("Brisato REG RESULT: " + reg);
			}
		
		});
		
		try {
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
			// Nulling the field makes the dispatch and lifecycle methods skip the service after
			// destroy.
			mControllerService = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mControllerService != null) {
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
