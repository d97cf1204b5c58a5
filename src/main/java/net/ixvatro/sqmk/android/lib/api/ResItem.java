package net.ixvatro.sqmk.android.lib.api;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;

import org.json.JSONObject;

/**
 * リソースアイテム
 * リソースリストの構成要素
 */
public class ResItem {

	/**
	 * コンストラクタ
	 * @param owner ResList
	 * @param json JSONレスポンス
	 */
	public ResItem(ResList owner, JSONObject json) {
		super();
		// Both fields are read through the owning ResList's getValue, so they follow the same
		// rules as the list response.
		mFilename = owner.getValue(json, IXVATROTags.JSON_TAG_FILENAME);
		mResUrl = owner.getValue(json, IXVATROTags.JSON_TAG_RESURL);
	}

	private String mFilename;
	
	/**
	 * ファイル名
	 * @return ファイル名
	 */
	public String getFilename() {
		return mFilename;
	}
	
	private String mResUrl;
	
	/**
	 * リソースURL
	 * @return リソースURL
	 */
	public String getResUrl() {
		return mResUrl;
	}
}
