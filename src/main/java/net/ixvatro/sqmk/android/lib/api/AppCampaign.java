/*
 * Submits a campaign id and passcode together with app identification values, and turns the reply
 * into AppCampaignData entries describing status, reward type, group, code and up to three
 * messages. The constructor keeps the id, passcode and listener, and callApi posts them.
 * responceApi or responceFail then refill or empty the shared mData before notifying the listener.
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
 * シリアルコード使用
 */
public class AppCampaign extends ApiBase {
	private String mCampaignId;
	private String mPasscode;
	private OnAppCampaignEvent mListener;

	/**
	 * getData returns this list itself. It is emptied on every response or failure, so entries
	 * from an earlier reply do not survive.
	 */
	private List mData = new ArrayList();

	/**
	 * コンストラクタ
	 * @param campaignId キャンペーンID
	 * @param passcode キャンペーンパスコード
	 * @param autoStart trueにするとコンストラクタ内でcall()を呼ぶ
	 * @param listener 終了時に呼ばれるリスナー
	 */
	public AppCampaign(String campaignId, String passcode, boolean autoStart, OnAppCampaignEvent listener) {
		super();
		mCampaignId = campaignId;
		mPasscode = passcode;
		mListener = listener;
		// The id, passcode and listener are set before call(), so the request it starts has them
		// all.
		if(autoStart) {
			call();
		}
	}

	@Override
	protected void callApi() {
		// The map is built from scratch rather than from getDefaultParam, so exactly these five
		// keys are sent.
		HashMap map = new HashMap();
		
		map.put(IXVATROTags.HTTP_PARAM_CAMPAIGN_ID,	mCampaignId);
		map.put(IXVATROTags.HTTP_PARAM_PASSCODE,		mPasscode);
		map.put(IXVATROTags.HTTP_PARAM_BIN_ID,		getInfoManager().getBinId());
		map.put(IXVATROTags.HTTP_PARAM_APP_VER,		getInfoManager().getVersionStr());
		map.put(IXVATROTags.HTTP_PARAM_XC,			getInfoManager().getXC());

		// The null query means the parameters are posted in the map instead of placed in the URI.
		String uri = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, getPaths(IXVATROUrls.APP_CAMPAIGN_PATH), null);
		postHttpOth(uri, null, map);
	}
	
	/**
	 * キャンペーンID
	 * @return キャンペーンID
	 */
	public String getCampaignId() {
		return mCampaignId;
	}
	
	/**
	 * 取得結果データが代入されたリスト
	 * @return リスト オブジェクトは AppCampaignData
	 */
	public List getData() {
		return mData;
	}
	
	/**
	 * パスコード
	 * @return パスコード
	 */
	public String getPasscode() {
		return mPasscode;
	}

	@Override
	protected boolean responceApi(JSONObject response) {
		boolean ret = false;
		mData.clear();
		if(response != null) {
			try {
				JSONArray camplist = response.getJSONArray(IXVATROTags.JSON_TAG_CAMP_LIST);
				// Each element is parsed on its own, so a list of four with one non-object element
				// yields three entries, in their original order.
				for(int i = 0; i < camplist.length(); i++) {
					try {
						AppCampaignData info = new AppCampaignData();
						JSONObject json = camplist.getJSONObject(i);
						info.campaignId = getValue(json, IXVATROTags.JSON_TAG_CAMPAIGNID);
						info.passcode = getValue(json, IXVATROTags.JSON_TAG_PASSCODE);
						info.status = getIntValue(json, IXVATROTags.JSON_TAG_STATUS);
						info.restype = getIntValue(json, IXVATROTags.JSON_TAG_RES_TYPE);
						info.returnGrp = getValue(json, IXVATROTags.JSON_TAG_RETURN_GRP);
						info.returnCode = getValue(json, IXVATROTags.JSON_TAG_RETURN_CODE);
						info.returnInfo1 = getValue(json, IXVATROTags.JSON_TAG_RETURN_INFO1);
						info.returnInfo2 = getValue(json, IXVATROTags.JSON_TAG_RETURN_INFO2);
						info.returnInfo3 = getValue(json, IXVATROTags.JSON_TAG_RETURN_INFO3);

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
			// Any non-null response returns true, even one whose list was unreadable.
			ret = true;
		}
		return ret;
	}

	@Override
	protected void responceFail(JSONObject response) {
		mData.clear();

		//失敗!!
		if(mListener != null) {
			// A failure reaches the listener only without a body. A failure that carries a body
			// ends with an empty list and no callback.
			if(response == null) {
				mListener.onReceived(this);
			}
		}
	}

	public class AppCampaignData {
		/**
		 * キャンペーンID
		 */
		public String campaignId;
		/**
		 * パスコード
		 */
		public String passcode;
		/**
		 * ステータス
		 */
		public int status;
		/**
		 * 報酬種別
		 */
		public int restype;
		/**
		 * 報酬グループ
		 */
		public String returnGrp;
		/**
		 * 報酬コード
		 */
		public String returnCode;
		/**
		 * 報酬付与時メッセージ1
		 */
		public String returnInfo1;
		/**
		 * 報酬付与時メッセージ2
		 */
		public String returnInfo2;
		/**
		 * 報酬付与時メッセージ3
		 */
		public String returnInfo3;
	}

	public interface OnAppCampaignEvent {
		void onReceived(AppCampaign obj);
	}
}
