/*
 * Carries one mouse pointer event as x, y, an action code and an optional MotionEvent copy. Each
 * setter keeps its value both in a field and in the inherited data Bundle, under the keys the
 * Bundle constructor reads back. getUnityMessage formats the position and player as text.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Locale;

public class MouseEvent extends BaseEvent {
	public int action;
	public float x;
	public float y;
	
	private MotionEvent originEvent;
	
	private int maxScreenW;
	private int maxScreenH;
	
	public static final int ACTION_HOVER_MOVE = 7;
	public static final int ACTION_HOVER_ENTER = 9;
	public static final int ACTION_HOVER_EXIT = 10;
	
	/**
	 * Missing keys read as 0, and a missing event reads as null.
	 */
	public MouseEvent(Bundle b) {
		super(b);
		this.action = b.getInt("action");
		this.maxScreenH = b.getInt("maxH");
		this.maxScreenW = b.getInt("maxW");
		this.originEvent = b.getParcelable("event");
		this.x = b.getFloat("x", 0);
		this.y = b.getFloat("y", 0);
	}
	
	public MouseEvent() {

	}
	
	/**
	 * obtain() keeps a private copy, so the caller may recycle its own event; recycle() on this
	 * object releases the copy. The screen size fields stay 0.
	 */
	public MouseEvent(MotionEvent event) {
		setAction(event.getAction());
		
		setOriginEvent(MotionEvent.obtain(event));
		
		setX(event.getX());
        setY(event.getY());
	}
	
	/**
	 * Copies fields only and writes nothing into data; the MotionEvent is shared, so recycle() on
	 * either object recycles it for both.
	 */
	public MouseEvent(MouseEvent event) {
	    if (event == null) {
            return;
        }
	    
	    x = event.x;
	    y = event.y;
	    action = event.action;
	    maxScreenH = event.maxScreenH;
	    maxScreenW = event.maxScreenW;
	    originEvent = event.originEvent;
	}
	
	/**
	 * No MotionEvent or screen size is stored here.
	 */
	public MouseEvent(int playerOrder, int action, float x, float y) {
		super(playerOrder);
		this.action = action;
		this.data.putInt("action", action);
		
		this.x = x;
		this.data.putFloat("x", x);
		this.y = y;
		this.data.putFloat("y", y);
	}
	
	
	public int getAction() {
		return action;
	}

	public int getMaxScreenW() {
		return maxScreenW;
	}

	public int getMaxScrrenH() {
		return maxScreenH;
	}
	
	public MotionEvent getOriginEvent() {
		return originEvent;
	}

	@Override
	public String getUnityMessage() {
		// Locale.US keeps a dot as the decimal mark; x 1.5, y 2 and player 0 give "1.500000
		// 2.000000 0".
		return String.format(Locale.US, "%f %f %d", x , y ,playerOrder);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
	
	/**
	 * Clearing the field after recycling makes a second call do nothing.
	 */
	public void recycle() {
	    if (originEvent != null) {
	        originEvent.recycle();
	        originEvent = null;
	    }
	}

	public void setAction(int action) {
		this.action = action;
		this.data.putInt("action", action);
	}

	public void setMaxScreenW(int maxScreenW) {
		this.maxScreenW = maxScreenW;
		this.data.putInt("maxW", maxScreenW);
	}
	public void setMaxScrrenH(int maxScreenH) {
		this.maxScreenH = maxScreenH;
		this.data.putInt("maxH", maxScreenH);
	}
	public void setOriginEvent(MotionEvent originEvent) {
		this.originEvent = originEvent;
		this.data.putParcelable("event", originEvent);
	}

	public void setX(float x) {
		this.x = x;
		this.data.putFloat("x", x);
	}
	public void setY(float y) {
		this.y = y;
		this.data.putFloat("y", y);
	}
}
