/*
 * Process-wide singleton that gathers device and app identifiers for network requests. The first
 * call to getInfoManager(ContentsInfo) builds it. That call sets the URL domain and user agent,
 * and clears cookies when the stored library version differs. It also hashes the Android ID and
 * loads or creates a UUID kept in the default shared preferences. The values from getXA, getXU and
 * getXC are derived from these. The no-argument getInfoManager returns null until that first call.
 */
package net.ixvatro.sqmk.android.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

public class InfoManager {
    public static final String OS_TYPE = "1";

    private static final String XA = "xa";

    private static final String XU = "xu";

    private static final String XC = "xc";

    /**
     * Seven placeholders, filled in order by getUserAgent: site id, group id, id, model, OS
     * release, library version, locale.
     */
    private static final String UA = "SQSM-APP fv01 (%s/%s/%s; %s; %s; %s; %s)";

    private static final String SITE_ID = "sqmk";

    public static final String TAG_LIB_UUID = "__ixvatro_lib_uuid";

    public static final String TAG_LIB_VERSION = "__ixvatro_lib_version";

    private static InfoManager sInstance;

    private String mAndroidId;

    private String mAndroidIdHash;

    private String mXA;

    private String mXU;

    private String mUUId;

    private String mXC;

    private String mPackageName;

    private Context mContext;

    private ContentsInfo mContentsInfo;

    private boolean mIsDebug;

    private boolean mIsDev;

    private boolean mInitialized = false;

    private InfoManager(ContentsInfo contentsInfo) {
        LogAdapter.init(IXVATROApplication.LIB_PACK_NAME, false);
        mInitialized = false;
        // This must run before anything reads mContentsInfo, because it also builds the user agent
        // from the group id and id.
        setContentsInfo(contentsInfo);

        mContext = contentsInfo.getContext();

        IXVATROUrls.setDomain(contentsInfo.getDomain());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String storedVersion = (pref != null) ? pref.getString(TAG_LIB_VERSION, null) : null;
        // Cookies are cleared on first run and whenever the stored library version is not
        // ApiBase.VERSION. After that the current version is stored.
        boolean sameVersion = (storedVersion != null) && ApiBase.VERSION.equals(storedVersion);
        if (!sameVersion)
            NetUtils.clearCookie(mContext);
        pref.edit().putString(TAG_LIB_VERSION, ApiBase.VERSION).commit();

        // パッケージ
        ApplicationInfo info = mContext.getApplicationInfo();
        mPackageName = info.packageName;

        // AndroidId
        try {
            mAndroidId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e1) {
            mAndroidId = null;
        }

        // AndroidId
        mAndroidIdHash = getHashedString(mAndroidId);
        // A null hash is replaced by an empty string before the prefix is added.
        mXA = mAndroidIdHash;
        if (mXA == null)
            mXA = "";

        // UUID
        mXU = pref.getString(TAG_LIB_UUID, null);
        if (mXU == null) {
            mXU = UUID.randomUUID().toString();
            if (pref != null)
                pref.edit().putString(TAG_LIB_UUID, mXU).commit();
        }
        mUUId = mXU;

        // Example: with stored UUID u and hash h, mXA becomes "xa"+h, mXU becomes "xu"+u and mXC
        // becomes "xc"+u, while mUUId keeps the bare u.
        mXA = XA + mXA;
        mXU = XU + mXU;
        mXC = XC + mUUId;

        mIsDebug = false;
        mIsDev = false;

        // Set last, so isInitialized is true only after every identifier above has been assigned.
        mInitialized = true;

    }

    private String getHashedString(String raw) {
        String ret = "";
        try {
            // appendParams combines the raw value with IXVATROUrls.IMEI_SUFFIX, and the result is
            // MD5-hashed. Any exception is logged, and the result falls back to an empty string.
            ret = Misc.getMD5(IXVATROUrls.appendParams(raw, IXVATROUrls.IMEI_SUFFIX));
        } catch (Exception e) {
            IXVATROApplication.printStackTrace(this, e);
        }
        return ret;
    }

    public static InfoManager getInfoManager() {
        return sInstance;
    }

    public static InfoManager getInfoManager(ContentsInfo contentsInfo) {

        // Only the first ContentsInfo counts: once an instance exists, later arguments are
        // ignored, and setContentsInfo is the way to replace it.
        if (sInstance == null) {
            sInstance = new InfoManager(contentsInfo);
        }
        return sInstance;
    }

    public String getAndroidId() {
        return mAndroidId;
    }

    public String getAndroidIdHash() {
        return mAndroidIdHash;
    }

    public String getBinId() {
        return mContentsInfo.getBinId();
    }

    public Context getContext() {
        return mContext;
    }

    public String getFirstKey() {
        return mContentsInfo.getFirstSecretKey();
    }

    public String getGroupId() {
        return mContentsInfo.getGroupId();
    }

    public String getId() {
        return mContentsInfo.getId();
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getUUId() {
        return mUUId;
    }

    public String getUserAgent() {
        // Example: group id g, id c, model M, release R and locale en_US give "SQSM-APP fv01
        // (sqmk/g/c; M; R; " + ApiBase.VERSION + "; en_US)".
        return String.format(UA, SITE_ID, mContentsInfo.getGroupId(), mContentsInfo.getId(),
                getModel(), getOSVersion(), ApiBase.VERSION, Locale.getDefault()
                        .toString());
    }

    public int getVersion() {
        return mContentsInfo.getVersion();
    }

    public String getVersionStr() {
        return String.valueOf(mContentsInfo.getVersion());
    }

    public String getXA() {
        return mXA;
    }

    public String getXC() {
        return mXC;
    }

    public String getXU() {
        return mXU;
    }

    public boolean isDebug() {
        return mIsDebug;
    }

    public boolean isDev() {
        return mIsDev;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setContentsInfo(ContentsInfo contentsInfo) {
        mContentsInfo = contentsInfo;

        // The user agent is pushed to NetUtils each time the contents change, so requests pick up
        // the new group id and id.
        NetUtils.setUserAgent(getUserAgent());
    }

    public void setXC(String xc) {
        // Replaces the value built from the UUID; getUUId and getXU are unaffected.
        mXC = xc;
    }

}
