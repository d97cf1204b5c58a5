package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A cursor image over the activity's content, moved by the left stick while it is shown.
 */
public class CursorService {
    // At full stick the cursor moves STEP pixels every TICK milliseconds.
    static final int TICK = 20;
    static final float STEP = 12f;

    private final ControllerServiceImpl mService;
    private ImageView mCursor;
    private int mResId = 0;
    private float mX, mY, mSpeedX, mSpeedY;
    private final Runnable mMove = new Runnable() {
        @Override
        public void run() {
            DisplayMetrics dm = mService.getContext().getResources().getDisplayMetrics();
            mX = Math.max(0, Math.min(dm.widthPixels, mX + mSpeedX * STEP));
            mY = Math.max(0, Math.min(dm.heightPixels, mY + mSpeedY * STEP));
            place();
            mService.getHandler().postDelayed(this, TICK);
        }
    };

    CursorService(ControllerServiceImpl service) {
        mService = service;
    }

    public void setCursorResource(int resId) {
        mResId = resId;
        if (mCursor != null) mCursor.setImageResource(resId);
    }

    public void createCursor(int resId) {
        setCursorResource(resId);
        createCursor();
    }

    /**
     * Shows the cursor in the middle of the screen, with the image set before or else the
     * drawable "arrow". Nothing is shown without an image or outside an activity.
     */
    public void createCursor() {
        Context context = mService.getContext();
        if (mCursor != null || !(context instanceof Activity)) return;
        int resId = mResId > 0 ? mResId : context.getResources().getIdentifier("arrow", "drawable", context.getPackageName());
        if (resId <= 0) return;
        mCursor = new ImageView(context);
        mCursor.setImageResource(resId);
        ((Activity) context).addContentView(mCursor, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mX = dm.widthPixels / 2f;
        mY = dm.heightPixels / 2f;
        place();
    }

    public boolean isCursorShow() {
        return mCursor != null;
    }

    public void hideCursor() {
        if (mCursor == null) return;
        mService.getHandler().removeCallbacks(mMove);
        ((ViewGroup) mCursor.getParent()).removeView(mCursor);
        mCursor = null;
    }

    private void place() {
        mCursor.setX(mX);
        mCursor.setY(mY);
    }

    void onStick(float x, float y) {
        mSpeedX = x;
        mSpeedY = y;
        mService.getHandler().removeCallbacks(mMove);
        if (mCursor != null && (x != 0 || y != 0)) mService.getHandler().post(mMove);
    }
}
