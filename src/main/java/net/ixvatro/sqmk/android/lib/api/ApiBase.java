/*
 * Abstract base for HTTP API calls, acting as its own async response listener. The static init
 * must run first: it builds the InfoManager, requires a matching build-number resource, formats
 * version strings, reads the break session, stores the activity and creates the UI-thread Handler.
 * A subclass's callApi, started through call, sends requests via getHttp, postHttp or their Oth
 * variants, which all go through innterGetHttp to add default headers, parameters and, for Oth, a
 * one-time key and request hash. onReceive parses the reply and posts a ResponseRunnable to
 * sHandler, and getResult, checkResult and checkOth record the outcome.
 */
package net.ixvatro.sqmk.android.lib.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ixvatro.sqmk.android.lib.SQEXBuildConst;
import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils.GetAsyncHttpException;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils.OnGetAsyncHttpListener;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class
    ApiBase
    implements OnGetAsyncHttpListener
{
    /**
     * Joined with BUILDNO by VERSION_FORMAT in init, giving "EX.1.0.6.1443404479".
     */
    public final static String VERSION = "EX.1.0.6";
    private final static String VERSION_FORMAT = "%s.%d";
    private final static String VERSION_PARAM_FORMAT = "%s=%s";
    /**
     * init checks the in-jar path first and the asset path only if the first resource is absent.
     */
    private final static String CT_INJAR = "/net/ixvatro/sqmk/android/lib/res/ct.inf";
    private final static String CT_ASSET = "/assets/ct.inf";
    private final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static Activity sActivity;

    private static InfoManager sInfoManager;
    /**
     * Null means no session header is added in getDefaultHeaders.
     */
    private static String sBreakSession = null;
    private static String sVer = null;
    private static String sCookieVer = null;


    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_MAINTENANCE = 6;
    public static final int RESULT_NG = 9;
    public static final int RESULT_SESSION_NG = 10;

    int mResCode;
    String mResultMessage;
    boolean mSuccess;
    static Handler sHandler;
    NetUtils.GetAsyncHttpException mLastException;

    /**
     * True from the moment a request is dispatched until onReceive or initResults runs.
     */
    private boolean mProcessing;
    /**
     * Kept so checkOth can rebuild the response hash with the same key that was sent.
     */
    private String mLastOneTimeKey;
    private boolean mNeedOth;

    private String mRMes;

    private String
        addParamToUrl(String url, String param)
    {
        // Appends without encoding; for example, "a/b" plus "x=1" gives "a/b?x=1", and "a/b?y=2"
        // gives "a/b?y=2&x=1".
        return url.indexOf("?") >=0 ? url + "&" + param : url + "?" + param;
    }

    /**
     * ビルド番号の確認
     */
    private static boolean
        checkBuildNo(String filePath)
    {
        // Returns false when the resource is missing, true when its text equals BUILDNO, and
        // throws when it exists but differs. The resource is located through sInfoManager's class,
        // so sInfoManager must already be set.
        boolean ret = false;
        Long libBuild = SQEXBuildConst.BUILDNO;

        InputStream is = sInfoManager.getClass().getResourceAsStream(filePath);
        if (is != null) {
            if (!Misc.inputStreamToString(is, "ISO-8859-1").equals(libBuild.toString())) {
                String msg = "Unmatch Lib Buildno. Please set correct 'ct.inf' in " + filePath;
                Log.e(IXVATROApplication.LIB_PACK_NAME, msg);
                // sneakyThrow always throws; the outer throw only satisfies the compiler.
                throw sneakyThrow(new Exception(msg));
            }
            ret = true;
        }
        return ret;
    }

    final boolean
    checkOth(String response, HttpResponse httpResponse)
    {
        // Without an Oth request there is nothing to verify, and a failed result code also passes;
        // a success result with a missing hash header fails.
        if (mNeedOth == false) return true;
        boolean r = true;
        if (mResCode == RESULT_SUCCESS) {
            r = false;
            if (httpResponse != null) {
                Header[] hs = httpResponse.getHeaders(IXVATROUrls.HTTP_HEADER_RESOTH);
                if (hs.length > 0) {
                    String oth = hs[0].getValue();
                    String firstKey = getFirstKey();
                    // Uses the second half of the first key, e.g. characters 16–31 of a
                    // 32-character key; makeOth uses the first half.
                    firstKey = firstKey.substring(firstKey.length() / 2);
                    String raw = mLastOneTimeKey + "|" + response +  "|" + firstKey;
                    r = oth.equals(Misc.getSHA256(raw));
                    if (!r) {
                        //Legacy OS Ver Support
                        r = oth.equals(Misc.getSHA256ForLegacyOSVer(raw));
                    }
                }
            }
        }

        return r;
    }

    /**
     * ブレークセッションの取得
     */
    private static String
        fetchBreakSession()
    {
        // Reads a preference from another installed package; returns null if that package cannot
        // be opened, or the fixed default string when the key is absent.
        String ret = null;
        try{
            ret = sInfoManager.getContext()
                .createPackageContext("com.ixvatro.internal.sqmkbrkapp", Context.CONTEXT_RESTRICTED)
                    .getSharedPreferences("Settings", Context.MODE_PRIVATE)
                        .getString("brksession", "00000000000000000000000000000000");
        }catch(Exception ex) {
            IXVATROApplication.printStackTrace(null, ex);
        }
        return ret;
    }

    /**
     * アクティビティを取得します。
     * @return アクティビティ
     */
    public static Activity
    getActivity()
    {
        return sActivity;
    }

    /**
     * ブレークセッションを取得します。
     * @return ブレークセッション
     */
    public static String
    getBreakSession()
    {
        return sBreakSession;
    }

    /**
     * Contextを取得します。
     * @return Context
     */
    public static Context
    getContext()
    {
        return getInfoManager().getContext();
    }

    /**
     * 現在日時を取得します。
     * @return 現在日時
     */
    public static String
    getCurrentDateStr()
    {
        // Uses the same pattern that strToDate parses, so the two round-trip.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        return format.format(new Date());
    }

    /**
     * デフォルトのヘッダーを取得する。
     * @return デフォルトのヘッダー
     */
    public static Map
    getDefaultHeaders()
    {
        HashMap hash = new HashMap();
        getDefaultHeaders(hash);
        return hash;
    }

    /**
     * 指定したヘッダーにデフォルトのヘッダーを設定する。
     * @param headers
     */
    public static void
    getDefaultHeaders(Map headers)
    {
        // Header values are lists. The session header is added only when a break session exists,
        // while Accept-Language always comes from the default locale, e.g. "ja_JP".
        List list;
        if(sBreakSession != null) {
            list = new ArrayList();
            list.add(sBreakSession);
            headers.put(IXVATROUrls.HTTP_HEADER_X_SQSM_SESSION, list);
        }

        list = new ArrayList();
        list.add(Locale.getDefault().toString());
        headers.put(IXVATROUrls.HTTP_HEADER_ACCEPT_LANGUAGE, list);
    }

    /**
     * デフォルトのパラメーターを取得する。
     * @return デフォルトのパラメーター
     */
    public static HashMap
    getDefaultParam(boolean checkAuth)
    {
        // The XA and XU values are added only when checkAuth is true.
        HashMap params = new HashMap();
        params.put(IXVATROTags.HTTP_PARAM_BIN_ID, getInfoManager().getBinId());
        params.put(IXVATROTags.HTTP_PARAM_OS_VER, getInfoManager().getOSVersion());
        params.put(IXVATROTags.HTTP_PARAM_MODEL_ID, getInfoManager().getModel());
        params.put(IXVATROTags.HTTP_PARAM_APP_VER, getInfoManager().getVersionStr());
        if(checkAuth) {
            params.put(IXVATROTags.HTTP_PARAM_XA, getInfoManager().getXA());
            params.put(IXVATROTags.HTTP_PARAM_XU, getInfoManager().getXU());
        }
        return params;
    }

    /**
     * ドメインを取得します。
     * @return ドメイン
     */
    public static String
    getDomain()
    {
        return IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, null, null);
    }

    private String
    getFirstKey()
    {
        return InfoManager.getInfoManager().getFirstKey();
    }

    /**
     * InfoManagerを取得します。
     * @return InfoManager
     */
    public static InfoManager
    getInfoManager()
    {
        return sInfoManager;
    }

    /**
     * ライブラリのバージョンを取得します。
     * @return ライブラリバージョン
     */
    public static String
    getLibVersion()
    {
        return sVer;
    }

    private String
    getOneTimeKey()
    {
        // A fresh UUID per request; it is sent as a parameter and remembered for checkOth.
        mLastOneTimeKey = UUID.randomUUID().toString();
        return mLastOneTimeKey;
    }

    final void
    getResult(JSONObject json)
    {
        // Starts from the failure defaults, so a null json leaves a failed result. Codes not in
        // the switch keep mSuccess false and the default message, and a missing result tag turns
        // into RESULT_NG.
        initResults();

        if (json != null) {
            try {
                mResCode = json.getInt(IXVATROTags.JSON_TAG_RESULT);
                mRMes = getValue(json, IXVATROTags.JSON_TAG_RMES);

                switch(mResCode) {
                    case -1:
                        mResultMessage = "エラーです";
                        break;
                    case ApiBase.RESULT_SUCCESS:
                        mSuccess = true;
                        mResultMessage = "";
                        break;
                    case ApiBase.RESULT_MAINTENANCE:
                        mResultMessage = mRMes;
                        if (mResultMessage == null) {
                            mResultMessage = "メンテナンス中です\nしばらくしてからもう一度お試しください";
                        }
                        break;
                    case ApiBase.RESULT_NG:
                        mResultMessage = "API エラーです";
                        break;
                    case ApiBase.RESULT_SESSION_NG:
                        mResultMessage = "セッションエラーです";
                        break;

                    default:
                        break;
                }
            } catch(JSONException ex) {
                mResultMessage = "不正な戻り値です";
                mSuccess = false;
                mResCode = ApiBase.RESULT_NG;
            }
        }
    }

    /**
     * ライブラリの初期化を行います。
     */
    public static void
        init(Activity activity, String domain, String groupId, String id,  String binId, String firstKey)
    {
        ContentsInfo info;

        info = new ContentsInfo(activity, domain, groupId, id, binId, firstKey);

        // sInfoManager must be set before checkBuildNo, which loads resources through its class.
        sInfoManager = InfoManager.getInfoManager(info);
        // At least one ct.inf must be present; a present but mismatched one throws inside
        // checkBuildNo.
        if(!checkBuildNo(CT_INJAR) && !checkBuildNo(CT_ASSET)) {
            String msg = "Not specified buildno. Please set correct 'ct.inf' in " + CT_ASSET;
            Log.e(IXVATROApplication.LIB_PACK_NAME, msg);
            throw sneakyThrow(new Exception(msg));
        }
        sVer = String.format(VERSION_FORMAT, VERSION, SQEXBuildConst.BUILDNO);
        sCookieVer = String.format(VERSION_PARAM_FORMAT, IXVATROTags.HTTP_PARAM_CLVER, sVer);
        // Read once here, then reused for every request's headers.
        sBreakSession = fetchBreakSession();

        sActivity = activity;

        // HandlerをUIスレッド上で生成する。
        activity.runOnUiThread(new Runnable(){
            public void
            run()
            {
                sHandler = new Handler();
            }
        });
    }

    private void
    initResults()
    {
        // Failure defaults that each call starts from; only getResult or setSuccess turn them into
        // success.
        mResultMessage = "通信に失敗しました";
        mSuccess = false;
        mResCode = ApiBase.RESULT_NG;
        mProcessing = false;
    }

    private void
    makeOth(Map headers, String url, Map param)
    {
        // Builds "k1=v1&k2=v2" from URL-encoded entries in map iteration order; the loop prepends
        // "&" and the substring removes the leading one.
        String paramStr = "";
        String firstKey;
        String raw;
        if (param != null) {
            for (Iterator<Map.Entry> it = param.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = it.next();
                paramStr += "&" + URLEncoder.encode((String)entry.getKey()) + "=" + URLEncoder.encode((String)entry.getValue()) ;
            }
            if (paramStr.length()>0)
                paramStr = paramStr.substring(1);
        }
        Uri uri = Uri.parse(url);
        String qry = uri.getQuery();
        String path = uri.getPath();
        firstKey = getFirstKey();
        // Hashes path|query|params|first half of the first key. For GET, the query already
        // includes the one-time key, and paramStr is empty because param is null.
        firstKey = firstKey.substring(0, firstKey.length() / 2);
        raw = path + "|" + qry + "|" + paramStr + "|" + firstKey;
        String enc = Misc.getSHA256(raw);

        // If the hash cannot be computed, the header is simply not added.
        if (enc != null) {
            List list = new ArrayList();
            list.add(enc);
            headers.put(IXVATROUrls.HTTP_HEADER_REQOTH, list);
        }
    }

    protected static void
    setBreakSession(String sess)
    {
        sBreakSession = sess;
    }

    public static Date
    strToDate(String str)
    {
        // Returns null when str does not match the "yyyy-MM-dd HH:mm:ss" pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Date date = null;
        try{
            date = sdf.parse(str);
        }catch(ParseException ex)
        {
        }
        return date;
    }

    /**
     * Subclass hook, called after the defaults are added, so it can add or replace headers.
     */
    protected void
    addHeader(Map map){}

    /**
     * APIを呼びます。
     */
    public void
    call()
    {
        // Resets results, then runs the subclass call; any exception is wrapped in an ApiException
        // that carries this instance and is thrown unchecked.
        initResults();
        try
        {
            callApi();
        }
        catch(Exception ex)
        {
            IXVATROApplication.printStackTrace(this, ex);
            ApiException aex = new ApiException(this);
            aex.initCause(ex);
            throw sneakyThrow(aex);
        }
    }

    protected abstract void
        callApi();

    protected boolean
    checkResult(JSONObject json)
    {
        // Success goes to the responceSuccess hook and failure to the subclass's responceFail; the
        // return value is the stored flag.
        if(mSuccess) {
            responceSuccess(mResCode, mResultMessage);
        }else {
            responceFail(json);
        }
        return mSuccess;
    }

    public Date
    getDateValue(JSONObject json, String key)
    {
        Date date = null;
        try {
            // Uses slashes, unlike DATE_FORMAT; any failure, including a missing key, yields null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            date = sdf.parse(getValue(json, key));
        } catch (Exception e) {
            date = null;
        }

        return date;
    }

    protected void
    getHttp(String url, Map headers, Map params)
    {
        // Mode 0 selects GET in innterGetHttp; the Oth variant below also requests hash checking.
        innterGetHttp( 0, url, headers, params, false);
    }

    protected void
    getHttpOth(String url, Map headers, Map params)
    {
        innterGetHttp( 0, url, headers, params, true);
    }

    public int
    getIntValue(JSONObject json, String key)
    {
        // Returns -1 when the value is missing or not an integer, so a stored -1 reads the same as
        // a failure.
        int val = -1;
        try {
            val = Integer.parseInt(getValue(json, key));
        } catch (Exception e) {
            val = -1;
        }

        return val;
    }

    public GetAsyncHttpException
    getLastException()
    {
        return mLastException;
    }

    protected List
    getPaths(String domainUrl)
    {
        // Domain, group id and id, in that order.
        List list = new ArrayList();
        list.add(domainUrl);
        list.add(getInfoManager().getGroupId());
        list.add(getInfoManager().getId());
        return list;
    }

    public int
    getResCode()
    {
        return mResCode;
    }

    public String
    getResultMessage()
    {
        return mResultMessage;
    }

    public boolean
    getSuccess()
    {
        return mSuccess;
    }

    public String
    getValue(JSONObject json, String key)
    {
        // Returns null for a null json, a missing key, or a JSON null, which getString returns as
        // "null". Any case of <br> becomes a newline, so "a<BR>b" becomes "a\nb".
        String result = null;
        try{
            String value = null;
            if(json != null) {
                value = json.getString(key);
            }
            if(value != null) {
                if( !"null".equals(value)) {
                    String exp = "<[Bb][Rr]>";
                    String rep = "\n";
                    value = value.replaceAll(exp, rep);
                    result = value;
                }
            }

        }catch(JSONException ex) {}

        return result;
    }

    /**
     * mode 0: GET、それ以外: POST
     */
    protected void
    innterGetHttp(int mode, String url, Map headers, Map params, boolean isOth)
    {
        // GET puts the version, caller parameters unencoded, and finally the one-time key on the
        // URL, so the request hash covers all of them. POST puts the version and key into the
        // params map itself.
        mNeedOth = isOth;
        if(headers == null ){
            headers = new HashMap();
        }
        getDefaultHeaders(headers);
        addHeader(headers);
        if(mode == 0) {
            url = addParamToUrl(url, sCookieVer);
            if(params != null) {
                Iterator it = params.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry e = (Map.Entry)it.next();
                    String str = (String)e.getKey() + "=" + (String)e.getValue();
                    url = addParamToUrl(url, str);
                }
            }
            if(mNeedOth) {
                url = addParamToUrl(url, IXVATROTags.HTTP_PARAM_ONETIMEKEY + "=" + getOneTimeKey());
                makeOth(headers, url, null);
            }
            // The request is async and reports back through onReceive on this object.
            NetUtils.getAsyncHttpWithCookie(url, headers, null, this, ApiBase.getContext());
        }else {
            if(params == null ){
                params = new HashMap();
            }
            params.put(IXVATROTags.HTTP_PARAM_CLVER, sVer);
            if(mNeedOth) {
                params.put(IXVATROTags.HTTP_PARAM_ONETIMEKEY, getOneTimeKey());
                makeOth(headers, url, params);
            }
            NetUtils.postAsyncHttpWithCookie(url, headers, params, this, ApiBase.getContext());
        }
        // Set after dispatch; onReceive clears it when the response arrives.
        mProcessing = true;
    }


    public boolean
    isProcessing()
    {
        return mProcessing;
    }

    @Override
    public void
    onReceive(String url, HttpResponse httpResponce, InputStream is, GetAsyncHttpException ex)
    {
        // decoded keeps carriage returns for use as the response body, while str has them removed
        // for JSON parsing. If parsing fails, it is retried once without newlines, and root stays
        // null if both attempts fail.
        mProcessing = false;
        mLastException = ex;
        String str = Misc.inputStreamToString(is, "UTF-8");
        // 改行コードを除く前の文字列をそのまま渡す
        String decoded;
        try {
            str = URLDecoder.decode(str,"UTF-8");
            decoded = str;
            str = str.replace("\r", "");
        } catch (UnsupportedEncodingException e) {
            decoded = str;
            IXVATROApplication.printStackTrace(this, e);
        }
        JSONObject root = null;
        try {
            root = new JSONObject(str);
        } catch (JSONException e) {
            try {
                root = new JSONObject(str.replace("\n", ""));
            } catch (JSONException e1) {
            }
        }

        ResponseRunnable obj = new ResponseRunnable(this);
        obj.json = root;
        obj.httpResponse = httpResponce;
        obj.body = decoded;

        // Posting to sHandler moves result handling onto the UI thread, so init's Handler must
        // exist by now.
        sHandler.post(obj);
    }

    protected void
    postHttp(String url, Map headers, Map params)
    {
        innterGetHttp(1, url, headers, params, false);
    }

    protected void
    postHttpOth(String url, Map headers, Map params)
    {
        innterGetHttp(1, url, headers, params, true);
    }

    protected abstract boolean
        responceApi(JSONObject obj);

    protected abstract void
        responceFail(JSONObject obj);

    /**
     * Default does nothing; subclasses override it to react to success.
     */
    protected void
    responceSuccess(int resCode, String resultMessage){}

    protected void
    setSuccess(boolean success)
    {
        // Only a true value resets the code and messages; false just clears the flag and leaves
        // mResCode as it was.
        mSuccess = success;
        if (mSuccess) {
            mResCode = ApiBase.RESULT_SUCCESS;
            mRMes = "";
            mResultMessage = "";
        }
    }

    /**
     * 検査例外を宣言せずに投げる。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException
    sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased, so a checked exception leaves without being declared; the
        // return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
