package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.brisato.lib.LocaleUtil;
import com.brisato.lib.utils.SdkConfig;

/**
 * The exit prompt: the back key of SdkConfig (back_btn) opens VRTipActivity, and pressing it
 * there again finishes the activity.
 */
public class ExitManager {
    public static final int REQUEST_EXIT = 100;
    public static final int RESULT_EXIT = 101;

    private final Activity mActivity;
    private final SdkConfig mConfig;
    // a prompt is open and its result not yet back
    private boolean mRequested = false;

    ExitManager(Activity activity, SdkConfig config) {
        mActivity = activity;
        mConfig = config;
    }

    /**
     * @return true for both actions of the back key; the prompt opens on its down
     */
    public boolean handleKey(int keyCode, int action) {
        if (keyCode != mConfig.backBtnKey) return false;
        if (action == KeyEvent.ACTION_DOWN && !mRequested) {
            mRequested = true;
            Intent intent = new Intent(mActivity, VRTipActivity.class);
            intent.putExtra("textStr", LanguageHelper.getLanguage(mActivity) == LocaleUtil.SIMPLIFIED_CHINESE ? "再按一次确认退出" : "Press again to exit");
            intent.putExtra("delay", 3000L);
            intent.putExtra("closeKey", keyCode);
            mActivity.startActivityForResult(intent, REQUEST_EXIT);
        }
        return true;
    }

    /**
     * @return true for the prompt's result; RESULT_EXIT finishes the activity
     */
    public boolean handleActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_EXIT) return false;
        mRequested = false;
        if (resultCode == RESULT_EXIT) mActivity.finish();
        return true;
    }
}
