/*
 * Asks the server for the distribution codes of one campaign and turns the reply into
 * AppCampDistCdData entries. The constructor stores the campaign id and listener and can start the
 * request at once. callApi posts the parameters, and responceApi or responceFail refill or empty
 * mData before telling the listener, which then reads getData.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配布コード取得
 */
public class AppCampDistCd extends ApiBase {
	private String mCampaignId;
	private OnAppCampDistCdEvent mListener;

	/**
	 * getData hands out this list itself, and it is cleared at the start of every response or
	 * failure, so it only ever holds the latest reply.
	 */
	private List mData = new ArrayList();

	/**
	 * コンストラクタ
	 * @param campaignId キャンペーンID
	 * @param autoStart trueにするとコンストラクタ内でcall()を呼ぶ
	 * @param listener 終了時に呼ばれるリスナー
	 */
	public AppCampDistCd(String campaignId, boolean autoStart, OnAppCampDistCdEvent listener) {
		super();
		mCampaignId = campaignId;
		mListener = listener;
		// The fields are assigned before call(), so anything call() starts already sees the
		// campaign id and listener.
		if(autoStart) {
			call();
		}
	}

	@Override
	protected void callApi() {
		HashMap map = new HashMap();
		map.put(IXVATROTags.HTTP_PARAM_CAMPAIGN_ID,	mCampaignId);
		map.put(IXVATROTags.HTTP_PARAM_BIN_ID,		getInfoManager().getBinId());
		map.put(IXVATROTags.HTTP_PARAM_APP_VER,		getInfoManager().getVersionStr());
		map.put(IXVATROTags.HTTP_PARAM_OS_TYPE,		InfoManager.OS_TYPE);
		map.put(IXVATROTags.HTTP_PARAM_XC,			getInfoManager().getXC());
		
		// The query argument is null, so every parameter travels in the map given to postHttpOth
		// instead of in the URI.
		String uri = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, getPaths(IXVATROUrls.APP_CAMPDISTCD_PATH), null);
		postHttpOth(uri, null, map);
	}

	public String getCampaignId() {
		return mCampaignId;
	}

	/**
	 * 取得結果データが代入されたリスト
	 * @return リスト オブジェクトは AppCampDistCdData
	 */
	public List getData() {
		return mData;
	}

	@Override
	protected boolean responceApi(JSONObject response) {
		boolean ret = false;
		mData.clear();
		if(response != null) {
			try {
				JSONArray camplist = response.getJSONArray(IXVATROTags.JSON_TAG_CAMP_LIST);
				// Elements are read in array order. An element that is not a JSON object is
				// skipped alone, so three elements with a string in the middle give two entries.
				for(int i = 0; i < camplist.length(); i++) {
					try {
						AppCampDistCdData info = new AppCampDistCdData();
						JSONObject json = camplist.getJSONObject(i);
						info.campaignId = getValue(json, IXVATROTags.JSON_TAG_CAMPAIGNID);
						info.distCampaignId = getValue(json, IXVATROTags.JSON_TAG_DIST_CAMPAIGN_ID);
						info.status = getIntValue(json, IXVATROTags.JSON_TAG_STATUS);
						info.returnCode = getValue(json, IXVATROTags.JSON_TAG_RETURN_CODE);

						mData.add(info);
					} catch (JSONException ex) {
						//ひとつ失敗しても続行
					}
				}
			} catch (JSONException ex) {
				//仕方ないから見捨てる
			}

			//失敗でも成功でも呼ぶ
			if(mListener != null) {
				mListener.onReceived(this);
			}
			// A non-null response counts as handled even when the list could not be read, and the
			// listener then sees an empty list.
			ret = true;
		}
		return ret;
	}

	@Override
	protected void responceFail(JSONObject response) {
		mData.clear();

		//失敗!!
		if(mListener != null) {
			// The listener hears of a failure only when no body came back; a failure that carries
			// a body just clears the data.
			if(response == null) {
				mListener.onReceived(this);
			}
		}
	}

	public class AppCampDistCdData {
		/**
		 * キャンペーンID
		 */
		public String campaignId;
		/**
		 * 配布コード
		 */
		public String distCampaignId;
		/**
		 * ステータス
		 */
		public int status;
		public String returnCode;
	}

	public interface OnAppCampDistCdEvent {
		void onReceived(AppCampDistCd obj);
	}
}
