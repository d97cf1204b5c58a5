/*
 * Holds the content identifiers, domain and first key that an app passes in, plus the app's own
 * version code, read from the package manager at construction. InfoManager reads these values back
 * through the getters.
 */
package net.ixvatro.sqmk.android.lib.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.ixvatro.sqmk.android.lib.utils.ResDecoder;

public class ContentsInfo {
    private Context mContext;

    private String mDomain;

    private String mGroupId;

    private String mId;

    private String mBinId;

    private String mFirstSecretKey;

    private int mVersion;

    public ContentsInfo(Context context, String domain, String groupId, String id, String binId, String firstKey) {
        mContext = context;
        mDomain = domain;
        mGroupId = groupId;
        mId = id;
        mBinId = binId;
        // The stored key is the result of ResDecoder.www on firstKey, with every hyphen then
        // removed.
        mFirstSecretKey = ResDecoder.www(firstKey);
        mFirstSecretKey = mFirstSecretKey.replace("-", "");

        ApplicationInfo apinfo = mContext.getApplicationInfo();
        try {
            PackageInfo pkginfo = mContext.getPackageManager().getPackageInfo(apinfo.packageName, PackageManager.GET_INSTRUMENTATION);
            // If the package lookup fails, the exception is ignored and mVersion keeps its default
            // of 0.
            mVersion = pkginfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    public String getBinId() {
        return mBinId;
    }

    public Context getContext() {
        return mContext;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getFirstSecretKey() {
        return mFirstSecretKey;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getId() {
        return mId;
    }

    public int getVersion() {
        return mVersion;
    }
}
