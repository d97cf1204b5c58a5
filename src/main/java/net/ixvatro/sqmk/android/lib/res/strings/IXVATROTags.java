/*
 * Holds only string constants: the names of HTTP request parameters, the names of JSON tags, and
 * one parameter value. The text of each constant is what goes on the wire, so changing a string
 * changes what is sent or looked up, while renaming a constant does not.
 */
package net.ixvatro.sqmk.android.lib.res.strings;

/**
 * Names of the HTTP parameters and JSON tags of the server APIs, and the distribution value.
 */
public class IXVATROTags {

	/**
	 * Request parameter names, ordered by constant name; each string is the constant's suffix in
	 * lower case, for example APP_VER gives app_ver.
	 */
	public static final String HTTP_PARAM_APP_VER = "app_ver";
	public static final String HTTP_PARAM_BIN_ID = "bin_id";
	public static final String HTTP_PARAM_CAMPAIGN_ID = "campaign_id";
	public static final String HTTP_PARAM_CLVER = "clver";
	public static final String HTTP_PARAM_DIST = "dist";
	public static final String HTTP_PARAM_LIST_TYPE = "list_type";
	public static final String HTTP_PARAM_MODEL_ID = "model_id";
	public static final String HTTP_PARAM_ONETIMEKEY = "onetimekey";
	public static final String HTTP_PARAM_OS_TYPE = "os_type";
	public static final String HTTP_PARAM_OS_VER = "os_ver";
	public static final String HTTP_PARAM_PASSCODE = "passcode";
	public static final String HTTP_PARAM_RGRP = "rgrp";
	public static final String HTTP_PARAM_XA = "xa";
	public static final String HTTP_PARAM_XC = "xc";
	public static final String HTTP_PARAM_XU = "xu";

	/**
	 * The only value here; every other constant is a name.
	 */
	public static final String HTTP_VALUE_DIST_GOOGLE_PLAY = "google_play";

	/**
	 * JSON tag names, also ordered by constant name and spelled as the lower-cased suffix, so
	 * CAMPAIGNID is campaignid while CAMPAIGN_NAME keeps its underscore.
	 */
	public static final String JSON_TAG_CAMPAIGNID = "campaignid";
	public static final String JSON_TAG_CAMPAIGN_NAME = "campaign_name";
	public static final String JSON_TAG_CAMPAIGN_TYPE = "campaign_type";
	public static final String JSON_TAG_CAMP_LIST = "camp_list";
	public static final String JSON_TAG_DATE = "date";
	public static final String JSON_TAG_DIST_CAMPAIGN_ID = "dist_campaign_id";
	public static final String JSON_TAG_END_DATE = "end_date";
	public static final String JSON_TAG_ERRCODE = "errcode";
	public static final String JSON_TAG_FILENAME = "filename";
	public static final String JSON_TAG_MEMBER_TYPE = "member_type";
	public static final String JSON_TAG_MSG_1 = "msg_1";
	public static final String JSON_TAG_MSG_2 = "msg_2";
	public static final String JSON_TAG_MSG_3 = "msg_3";
	/**
	 * Same string as HTTP_PARAM_PASSCODE, so a request parameter and a response tag share one
	 * name.
	 */
	public static final String JSON_TAG_PASSCODE = "passcode";
	public static final String JSON_TAG_RESKEY = "reskey";
	public static final String JSON_TAG_RESLIST = "reslist";
	public static final String JSON_TAG_RESULT = "result";
	public static final String JSON_TAG_RESURL = "resurl";
	public static final String JSON_TAG_RES_TYPE = "res_type";
	public static final String JSON_TAG_RETURN_CODE = "return_code";
	public static final String JSON_TAG_RETURN_GRP = "return_grp";
	/**
	 * These put the digit straight after the word, unlike msg_1 to msg_3 above.
	 */
	public static final String JSON_TAG_RETURN_INFO1 = "return_info1";
	public static final String JSON_TAG_RETURN_INFO2 = "return_info2";
	public static final String JSON_TAG_RETURN_INFO3 = "return_info3";
	public static final String JSON_TAG_RMES = "rmes";
	public static final String JSON_TAG_START_DATE = "start_date";
	public static final String JSON_TAG_STATUS = "status";
	public static final String JSON_TAG_URL = "url";
	public static final String JSON_TAG_VERSION = "version";
}
