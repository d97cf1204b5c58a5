/*
 * Fetches the campaigns for one list type and turns the reply into AppCampInfoData entries holding
 * name, status, target member type, kind, start and end dates and three messages. Unlike the
 * posting requests, its parameters go to buildUri and are sent with a GET. mData is shared with
 * getData and refilled or emptied by the response and failure handlers, which then notify the
 * listener.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * キャンペーン情報取得
 */
public class AppCampInfo extends ApiBase {
	private int mListType;
	private OnAppCampInfoEvent mListener;
	
	/**
	 * This list is the one getData returns, and it is cleared on each response or failure, so
	 * readers only see the latest reply.
	 */
	private List mData = new ArrayList();

	/**
	 * コンストラクタ
	 * @param listType リスト種別
	 * @param autoStart trueにするとコンストラクタ内でcall()を呼ぶ
	 * @param listener 終了時に呼ばれるリスナー
	 */
	public AppCampInfo(int listType, boolean autoStart, OnAppCampInfoEvent listener) {
		super();
		mListType = listType;
		mListener = listener;
		if(autoStart) {
			call();
		}
	}

	@Override
	protected void callApi() {
		// The base parameters come from getDefaultParam(false). The list type and distribution
		// value are put on top of them, and put replaces any entry with the same key.
		HashMap map = getDefaultParam(false);

		// The list type is sent as its decimal string, so a type of 2 becomes "2".
		map.put(IXVATROTags.HTTP_PARAM_LIST_TYPE,	String.valueOf(mListType));
		map.put(IXVATROTags.HTTP_PARAM_DIST,		IXVATROTags.HTTP_VALUE_DIST_GOOGLE_PLAY);

		// The map is passed to buildUri here, so getHttp gets no separate parameters.
		String uri = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, getPaths(IXVATROUrls.APP_CAMPINFO_PATH), map);
		getHttp(uri, null, null);
	}

	/**
	 * 取得結果データが代入されたリスト
	 * @return リスト オブジェクトは AppCampInfoData
	 */
	public List getData() {
		return mData;
	}

	/**
	 * リストタイプ
	 * @return リストタイプ
	 */
	public int getListType() {
		return mListType;
	}

	@Override
	protected boolean responceApi(JSONObject response) {
		boolean ret = false;
		mData.clear();
		if(response != null) {
			try {
				JSONArray camplist = response.getJSONArray(IXVATROTags.JSON_TAG_CAMP_LIST);
				// A malformed element drops only its own entry. A missing or non-array list leaves
				// mData empty, but the listener is still called.
				for(int i = 0; i < camplist.length(); i++) {
					try {
						AppCampInfoData info = new AppCampInfoData();
						JSONObject json = camplist.getJSONObject(i);
						info.campaignId = getValue(json, IXVATROTags.JSON_TAG_CAMPAIGNID);
						info.campaignName = getValue(json, IXVATROTags.JSON_TAG_CAMPAIGN_NAME);
						info.status = getIntValue(json, IXVATROTags.JSON_TAG_STATUS);
						info.memberType = getIntValue(json, IXVATROTags.JSON_TAG_MEMBER_TYPE);
						info.campaignType = getIntValue(json, IXVATROTags.JSON_TAG_CAMPAIGN_TYPE);
						info.startDate = getDateValue(json, IXVATROTags.JSON_TAG_START_DATE);
						info.endDate = getDateValue(json, IXVATROTags.JSON_TAG_END_DATE);
						info.msg1 = getValue(json, IXVATROTags.JSON_TAG_MSG_1);
						info.msg2 = getValue(json, IXVATROTags.JSON_TAG_MSG_2);
						info.msg3 = getValue(json, IXVATROTags.JSON_TAG_MSG_3);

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
			// True is returned for any non-null response, whatever the list held.
			ret = true;
		}
		return ret;
	}

	@Override
	protected void responceFail(JSONObject response) {
		mData.clear();
		
		//失敗!!
		if(mListener != null) {
			// Only a failure with no body reaches the listener; a failure with a body just leaves
			// the list empty.
			if(response == null) {
				mListener.onReceived(this);
			}
		}
	}

	public class AppCampInfoData {
		/**
		 * キャンペーンID
		 */
		public String campaignId;
		/**
		 * キャンペーン名
		 */
		public String campaignName;
		/**
		 * ステータス
		 */
		public int status;
		/**
		 * 対象ユーザ
		 */
		public int memberType;
		/**
		 * キャンペーン種別
		 */
		public int campaignType;
		/**
		 * キャンペーン開始日
		 */
		public Date startDate;
		/**
		 * キャンペーン終了日
		 */
		public Date endDate;
		/**
		 * メッセージ1
		 */
		public String msg1;
		/**
		 * メッセージ2
		 */
		public String msg2;
		/**
		 * メッセージ3
		 */
		public String msg3;
	}

	public interface OnAppCampInfoEvent {
		void onReceived(AppCampInfo obj);
	}
}
