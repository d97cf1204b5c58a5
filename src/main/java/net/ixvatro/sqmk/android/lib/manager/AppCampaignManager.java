/*
 * Starts three kinds of campaign request and relays each result to a listener supplied by the
 * caller: applying a passcode, fetching distribution codes, and listing campaigns. Each start
 * method stores the listener, builds the request with this manager as its callback, wraps it in an
 * ApiHandle and calls it. When a request reports back, the matching onReceived overload wraps it
 * in a new handle tagged with its class. It then forwards that handle with an event type and the
 * request's last exception. The listener reads results through the typed getters, which return the
 * request only when the handle's class matches.
 */
package net.ixvatro.sqmk.android.lib.manager;

import java.util.ArrayList;
import java.util.List;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.AppCampDistCd;
import net.ixvatro.sqmk.android.lib.api.AppCampInfo;
import net.ixvatro.sqmk.android.lib.api.AppCampaign;

public class AppCampaignManager extends ApiBaseManager implements AppCampDistCd.OnAppCampDistCdEvent, AppCampInfo.OnAppCampInfoEvent, AppCampaign.OnAppCampaignEvent {
    /**キャンペーン一覧種別 */
    public static final int CAMPAIGN_LIST_TYPE_CURRENT = 0;
    public static final int CAMPAIGN_LIST_TYPE_FUTURE = 1;
    public static final int CAMPAIGN_LIST_TYPE_OVER = 2;
    public static final int CAMPAIGN_LIST_TYPE_ALL = 3;

    /** キャンペーン種別 */
    public static final int CAMPAIGN_TYPE_CHECK_PASSCODE = 0;
    public static final int CAMPAIGN_TYPE_DISTRIBUTE_PASSCODE = 1;
    public static final int CAMPAIGN_TYPE_PURCHASE_RIGHT = 2;
    public static final int CAMPAIGN_TYPE_HAVE_RIGHT = 3;

    /** キャンペーン付与種別 */
    public static final int RESTYPE_CHECK_ONLY = 0;
    public static final int RESTYPE_GRANTED_RIGHT = 1;
    public static final int RESTYPE_GRANTED_POINT = 2;
    public static final int RESTYPE_GRANTED_RIGHT_AND_POINT = 3;
    public static final int RESTYPE_DISTRIBUTE_PASSCODE = 4;
    public static final int RESTYPE_RETURN_RESOURCE_GROUP = 5;

    /** キャンペーン適用結果 */
    public static final int STATUS_OK = 1;
    public static final int STATUS_CONFLICTING_PASSCODE = 2;
    public static final int STATUS_USED_PASSCODE = 3;
    public static final int STATUS_CAMPAIGN_IS_OVER = 4;
    public static final int STATUS_CAMPAIGN_NOT_EXISTS = 5;
    public static final int STATUS_CAMPAIGN_EXISTS = 6;
    public static final int STATUS_NG = 9;
    public static final int STATUS_NOT_HAVE_MEMBER_AUTHORITY = 10;
    public static final int STATUS_STOPPING_ACCOUNT = 11;
    public static final int STATUS_ALREADY_APPLIED = 20;
    public static final int STATUS_NOT_HAVE_AUTHORITY = 21;
    public static final int STATUS_OVER_MAX_COUNT = 22;

    /** 非同期イベント種別 */
    public static final int EVENT_TYPE_UNKNOWN = 0;
    /**
     * The event type passed to the listener tells which request a callback or failure belongs to.
     */
    public static final int EVENT_TYPE_APPCAMPAIGN = 1;
    public static final int EVENT_TYPE_APPCAMPDISTCD = 2;
    public static final int EVENT_TYPE_APPCAMPINFO = 3;

    /**イベントリスナ */
    private OnAppCampaignManagerEventListener mListener;

    //-------------------------------------------------------
    // 非同期イベント取得時（AppCampDistCd.OnAppCampDistCdEvent impliment）
    //-------------------------------------------------------
    public void onReceived(AppCampDistCd appCampDistCd) {
        // A new handle is built for each callback and tagged with AppCampDistCd.class. Of the
        // typed getters, only getAppCampDistCd and getAppCampDistCdData return the request from
        // it.
        ApiHandle handle = new ApiHandle(appCampDistCd, AppCampDistCd.class);
        callListener(EVENT_TYPE_APPCAMPDISTCD, handle, appCampDistCd.getLastException());

    }

    //-------------------------------------------------------
    // 非同期イベント取得時（AppCampInfo.OnAppCampInfoEvent impliment）
    //-------------------------------------------------------
    public void onReceived(AppCampInfo appCampInfo) {
        ApiHandle handle = new ApiHandle(appCampInfo, AppCampInfo.class);
        callListener(EVENT_TYPE_APPCAMPINFO, handle, appCampInfo.getLastException());
    }

    //-------------------------------------------------------
    // 非同期イベント取得時（AppCampaign.OnAppCampaignEvent impliment）
    //-------------------------------------------------------
    public void onReceived(AppCampaign appCampaign) {
        ApiHandle handle = new ApiHandle(appCampaign, AppCampaign.class);
        callListener(EVENT_TYPE_APPCAMPAIGN, handle, appCampaign.getLastException());
    }

    //-------------------------------------------------------
    // イベントリスナー呼び出し
    //-------------------------------------------------------
    private void callListener(int eventType, ApiHandle aHandle, Exception exception) {

        // With no listener set, results and failures are dropped without notice.
        if (mListener != null) {
            mListener.onReceived(this, eventType, aHandle, exception);
        }

    }

    //-------------------------------------------------------
    // キャンペーンデータを取得
    //-------------------------------------------------------
    public List getAppCampaignData(ApiHandle aHandle) {
        AppCampaign aAppCampaign = getAppCampaign(aHandle);
        // A handle tagged with another class gives a new empty list rather than null, so callers
        // can iterate without a check.
        return (aAppCampaign != null) ? aAppCampaign.getData() : new ArrayList();
    }

    //-------------------------------------------------------
    // キャンペーンデータを取得
    //-------------------------------------------------------
    public AppCampaign getAppCampaign(ApiHandle aHandle) {
        // Yields null unless the handle's recorded class is AppCampaign.class.
        return (AppCampaign) aHandle.getApiBase(AppCampaign.class);
    }

    //-------------------------------------------------------
    // 配布コードデータを取得
    //-------------------------------------------------------
    public List getAppCampDistCdData(ApiHandle aHandle) {
        AppCampDistCd aAppCampDistCd = getAppCampDistCd(aHandle);
        return (aAppCampDistCd != null) ? aAppCampDistCd.getData() : new ArrayList();
    }

    //-------------------------------------------------------
    // 配布コードデータを取得
    //-------------------------------------------------------
    public AppCampDistCd getAppCampDistCd(ApiHandle aHandle) {
        return (AppCampDistCd) aHandle.getApiBase(AppCampDistCd.class);
    }

    //-------------------------------------------------------
    // キャンペーン一覧のデータを取得
    //-------------------------------------------------------
    public List getAppCampInfoData(ApiHandle aHandle) {
        AppCampInfo aAppCampInfo = getAppCampInfo(aHandle);
        return (aAppCampInfo != null) ? aAppCampInfo.getData() : new ArrayList();
    }

    public AppCampInfo getAppCampInfo(ApiHandle aHandle) {
        return (AppCampInfo) aHandle.getApiBase(AppCampInfo.class);
    }

    //-------------------------------------------------------
    // 受け取ったパスコードを申請
    //-------------------------------------------------------
    public void apply(String campaignId, String passcode, OnAppCampaignManagerEventListener listener) {
        // The listener is a single field shared by all requests. Each start call replaces it, so
        // later callbacks from earlier requests still pending go to the newest listener.
        mListener = listener;
        try {
            // The manager itself is passed as the event callback, so the result comes back through
            // onReceived(AppCampaign).
            AppCampaign appCampaign = new AppCampaign(campaignId, passcode, false, this);
            ApiHandle aHandle = new ApiHandle(appCampaign, AppCampaign.class);
            // The result arrives through onReceived rather than as a return value. Anything thrown
            // by call() reaches the catch as an ApiException.
            aHandle.call();
        } catch (ApiException e) {
            // A failure to start is reported through the same listener path, with a null handle.
            // The base-class readers accept that null handle and return their fallbacks.
            IXVATROApplication.printStackTrace(this, e);
            callListener(EVENT_TYPE_APPCAMPAIGN, null, e);
        }
    }

    //-------------------------------------------------------
    // キャンペーンコードを取得
    //-------------------------------------------------------
    public void getCampDistCode(String campaignId, OnAppCampaignManagerEventListener listener) {
        mListener = listener;
        try {
            AppCampDistCd appCampDistCd = new AppCampDistCd(campaignId, false, this);
            ApiHandle aHandle = new ApiHandle(appCampDistCd, AppCampaign.class);
            aHandle.call();
        } catch (ApiException e) {
            IXVATROApplication.printStackTrace(this, e);
            callListener(EVENT_TYPE_APPCAMPDISTCD, null, e);
        }
    }

    //-------------------------------------------------------
    // キャンペーンの一覧を取得
    //-------------------------------------------------------
    public void getCampaignInfo(int listType, OnAppCampaignManagerEventListener listener) {
        mListener = listener;
        try {
            AppCampInfo info = new AppCampInfo(listType, false, this);
            ApiHandle aHandle = new ApiHandle(info, AppCampInfo.class);
            aHandle.call();
        } catch (ApiException e) {
            IXVATROApplication.printStackTrace(this, e);
            callListener(EVENT_TYPE_APPCAMPINFO, null, e);
        }
    }

    /**
     * On a callback, exception is the request's last exception. When a start fails, it is the
     * ApiException and aHandle is null.
     */
    public interface OnAppCampaignManagerEventListener {
        void onReceived(AppCampaignManager aManager, int eventType, ApiHandle aHandle, Exception exception);
    }
}
