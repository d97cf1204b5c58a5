/*
 * Asks the server for its current date and time. The listener gets both the raw string and a
 * parsed Date on success, or a false flag with nulls on failure.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONObject;

/**
 * サーバ日付取得
 *
 */
public class GetDate extends ApiBase {

	private OnGetDateEventListener mListener;

	/**
	 * コンストラクタ
	 * @param listener リスナー 完了時呼ばれる また通信失敗も呼ばれる
	 * @param autoStart trueにするとコンストラクタ内でcall()を呼ぶ
	 */
	public GetDate(OnGetDateEventListener listener, boolean autoStart) {
		super();
		mListener = listener;
		if(autoStart) {
			call();
		}
	}

	@Override
	protected void callApi() {
		String uri = IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, getPaths(IXVATROUrls.APP_GETDATE_PATH), null);
		getHttpOth(uri, null, null);
	}

	@Override
	protected boolean responceApi(JSONObject response) {
		boolean ret = false;
		if(response != null) {
			if(mListener != null) {
				// For a non-null response, getSuccess decides the outcome; without it the listener
				// gets false and two nulls.
				if(getSuccess()) {
					String strDate = getValue(response, IXVATROTags.JSON_TAG_DATE);
					// The string is parsed with the pattern yyyy-MM-dd HH:mm:ss in the device's
					// default time zone. A string in any other shape leaves date null, but success
					// stays true and strDate is still passed on.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = null;
					try {
						date = format.parse(strDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					mListener.onReceived(this, true, strDate, date);
				} else {
					mListener.onReceived(this, false, null, null);
				}
			}
			ret = true;
		}
		return ret;
	}

	@Override
	protected void responceFail(JSONObject response) {
		if(mListener != null) {
			// Only a failure with no body reaches the listener.
			if(response == null) {
				//失敗!!
				mListener.onReceived(this, false, null, null);
			}
		}
	}

	/**
	 * GetDate用リスナーインタフェース
	 */
	public interface OnGetDateEventListener {
		/**
		 * 完了時に呼ばれる また失敗でも呼ばれる  
		 * @param obj GetDateオブジェクト 
		 * @param success trueの場合は成功
		 * @param strDate 日付文字列(結果がtrueの場合のみ有効)
		 * @param date 日付
		 */
		void onReceived(GetDate obj, boolean success, String strDate, Date date);
	}

}
