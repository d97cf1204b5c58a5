/*
 * Shows a short tip twice, once in each half of the screen, then closes itself. onCreate builds
 * two equal-width halves, each with a centered white-on-black text view, and fills both from the
 * "textResId" or "textStr" extra. It then registers a controller service in full-screen mode and
 * posts message 0, which finishes the activity after the "delay" extra, raised to at least 1500
 * ms. The close key, or back when a close key is set, cancels that message and finishes early.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows the same text in two side-by-side halves. It finishes itself after a delay, or earlier on
 * the close key with result ExitManager.RESULT_EXIT.
 */
public class VRTipActivity extends Activity {
	
	/**
	 * Message 0 is the delayed close; removeMessages drops any further queued messages with the
	 * same code.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				VRTipActivity.this.finish();
			}
			removeMessages(msg.what);
		}
		
	};
	private TextView leftTextView;
	private TextView rightTextView;
	/**
	 * Gap between the halves, computed as xdpi times density times this ratio, rounded. Example:
	 * xdpi 320 and density 2 give 3.2, plus 0.5 is 3.7, truncated to 3 px.
	 */
	private float marginRatio = 0.005f;
	private ControllerService mControllerService;
	/**
	 * Stays -1 until onCreate reads the extra; both key paths read it.
	 */
	int closeKey = -1;
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (mControllerService != null && mControllerService.handleExternalInput(event)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    if(mControllerService != null && mControllerService.handleExternalInput(event)){
            return true;
        }
	    
	    // With closeKey at -1 nothing closes here, because the down branch also needs closeKey >
	    // 0, so back takes the default path. Key-up events also fall through.
	    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == closeKey){
			if(event.getAction() == KeyEvent.ACTION_DOWN && closeKey > 0) {
				Log.w("app", "brisato kill app");
                // Removing message 0 first keeps the delayed close from calling finish() a second
                // time.
                handler.removeMessages(0);
                setResult(ExitManager.RESULT_EXIT);
                finish();
				return true;
			}
		}
	    
	    return super.dispatchKeyEvent(event);
	    
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layout.setLayoutParams(layoutParams);
		
		{	//left layout
			RelativeLayout leftLayout = new RelativeLayout(this);
			// A weight of 1.0 on both halves splits the width evenly.
			LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, 1.0f);
			leftLayout.setLayoutParams(leftParams);
			{	//left text view
				leftTextView = new TextView(this);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				textParams.setMargins(0, 200, 0, 0);
				textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				leftTextView.setLayoutParams(textParams);
				leftTextView.setTextColor(Color.WHITE);
				leftTextView.setTextSize(14);
				leftTextView.setBackgroundColor(Color.BLACK);
				leftTextView.setPadding(15, 10, 15, 10);
				leftLayout.addView(leftTextView);
				
			}
			layout.addView(leftLayout);
		}
		
		{	//right layout, sharing the left side's layout params
			RelativeLayout rightLayout = new RelativeLayout(this);
			// The right half reuses the left half's LayoutParams object, and the right text view
			// reuses the left text view's, so each pair shares one instance.
			rightLayout.setLayoutParams(layout.getChildAt(0).getLayoutParams());
			{	//right text view
				rightTextView = new TextView(this);
				rightTextView.setLayoutParams(leftTextView.getLayoutParams());
				rightTextView.setTextColor(Color.WHITE);
				rightTextView.setBackgroundColor(Color.BLACK);
				rightTextView.setTextSize(14);
				rightTextView.setPadding(15, 10, 15, 10);
				rightLayout.addView(rightTextView);
			}
			layout.addView(rightLayout);
		}
		
		
		// 获取手机屏幕信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		//set margin
		LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
		// Because of that sharing, leftParams above and rightParams are one object, and both
		// halves get both the right and the left margin.
		LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) layout.getChildAt(1).getLayoutParams();
		
		leftParams.rightMargin = (int)(dm.xdpi * dm.density * marginRatio + 0.5f);
		rightParams.leftMargin = (int)(dm.xdpi * dm.density * marginRatio + 0.5f);
		
		
		
		setContentView(layout);
		
		
		Intent intent = getIntent();
		int resId = intent.getIntExtra("textResId", -1);
		String textStr = intent.getStringExtra("textStr");
		long delay = intent.getLongExtra("delay", 1500);
		closeKey = intent.getIntExtra("closeKey", -1);
		
		// A resource id above 0 wins over the string; with neither, both views stay empty.
		if(resId > 0){
			leftTextView.setText(resId);
			rightTextView.setText(resId);
		}
		else if(textStr != null){
			leftTextView.setText(textStr);
			rightTextView.setText(textStr);
		}
		
		// Example: a delay of 800 becomes 1500, while 3000 is kept.
		delay = delay < 1500 ? 1500 : delay;
		mControllerService = Controller.getControllerService(this);
		mControllerService.setEnableFullScreenMode(true);
		mControllerService.setAutoDriverCheck(false);
		mControllerService.setAutoGameGuide(false);
		// Controller key-downs close the same way as dispatchKeyEvent, but without its closeKey >
		// 0 test.
		mControllerService.setKeyListener(new OnKeyListener() {
			
			@Override
			public void onControllerKeyUp(int playerOrder, int keyCode,
					ControllerKeyEvent event) {
				
			}
			
			@Override
			public void onControllerKeyDown(int playerOrder, int keyCode,
					ControllerKeyEvent event) {
				if (keyCode == closeKey) {
					Log.w("app", "brisato kill app");
					handler.removeMessages(0);
	                setResult(ExitManager.RESULT_EXIT);
	                finish();
				} 
			}
		});
		
		try {
			// A failed register() is only printed; the delayed close is still scheduled, so the
			// tip still closes on its own.
			mControllerService.register(this);
        } catch (ControllerServiceException e) {
            e.printStackTrace();
        }
		handler.sendEmptyMessageDelayed(0,delay);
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
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mControllerService != null) {
			mControllerService.setEnable(true);
			// Resuming re-enables controller input and reapplies full-screen mode; onPause only
			// disables input and drops keep-screen-on.
			mControllerService.handleFullScreenMode();
        }	
	}
	

}
