/*
 * Fetches the resources of one resource group. It stores the server's message, URL, version, key
 * and error code, plus one ResItem per list entry. A parsed reply and a body-less failure each end
 * in one listener call: the exception is null after a reply and the last recorded exception after
 * a failure, and the error fields tell them apart.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リソースリスト取得
 */
public class ResList extends ApiBase {

	private OnResListEventListener mListener;
	private String mResourceGroupId;
	private int mErrCode;
	private String mUrl;
	private String mVersion;
	private String mResKey;
	private String mRMes;
	private List mItems;

	/**
	 * The -1 code is set only by callListenerOnError, because a -1 read from a reply is turned
	 * into ERROR_SUCCESS.
	 */
	static public int ERROR_SUCCESS = 0;
	static public int ERROR_INVALID_RESPONCE = -1;
	static public int ERROR_INVALID_PARAM = 2503;
	static public int ERROR_DB_SELECT = 2504;
	static public int ERROR_USER_STATUS = 2505;
	static public int ERROR_MBR_STATUS = 2506;
	static public int ERROR_NO_CONTENT_RIGHT = 2507;
	static public int ERROR_STOPPED_CONTENT_RIGHT = 2508;
	static public int ERROR_VERSION_UP_NEEDED = 2509;
	static public int ERROR_SYSTEM = 9000;

	/**
	 * コンストラクタ
	 * @param resourceGroupId リソースグループID
	 * @param listener リスナー 完了時呼ばれる また失敗時も呼ばれる
	 * @param autoStart trueにするとコンストラクタ内でcall()を呼ぶ
	 */
	public ResList(String resourceGroupId, OnResListEventListener listener, boolean autoStart) {
		super();
		mResourceGroupId = resourceGroupId;
		mListener = listener;
		mItems = new ArrayList();
		if(autoStart) {
			call();
		}
	}

	private void callListener(Exception ex) {
		if(mListener != null) {
			mListener.onReceived(this, ex);
		}
	}

	private void callListenerOnError() {
		// The failure state replaces any earlier reply. The message says communication failed, the
		// code becomes -1, and the URL, version and key become null.
		mRMes = "通信に失敗しました";
		mErrCode = ERROR_INVALID_RESPONCE;
		mUrl = null;
		mVersion = null;
		mResKey = null;
		callListener(getLastException());
	}

	@Override
	protected void callApi() {
		// The list is emptied before sending, so items from an earlier call are gone while the
		// request is pending.
		mItems.clear();
		HashMap map = getDefaultParam(true);
		map.put(IXVATROTags.HTTP_PARAM_RGRP,	mResourceGroupId);
		map.put(IXVATROTags.HTTP_PARAM_DIST,	IXVATROTags.HTTP_VALUE_DIST_GOOGLE_PLAY);
		// Unlike the campaign requests, this one uses IXVATRO_SHEME_S and getDefaultParam(true).
		String uri = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME_S, getPaths(IXVATROUrls.RES_LIST_PATH), map);
		getHttp(uri, null, null);
	}

	public int getErrCode() {
		return mErrCode;
	}

	public List getItems() {
		return mItems;
	}

	public String getRMes() {
		return mRMes;
	}

	public String getResKey() {
		return mResKey;
	}

	public String getResourceGroupId() {
		return mResourceGroupId;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getVersion() {
		return mVersion;
	}

	@Override
	protected boolean responceApi(JSONObject response) {
		boolean ret = false;
		mItems.clear();
		if(response != null) {
			mRMes = getValue(response, IXVATROTags.JSON_TAG_RMES);
			mUrl = getValue(response, IXVATROTags.JSON_TAG_URL);
			mVersion = getValue(response, IXVATROTags.JSON_TAG_VERSION);
			mResKey = getValue(response, IXVATROTags.JSON_TAG_RESKEY);
			mErrCode = getIntValue(response, IXVATROTags.JSON_TAG_ERRCODE);
			// A -1 from the reply is folded into success, which keeps -1 for the local failure
			// path.
			if(mErrCode == -1) {
				mErrCode = ERROR_SUCCESS;
			}

			try {
				JSONArray json = response.getJSONArray(IXVATROTags.JSON_TAG_RESLIST);
				if(json != null) {
					for(int i = 0; i < json.length(); i++) {
						try {
							// Any exception while building one item skips only that item.
							mItems.add(new ResItem(this, json.getJSONObject(i)));
						} catch (Exception ex) {
							//エラー無視
						}
					}
				}
			} catch (JSONException ex) {
				//仕方ないから見捨てる
			}

			//失敗でも成功でも呼ぶ
			callListener(null);
			// Any non-null response counts as handled. A server error code therefore reaches the
			// listener with a null exception and has to be read from getErrCode.
			ret = true;
		}
		return ret;
	}

	@Override
	protected void responceFail(JSONObject response) {
		mItems.clear();
		//失敗!!
		if(response == null) {
			// Only a failure with no body notifies the listener, through the error state set
			// above.
			callListenerOnError();
		}
	}

	/**
	 * ResList用リスナーインタフェース
	 */
	public interface OnResListEventListener {
		/**
		 * 完了時に呼ばれる また失敗でも呼ばれる  
		 * @param obj ResList
		 * @param ex Exception
		 */
		void onReceived(ResList obj, Exception ex);
	}

}
