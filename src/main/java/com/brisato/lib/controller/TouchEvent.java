/*
 * Holds a multi-touch event as pointer ids, with X and Y positions given as ratios of a maximum
 * screen size. Each value is mirrored into the inherited data Bundle so the Bundle constructor can
 * rebuild it. getMotionEvent returns a stored MotionEvent when setTouchEvent supplied one.
 * Otherwise it builds a synthetic touchscreen event from the ratios, picks one of three
 * MotionEvent.obtain forms by SDK level, and rewrites down and up into pointer actions when the
 * action id is positive.
 */
package com.brisato.lib.controller;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.brisato.lib.SystemInfo;

import java.util.Arrays;

public class TouchEvent extends BaseEvent {

	/**
	 * 按下 0 抬起 1 移动 2 多点手指抬起 6 多点手指按下 5
	 */
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;
	public static final int ACTION_MOVE = 2;
	public static final int ACTION_POINT_DOWN = 5;
	public static final int ACTION_POINT_UP = 6;
	public static final int ACTION_CANCEL = 3;

	private int action;
	/**
	 * Id of the pointer that changed; getMotionEvent looks for it in ids.
	 */
	private int actionId;
	private int pointLen;

	private int[] ids;

	/**
	 * Fraction of maxScreenW; for example, 0.5 on a width of 1920 places the pointer at x 960.
	 */
	private float[] locRatioX;

	private float[] locRatioY;

	private int maxScreenW;

	private int maxScreenH;

	private MotionEvent motionEvent;
	
	/**
	 * Missing ints read as 0; missing arrays and a missing event read as null.
	 */
	public TouchEvent(Bundle b) {
		super(b);
		this.action = b.getInt("action");
		this.actionId = b.getInt("actionId");
		this.pointLen = b.getInt("pointLen");
		this.ids = b.getIntArray("ids");
		this.locRatioX = b.getFloatArray("locX");
		this.locRatioY = b.getFloatArray("locY");
		this.maxScreenH = b.getInt("maxH");
		this.maxScreenW = b.getInt("maxW");
		this.motionEvent = b.getParcelable("event");
	}

	public TouchEvent() {
	}

	public TouchEvent(int playerOrder, int action, int actionId, int[] ids,
			float[] locRatioX, float[] locRatioY, int maxScreenW,
			int maxScreenH) {
		super(playerOrder);
		setAction(action);
		setActionId(actionId);
		setEventTime(SystemClock.uptimeMillis());
		setIds(ids);
		setLocRatioX(locRatioX);
		setLocRatioY(locRatioY);
		setMaxScreenH(maxScreenH);
		setMaxScreenW(maxScreenW);
		// pointLen comes from ids.length, which setIds has already stored once.
		setPointLen(ids.length);
		setPlayerOrder(playerOrder);
	}

	public int getAction() {
		return action;
	}

	public int getActionId() {
		return actionId;
	}

	public int[] getIds() {
		return ids;
	}

	/**
	 * get the touch point location X ratio
	 */
	public float[] getLocRatioX() {
		return locRatioX;
	}

	/**
	 * get the touch point location Y ratio
	 */
	public float[] getLocRatioY() {
		return locRatioY;
	}

	public int getMaxScreenH() {
		return maxScreenH;
	}

	public int getMaxScreenW() {
		return maxScreenW;
	}

	public MotionEvent getMotionEvent() {
		// A stored event is returned as is, not copied; a synthetic event is new on each call.
		if (motionEvent == null) {
			final long now = SystemClock.uptimeMillis();
			// No points means no event. Both ratio arrays must be at least as long as ids, because
			// the loops index them by pointer.
			if(locRatioX.length==0){
				return null;
			}else if(SystemInfo.getSdkVersion() < Build.VERSION_CODES.GINGERBREAD){
				// Before Gingerbread only the first point is used, with fixed pressure and size.
				return MotionEvent.obtain(now, now, action, locRatioX[0]
						* maxScreenW, locRatioY[0] * maxScreenH, 0.6f, 0.3f,
						32768, 0.0f, 0.0f, deviceId,
						0);
			}else {
				PointerCoords pointerCoords[] = new PointerCoords[ids.length];
				// The index of the pointer whose id is actionId; 0 when none matches.
				int actionIndex = 0;
				if(SystemInfo.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					// Before Ice Cream Sandwich, the obtain form that takes a plain id array is
					// used, fed with a copy of ids.
					int[] pointerIds = Arrays.copyOf(ids, ids.length);
					for (int i = 0; i < pointerIds.length; i++) {
						if (pointerIds[i] == actionId) {
							actionIndex = i;
						}
						pointerCoords[i] = new PointerCoords();
						pointerCoords[i].x = locRatioX[i] * maxScreenW;
						pointerCoords[i].y = locRatioY[i] * maxScreenH;
						pointerCoords[i].pressure = 0.68f;
						pointerCoords[i].size = 0.6f;
						pointerCoords[i].setAxisValue(MotionEvent.AXIS_X, locRatioX[i] * maxScreenW);
						pointerCoords[i].setAxisValue(MotionEvent.AXIS_Y, locRatioY[i] * maxScreenH);
					}

					// The rewrite is stored in the action field, not in data. A later call sees
					// the pointer action, which no longer equals ACTION_UP or ACTION_DOWN.
					// Example: up for the pointer at index 1 gives 6 | 1 << 8 = 262.
					if (action == ACTION_UP && actionId > 0) {
						action = MotionEvent.ACTION_POINTER_UP | actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					}
					// Down is rewritten the same way. Example: index 2 gives 5 | 2 << 8 = 517.
					if (action == ACTION_DOWN && actionId > 0) {
						action = MotionEvent.ACTION_POINTER_DOWN | actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					}
					return MotionEvent.obtain(now, now, action, pointerIds.length,
							pointerIds, pointerCoords, 32768, 0, 0,
							deviceId, 0, InputDevice.SOURCE_TOUCHSCREEN,0);
				}else {
					// From Ice Cream Sandwich on, each id goes into a PointerProperties marked as
					// a finger. The action index is the last position whose id equals actionId.
					PointerProperties prop[] = new PointerProperties[ids.length];
					for (int i = 0; i < ids.length; i++) {
						prop[i] = new PointerProperties();
						prop[i].clear();
						prop[i].id = ids[i];
						if (actionId == ids[i]) {
							actionIndex = i;
						}
						prop[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
						pointerCoords[i] = new PointerCoords();
						pointerCoords[i].x = locRatioX[i] * maxScreenW;
						pointerCoords[i].y = locRatioY[i] * maxScreenH;
						pointerCoords[i].pressure = 0.68f;
						pointerCoords[i].size = 0.6f;
						pointerCoords[i].setAxisValue(MotionEvent.AXIS_X, locRatioX[i] * maxScreenW);
						pointerCoords[i].setAxisValue(MotionEvent.AXIS_Y, locRatioY[i] * maxScreenH);
					}

					if (action == ACTION_UP && actionId > 0) {
						action = MotionEvent.ACTION_POINTER_UP | actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					}
					if (action == ACTION_DOWN && actionId > 0) {
						action = MotionEvent.ACTION_POINTER_DOWN | actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					}
					
					return MotionEvent.obtain(now, now, action, prop.length,
							prop, pointerCoords, 32768, 0, 0.0f,
							0.0f, deviceId, 0, InputDevice.SOURCE_TOUCHSCREEN,0);
				}
			}
		} else {
			return motionEvent;
		}
	}

	public int getPointLen() {
		return pointLen;
	}

	@Override
	public String getUnityMessage() {
		// Touches have no text form, so an empty string is returned.
		return "";
	}

	public void setAction(int action) {
		this.action = action;
		this.data.putInt("action", action);
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
		this.data.putInt("actionId", actionId);
	}

	public void setIds(int[] ids) {
		if(ids == null){
			return ;
		}
		// A copy is kept, so later changes to the caller's array do not reach this event; null
		// leaves the current ids and point count untouched.
		this.ids = Arrays.copyOf(ids, ids.length);
		this.data.putIntArray("ids", this.ids);
		this.data.putInt("pointLen", this.ids.length);
	}

	/**
	 * set the touch point location X ratio
	 */
	public void setLocRatioX(float[] locRatioX) {
		// Copied like ids.
		this.locRatioX = Arrays.copyOf(locRatioX, locRatioX.length);
		this.data.putFloatArray("locX", this.locRatioX);
	}

	/**
	 * set the touch point location Y ratio
	 */
	public void setLocRatioY(float[] locRatioY) {
		this.locRatioY = Arrays.copyOf(locRatioY, locRatioY.length);
		this.data.putFloatArray("locY", this.locRatioY);
	}

	public void setMaxScreenH(int maxScreenH) {
		this.maxScreenH = maxScreenH;
		this.data.putInt("maxH", maxScreenH);
	}

	public void setMaxScreenW(int maxScreenW) {
		this.maxScreenW = maxScreenW;
		this.data.putInt("maxW", maxScreenW);
	}

	public void setPointLen(int pointLen) {
		this.pointLen = pointLen;
		this.data.putInt("pointLen", this.pointLen);
	}

	public void setTouchEvent(MotionEvent motionEvent) {
		if(motionEvent==null){
			return ;
		}
		// obtain() stores a copy, which getMotionEvent then returns in place of a synthetic event;
		// null is ignored.
		this.motionEvent = MotionEvent.obtain(motionEvent);
		this.data.putParcelable("event", this.motionEvent);
	}

	@Override
	public String toString() {
		// The MotionEvent is left out of the text.
		return "TouchEvent [action=" + action + ", actionId=" + actionId
				+ ", pointLen=" + pointLen + ", ids="
				+ Arrays.toString(ids) + ", locRatioX="
				+ Arrays.toString(locRatioX) + ", locRatioY="
				+ Arrays.toString(locRatioY) + ", maxScreenW=" + maxScreenW
				+ ", maxScreenH=" + maxScreenH + "]";
	}
}
