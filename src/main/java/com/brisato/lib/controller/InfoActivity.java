/*
 * Hosts one of four info screens, chosen by the integer extra "view", and routes input to it.
 * onCreate first sets up a recommendation service and a controller service. It then builds the
 * matching delegate, hands it both services and calls its create(); if no delegate matches, the
 * activity finishes. Raw key and motion events go to the controller service first, while
 * controller key-downs, Android key-downs and touches go to the delegate. Pause, resume and
 * destroy switch both services along with the keep-screen-on flag.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.brisato.lib.infoview.InfoViewDelegate;
import com.brisato.lib.infoview.ViewTypeOneDelegate;
import com.brisato.lib.infoview.ViewTypeThreeDelegate;
import com.brisato.lib.infoview.ViewTypeTwoDelegate;
import com.brisato.lib.infoview.ViewTypeZeroDelegate;
import com.brisato.lib.utils.BrisatoRecomd;
import com.brisato.lib.utils.BrisatoRecomdService;

public class InfoActivity extends Activity implements OnKeyListener,
        OnStickListener {
	
	protected IControllerInternalService mControllerService;
	private Handler mHandler = new Handler();
	
	protected BrisatoRecomdService mRecomdService;

	/**
	 * Set true in onCreate and cleared 500 ms after onDestroy through the handler, so it still
	 * reads true briefly after the screen closes.
	 */
	public static boolean isStart = false;
	
	private InfoViewDelegate viewDelegate;
	
	@Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // When the controller service claims the event, returning true consumes it and the normal
        // dispatch never sees it; key events below work the same way.
        if(mControllerService != null && mControllerService.handleExternalInput(event)){
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(mControllerService != null && mControllerService.handleExternalInput(event)){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

	@Override
	public void onControllerKeyDown(int playerOrder, int keyCode,
			ControllerKeyEvent event) {
		// Only key-downs reach the delegate; the key-up and stick callbacks are empty.
		if (viewDelegate !=null) {
			viewDelegate.handleControllerKey(event);
		}
	}

	@Override
	public void onControllerKeyUp(int playerOrder, int keyCode,
			ControllerKeyEvent event) {
		
	}

	@Override
	public void onControllerStickEvent(int playerOrder, StickEvent event) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isStart = true;

		Intent intent = getIntent();

		int viewType = intent.getIntExtra("view", -1);
		// finish() does not end onCreate, so the services below are still set up. A negative type
		// then matches no case, the delegate stays null, and the else branch logs and calls
		// finish() again.
		if (viewType < 0) {
			finish();
		}

		mRecomdService = BrisatoRecomd.getBrisatoRecomdService(this);
		mRecomdService.setAutoCheckUpdate(false);
		mRecomdService.initialize(false);
		
		// Full-screen handling, game guide, driver check, push and touch-game features are
		// switched off and L2/R2 is enabled; a failed register() is only printed and onCreate
		// carries on.
		if (mControllerService == null || !mControllerService.isServiceEnable()) {
		    mControllerService = new ControllerServiceImpl(false, false, this);
		    mControllerService.setKeyListener(this);
	        mControllerService.setStickListener(this);
	        mControllerService.enableManageFullScreenMode(false);
	        mControllerService.setAutoGameGuide(false);
	        mControllerService.setEnableL2R2(true);
	        mControllerService.setAutoDriverCheck(false);
	        mControllerService.setEnablePush(false);
	        mControllerService.setEnableTouchGame(false);
	        try {
	            mControllerService.register();
	        } catch (ControllerServiceException e) {
	            e.printStackTrace();
	        }
		}
		
		switch (viewType) {
		case 0: {
			viewDelegate = new ViewTypeZeroDelegate(this);
		}
			break;
		case 1: {
			viewDelegate = new ViewTypeOneDelegate(this);
		}
			break;
		case 2: {
			viewDelegate = new ViewTypeTwoDelegate(this);
		}
			break;
		case 3: {
			viewDelegate = new ViewTypeThreeDelegate(this);
		}
			break;
		default:
			break;
		}

		if (viewDelegate != null) {
			viewDelegate.setControllerService(mControllerService);
			viewDelegate.setRecomdService(mRecomdService);
			
			viewDelegate.create();
		} else {
			Log.e("InfoActivity", "cannot find views finish now");
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (viewDelegate != null) {
			viewDelegate.destroy();
		}
		// The controller service is unregistered but kept in the field, while the recommendation
		// service is exited and cleared.
		if (mControllerService != null) {
		    mControllerService.unregister();
        }

		if (mRecomdService != null) {
			mRecomdService.exit();
			mRecomdService = null;
		}
		
		ControllerServiceImpl.infoActivityExitTime = System.currentTimeMillis();
		
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isStart = false;
				}
			}, 500);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The delegate gets the first chance at each key-down; the default handling runs only when
		// it returns false.
		if (viewDelegate != null && viewDelegate.handleKeyDown(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pausing disables controller input and drops keep-screen-on; onResume restores both and
		// resumes the recommendation service.
		if (mControllerService != null) {
		    mControllerService.setEnable(false);
		}		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (mRecomdService != null) {
			mRecomdService.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (mControllerService != null) {
			mControllerService.setEnable(true);
        }		
		
		if (mRecomdService != null) {
			mRecomdService.resume();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewDelegate != null) {
			// The delegate is told of every touch, but the event still goes to the default
			// handler, whose result is returned.
			viewDelegate.onTouch();
		}
		return super.onTouchEvent(event);
	}

}
