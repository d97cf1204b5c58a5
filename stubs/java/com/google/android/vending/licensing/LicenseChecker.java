// Stand-in for the Google Play licensing library and its licence server (neither can be had
// here). It always refuses: every check answers dontAllow(Policy.NOT_LICENSED), on the main
// thread, after checkAccess has returned. No key, setting or start changes that.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public void onDestroy()
    {
        mHandler.removeCallbacksAndMessages(null);
    }
}
