// Stand-in for the Google Play licensing library (not served by any registry): the callback
// through which LicenseChecker reports its answer.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
