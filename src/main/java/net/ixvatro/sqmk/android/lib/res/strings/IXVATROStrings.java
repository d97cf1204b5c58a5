/*
 * Holds user-facing message and dialog text as fixed Japanese constants plus ten mutable fields
 * that are switched together between a Japanese and an English table. The static initializer picks
 * a table from the default locale when the class is first loaded, and setLocale can swap it later.
 * The accessor methods return the mutable fields, so callers always see the table applied most
 * recently. The fixed constants such as the ERROR_CONNECTION field never change with the locale,
 * while the method of the same name does.
 */
package net.ixvatro.sqmk.android.lib.res.strings;

import java.util.Locale;

public class IXVATROStrings {

	/** ダイアログタイトル:インフォーメーション */
	public static final String DIALOG_TITLE = "インフォーメーション";

	/** 開発モードで起動している旨のメッセージ */
	public static final String IS_DEV = "開発モードで起動しています\n詳細はリファレンスを参照してください";

	/**
	 * Keys accepted by setLocale; they are matched with case-sensitive equals, so "ja_JP" or
	 * "JA-JP" selects neither table.
	 */
	public static final String LOCALE_JA_JP = "JA_JP";
	public static final String LOCALE_EN_US = "EN_US";

	/** 接続メッセージ */
	public static final String WEB_CONNECTING = " サイトに接続しています......";

	/** エラーコード:exit */
	public static final String ERROR_APP_END = "エラーです";

	/** エラーコード:成功 */
	public static final String ERROR_SUCCESS = "";

	/** エラーコード:接続失敗 */
	public static final String ERROR_CONNECTION = "通信に失敗しました";

	/** エラーコード:API エラー */
	public static final String ERROR_NG = "API エラーです";

	/** エラーコード:セッションが不正 */
	public static final String ERROR_SESSION_NG = "セッションエラーです";

	/** エラーコード:サーバーが不正な値を返却した */
	public static final String ERROR_PARSE = "不正な戻り値です";

	/** エラーコード:サーバーメンテナンス中 */
	public static final String ERROR_MAINTENANCE = "メンテナンス中です\nしばらくしてからもう一度お試しください";

	/** エラーコード:ログイン失敗 */
	public static final String ERROR_LOGIN = "ログインに失敗しました";

	/**	エラーコード:接続失敗 */
	public static String _ERROR_CONNECTION;
	/**	エラーコード:API エラー */
	public static String _ERROR_NG;
	/**	エラーコード:不正な戻り値 */
	public static String _ERROR_PARSE;
	/**	エラーコード:サーバーメンテナンス中 */
	public static String _ERROR_MAINTENANCE;
	/**	タイトル:エラー */
	public static String _DIALOG_TITLE_ERROR;
	/** タイトル:情報 */
	public static String _DIALOG_TITLE_INFO;
	/** アプリ名 */
	public static String _DIALOG_TITLE;
	/** 閉じる */
	public static String _DIALOG_BUTTON_CLOSE;
	/** はい */
	public static String _DIALOG_BUTTON_YES;
	/** いいえ */
	public static String _DIALOG_BUTTON_NO;

	/**	エラーコード:接続失敗 */
	private static final String JAJP_ERROR_CONNECTION = "通信に失敗しました";
	/**	エラーコード:API エラー */
	private static final String JAJP_ERROR_NG = "API エラーです";
	/**	エラーコード:不正な戻り値 */
	private static final String JAJP_ERROR_PARSE = "不正な戻り値です";
	/**	エラーコード:サーバーメンテナンス中 */
	private static final String JAJP_ERROR_MAINTENANCE = "メンテナンス中です\nしばらくしてからもう一度お試しください";
	/**	アプリ名 */
	private static final String JAJP_DIALOG_TITLE = "SQUARE ENIX MARKET";
	/**	タイトル:情報 */
	private static final String JAJP_DIALOG_TITLE_INFO = "インフォメーション";
	/**	タイトル:エラー */
	private static final String JAJP_DIALOG_TITLE_ERROR = "エラー";
	/**	閉じるボタン */
	private static final String JAJP_DIALOG_BUTTON_CLOSE = "閉じる";
	/**	はいボタン */
	private static final String JAJP_DIALOG_BUTTON_YES = "はい";
	/**	いいえボタン */
	private static final String JAJP_DIALOG_BUTTON_NO = "いいえ";

	/**	エラーコード:接続失敗 */
	private static final String ENUS_ERROR_CONNECTION = "Connection failed";
	/**	エラーコード:API エラー */
	private static final String ENUS_ERROR_NG = "API error";
	/**	エラーコード:不正な戻り値 */
	private static final String ENUS_ERROR_PARSE = "Invalid return value";
	/**	エラーコード:サーバーメンテナンス中 */
	private static final String ENUS_ERROR_MAINTENANCE = "Under a maintenance.\nAfter a while, please try again.";
	/**	アプリ名 */
	private static final String ENUS_DIALOG_TITLE = "SQUARE ENIX MARKET";
	/**	タイトル:情報 */
	private static final String ENUS_DIALOG_TITLE_INFO = "Information";
	/**	タイトル:エラー */
	private static final String ENUS_DIALOG_TITLE_ERROR = "Error";
	/**	閉じるボタン */
	private static final String ENUS_DIALOG_BUTTON_CLOSE = "Close";
	/**	はいボタン */
	private static final String ENUS_DIALOG_BUTTON_YES = "Yes";
	/**	いいえボタン */
	private static final String ENUS_DIALOG_BUTTON_NO = "No";

	/**	エラーコード:接続失敗 */
	public static final String ERROR_CONNECTION() {
		// Returns the current value of a public, non-final field, so it reflects setLocale and
		// also any direct assignment to _ERROR_CONNECTION from other code; the other accessors
		// below follow the same pattern.
		return _ERROR_CONNECTION;
	}
	/**	エラーコード:API エラー */
	public static final String ERROR_NG() {
		return _ERROR_NG;
	}
	/**	エラーコード:不正な戻り値 */
	public static final String ERROR_PARSE() {
		return _ERROR_PARSE;
	}
	/**	エラーコード:サーバーメンテナンス中 */
	public static final String ERROR_MAINTENANCE() {
		return _ERROR_MAINTENANCE;
	}
	/**	タイトル:情報 */
	public static final String DIALOG_TITLE_INFO() {
		return _DIALOG_TITLE_INFO;
	}
	/**	タイトル:エラー */
	public static final String DIALOG_TITLE_ERROR() {
		return _DIALOG_TITLE_ERROR;
	}
	/**	アプリ名 */
	public static final String DIALOG_TITLE() {
		return _DIALOG_TITLE;
	}
	/**	閉じるボタン */
	public static final String DIALOG_BUTTON_CLOSE() {
		return _DIALOG_BUTTON_CLOSE;
	}
	/**	はいボタン */
	public static final String DIALOG_BUTTON_YES() {
		return _DIALOG_BUTTON_YES;
	}
	/**	いいえボタン */
	public static final String DIALOG_BUTTON_NO() {
		return _DIALOG_BUTTON_NO;
	}

	static {
		// Locale.equals compares language, country and variant, so a default of ja_JP selects
		// Japanese, while a bare "ja" locale or ja_JP with a variant falls through to English.
		// Because this runs at class initialization, no accessor can return the initial null of a
		// mutable field.
		if (Locale.JAPAN.equals( Locale.getDefault() ))
			setToJaJp();
		else
			setToEnUs();
	}

	/**
	 * Takes one of the two key constants and reapplies the matching table to every mutable field
	 * at once.
	 */
	public static void setLocale(String locale) {
		// The two checks are independent, not else-if; any other value, including null (equals on
		// the constant handles it), leaves the current table unchanged.
		if (LOCALE_JA_JP.equals( locale )) setToJaJp();
		if (LOCALE_EN_US.equals( locale )) setToEnUs();
	}

	/**
	 * Must assign every mutable field: a field added to the class but not set here and in
	 * setToEnUs keeps whatever value the previous table left, or null.
	 */
	private static void setToJaJp() {
		_ERROR_CONNECTION	= JAJP_ERROR_CONNECTION;
		_ERROR_PARSE		= JAJP_ERROR_PARSE;
		_ERROR_NG			= JAJP_ERROR_NG;
		_ERROR_MAINTENANCE	= JAJP_ERROR_MAINTENANCE;
		_DIALOG_TITLE		= JAJP_DIALOG_TITLE;
		_DIALOG_TITLE_INFO	= JAJP_DIALOG_TITLE_INFO;
		_DIALOG_TITLE_ERROR	= JAJP_DIALOG_TITLE_ERROR;
		_DIALOG_BUTTON_CLOSE= JAJP_DIALOG_BUTTON_CLOSE;
		_DIALOG_BUTTON_YES	= JAJP_DIALOG_BUTTON_YES;
		_DIALOG_BUTTON_NO	= JAJP_DIALOG_BUTTON_NO;
	}

	/**
	 * Mirrors setToJaJp field for field, so the two tables stay interchangeable.
	 */
	private static void setToEnUs() {
		_ERROR_CONNECTION	= ENUS_ERROR_CONNECTION;
		_ERROR_PARSE		= ENUS_ERROR_PARSE;
		_ERROR_NG			= ENUS_ERROR_NG;
		_ERROR_MAINTENANCE	= ENUS_ERROR_MAINTENANCE;
		_DIALOG_TITLE		= ENUS_DIALOG_TITLE;
		_DIALOG_TITLE_INFO	= ENUS_DIALOG_TITLE_INFO;
		_DIALOG_TITLE_ERROR	= ENUS_DIALOG_TITLE_ERROR;
		_DIALOG_BUTTON_CLOSE= ENUS_DIALOG_BUTTON_CLOSE;
		_DIALOG_BUTTON_YES	= ENUS_DIALOG_BUTTON_YES;
		_DIALOG_BUTTON_NO	= ENUS_DIALOG_BUTTON_NO;
	}

}
