/*
 * Shows web pages inside an AlertDialog, limits navigation to a static list of allowed domain
 * suffixes, and reports page events, cookies and page HTML to one listener. The constructor builds
 * the WebView, a progress bar and a status text inside a RelativeLayout. It also installs
 * InnerWebViewClient both as the WebView's client and as the page-script object jsIntf. show
 * stores the listener, loads the URL and opens the dialog. onPageStarted and onPageFinished then
 * swap the loading views for the WebView, and script in the finished page calls back into
 * setSource and setCookie.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserDialog implements	DialogInterface.OnKeyListener {
	
	/**
	 * Set on the first parseCookie call; zero means they are not yet set.
	 */
	static private char sDoubleQuote = 0;
	static private char sSingleQuote = 0;
	static private char sSemicolon = 0;
	
	/**
	 * Shared by every BrowserDialog and holds dot-separated domain suffixes matched in
	 * checkWhiteDomain. While it is empty, any URL that has an authority is refused.
	 */
	static List sWhiteList = new ArrayList();
	
	AlertDialog	mDialog;
	OnBrowserEventListener	mListener;
	ProgressBar	mProgress;
	TextView	mTextView;

	WebView		mWebView;
	
	EditText	mDummy;

	/**
	 * HTML of the current whitelisted page, set through setSource and reset to null each time a
	 * page starts.
	 */
	String		mSource;
	/**
	 * The WebView's own user agent, read before any override so that setDefaultUserAgent can
	 * restore it.
	 */
	private String mDefaultUserAgent;

	static class InnerWebViewClient extends WebViewClient {

		/**
		 * The shown constructor call passes the same dialog as both owner and browserDialog.
		 */
		final BrowserDialog			owner;
		
		private BrowserDialog mBrowserDialog;
		/**
		 * URLs blocked by shouldOverrideUrlLoading, each held at most once. onReceivedError checks
		 * this list to drop the error a blocked URL produces instead of reporting onReadError.
		 */
		private ArrayList mRefusedUrls = new ArrayList();
		// Whether the page last started is on the whitelist; the bridge serves only such a page.
		private volatile boolean mWhitePage;
		
		public InnerWebViewClient(BrowserDialog owner, BrowserDialog browserDialog) {
			super();
			this.owner = owner;
			mBrowserDialog = browserDialog;
			
			// owner.mWebView must already exist, which is why the BrowserDialog constructor
			// creates the WebView before this client.
			owner.mWebView.addJavascriptInterface(this, "jsIntf");
		}
		
		/**
		 * Runs script in the current page that hands document.URL and document.cookie back to
		 * setCookie.
		 */
		private void callSetCookie() {
			owner.mWebView.loadUrl("javascript:" +
					"window.jsIntf.setCookie(document.URL, document.cookie);");
		}
		
		/**
		 * Returns true when the URL's authority ends with every dot-separated label of some
		 * whitelist entry, compared right to left. Entry "example.com" matches "example.com" and
		 * "a.example.com" but not "badexample.com". An entry with more labels than the host is
		 * skipped. The authority keeps any port, so "example.com:8080" ends in the label
		 * "com:8080" and fails an entry ending in "com".
		 */
		private boolean checkWhiteDomain(String url) {
			{
				int idx = url.indexOf("http:");
				if (idx > 0 && Uri.parse(url).getAuthority() == null) {
					url = url.substring(idx);
				}
			}
			
			String hostBase = Uri.parse(url).getAuthority();
			boolean result = false;
			if (hostBase != null) {
				String[] hostData = hostBase.split("\\.");
				for (int idx = 0; idx < sWhiteList.size(); idx++) {
					String domain = (String)sWhiteList.get(idx);
					String[] domains = domain.split("\\.");
					if (domains.length > hostData.length) {
						continue;
					}
					
					int	hostIdx = hostData.length - 1;
					boolean matches = true;
					for (int p = domains.length - 1; p >= 0; p--, hostIdx--) {
						if (!domains[p].equals(hostData[hostIdx])) {
							matches = false;
							break;
						}
					}
					if (matches) {
						result = true;
						break;
					}
					
				}
			} else {
				// A URL with no authority, such as about:blank, passes.
				result = true;
			}
			
			return result;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// A page outside the whitelist is blanked and no listener call is made, so the loading
			// views stay shown.
			if (!checkWhiteDomain(url)) {
				owner.mWebView.clearView();
				return;
			}

			// setSource and setCookie return early unless mWhitePage, which onPageStarted set for
			// this page.
			owner.mWebView.loadUrl("javascript:" +
					"window.jsIntf.setSource(document.documentElement.outerHTML);");

			callSetCookie();
			owner.mProgress.setVisibility(ProgressBar.GONE);
			owner.mTextView.setVisibility(TextView.GONE);
			owner.mDummy.setVisibility(TextView.GONE);
			owner.mWebView.setVisibility(WebView.VISIBLE);
			owner.mWebView.requestFocus(View.FOCUS_DOWN);

			// mListener is used here without a null check, so show must have stored it before any
			// page loads.
			owner.mListener.onFinished(mBrowserDialog, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Drops the previous page's HTML so that getSource never returns it for the new page.
			owner.mSource = null;
			
			owner.mProgress.setVisibility(ProgressBar.VISIBLE);
			owner.mTextView.setVisibility(TextView.VISIBLE);
			owner.mDummy.setVisibility(TextView.GONE);
			owner.mWebView.setVisibility(WebView.INVISIBLE);
			owner.mWebView.clearView();
			// Every bridge method checks this flag. It is volatile because the WebView calls those
			// methods on its own thread, not the UI thread.
			mWhitePage = checkWhiteDomain(url);
			if (mWhitePage) {
				owner.mListener.onStarted(mBrowserDialog, url);
			} else {
				owner.mListener.onBlackUrl(mBrowserDialog, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only the loading views are hidden; the WebView stays invisible after an error.
			owner.mProgress.setVisibility(ProgressBar.GONE);
			owner.mTextView.setVisibility(TextView.GONE);
			// A failure for a URL this client refused is swallowed once and then forgotten. Any
			// other failure goes to onReadError.
			if (mRefusedUrls.indexOf(failingUrl) < 0) {
				owner.mListener.onReadError(mBrowserDialog);
			} else {
				mRefusedUrls.remove(failingUrl);
			}
		}
		
		/**
		 * Hands url to Misc.callBrowser, but only while the current page is whitelisted.
		 */
		@JavascriptInterface
		public void openExternalBrowser(String url) {
			if (mWhitePage) {
				Misc.callBrowser(mBrowserDialog.mDialog.getContext().getApplicationContext(), url);
			}
		}

		/**
		 * Splits document.cookie into one string per cookie with parseCookie before passing it on.
		 */
		@JavascriptInterface
		public void setCookie(String url, String cookie) {
			if (mWhitePage) {
				owner.mListener.onGetCookie(mBrowserDialog, url, parseCookie(cookie));
			}
		}

		@JavascriptInterface
		public void setSource(String source) {
			if (mWhitePage) {
				owner.mSource = source;
			}
		}
		
		/**
		 * Returning true stops the WebView from loading url. For a whitelisted URL, onLoading
		 * decides: true lets it load, and false blocks it and records it as refused. With no
		 * listener set, a whitelisted URL loads. Any other URL is always blocked, recorded and
		 * reported through onBlackUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			
			if (checkWhiteDomain(url)) {
				if (owner.mListener != null) {
					result = !owner.mListener.onLoading(mBrowserDialog, url);
				}
				if (result && mRefusedUrls.indexOf(url) < 0) {
					mRefusedUrls.add(url);
				}
			} else {
				if (mRefusedUrls.indexOf(url) < 0) {
					mRefusedUrls.add(url);
				}
				result = true;
				owner.mListener.onBlackUrl(mBrowserDialog, url);
			}

			return result;
		}
		
		/**
		 * Lets page script run the same checks and listener calls as a navigation. The boolean
		 * result is dropped, and nothing is loaded here.
		 */
		@JavascriptInterface
		public void startLoading(String url) {
			if (mWhitePage) {
				shouldOverrideUrlLoading(owner.mWebView, url);
			}
		}

	}

	/**
	 * onLoading returns true to let a whitelisted URL load. onBack is called after free when the
	 * back key is pressed.
	 */
	public interface OnBrowserEventListener {
		public void onFinished(BrowserDialog sender, String url);
		
		public void onGetCookie(BrowserDialog sender, String url, List cookies);
		
		public boolean onLoading(BrowserDialog sender, String url);
		
		public void onStarted(BrowserDialog sender, String url);
		
		public void onReadError(BrowserDialog sender);
		
		public void onBack(BrowserDialog sender);

		public void onBlackUrl(BrowserDialog sender, String url);
	}
	
	/**
	 * ホワイトリストにドメインを追加します。
	 * @param domain ドメイン名
	 */
	public static void addWhiteDomain(String domain) {
		// Exact duplicate strings are ignored. checkWhiteDomain compares labels with equals, so
		// letter case matters.
		final int idx = sWhiteList.indexOf(domain);
		if (idx < 0) {
			sWhiteList.add(domain);
		}
	}
	
	/**
	 * レスポンスヘッダから取得したCookie情報を解析し、単一Cookieに対応したリストを取得します。
	 * @param cookie レスポンスヘッダ
	 * @return 単一Cookieに対応したリスト
	 */
	static public List parseCookie(String cookie) {
		
		try {
			// Fills in the quote and semicolon characters on first use.
			if (sDoubleQuote == 0) {
				sDoubleQuote = '\"';
				sSingleQuote = '\'';
				sSemicolon = ';';
			}
		} catch (Exception e) {
		}
		
		// A semicolon inside quotes is masked as a tab before the split and restored afterwards.
		// Each item is split at its first '='. The names expires, domain, path and secure join the
		// current entry, and any other name starts a new entry. Example: a=1; path=/; b="x;y"
		// gives ["a=1; path=/; ", "b=\"x;y\"; "].
		List result  = new ArrayList();

		String[] metaData = {
			"expires",
			"domain",
			"path",
			"secure",
		};
		
		String[] items = null;
		
		StringBuilder	masked = new StringBuilder();

		// Masking is skipped when the string holds no quote, since only quoted semicolons need
		// protecting.
		if (cookie.indexOf("\"") >= 0 || cookie.indexOf("'") >= 0) {
			try {
				boolean inDoubleQuotes = false;
				boolean inSingleQuotes = false;

				for (int idx = 0; idx < cookie.length(); idx++) {
					final char ch = cookie.charAt(idx);

					if (ch == sDoubleQuote) {
						inDoubleQuotes = !inDoubleQuotes;
					}

					if (ch == sSingleQuote) {
						inSingleQuotes = !inSingleQuotes;
					}

					// Each quote character flips its own flag, so a semicolon counts as quoted
					// while either kind of quote is open.
					if (ch == sSemicolon && (inDoubleQuotes || inSingleQuotes)) {
						masked.append('\t');
					} else {
						masked.append(ch);
					}
				}
				cookie = masked.toString();
			} catch (Exception e) {
				
			}
		}
		
		// An empty cookie string gives one empty item, which adds nothing, so the result is an
		// empty list.
		items = cookie.split(";");

		StringBuilder builder = new StringBuilder();

		for (int idx = 0; idx < items.length; idx++) {
			String item = items[idx].replace("\t", ";").trim();

			// The limit of 2 keeps any further '=' in the value: "t=a=b" gives name "t" and value
			// "a=b".
			String[] data = item.split("=", 2);
			int len = data.length;

			if (len > 0) {
				String name = data[0].trim();
				
				// Every stored pair ends with "; ", and a bare attribute is stored as "secure; ".
				String pair = name + "; ";
				if (len > 1) {
					pair = String.format("%s=%s; ", name, data[1].trim());
				}

				boolean isAttribute = false;

				for (int idx2 = 0; idx2 < metaData.length; idx2++) {
					// The comparison is case-sensitive, so "Path=/" starts a new entry instead of
					// joining the current one.
					if (metaData[idx2].equals(name)) {
						isAttribute = true;
						break;
					}
				}

				if (isAttribute) {
					builder.append(pair);
				} else {
					// Closes the previous entry. A name with no value is not kept, so any
					// attributes after it form an entry of their own.
					if (builder.length() > 0) {
						result.add(builder.toString());
					}
					builder = new StringBuilder();
					if (len > 1) {
						builder.append(pair);
					}
				}
			}
		}
		// Flushes the last entry.
		if (builder.length() > 0) {
			result.add(builder.toString());
		}

		return result;
	}

	public BrowserDialog(Context context, String defaultUserAgent) {
  	 	// Cookie syncing starts here and stops in free. addCookie relies on createInstance having
  	 	// run.
  	 	CookieSyncManager.createInstance(context);
    	CookieSyncManager.getInstance().startSync();
		
		mWebView = new WebView(context);
			// Built after mWebView is assigned, because the client's constructor registers itself
			// on owner.mWebView.
			mWebView.setWebViewClient(new InnerWebViewClient(this, this));
			mWebView.setVisibility(WebView.INVISIBLE);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginsEnabled(true);
			mWebView.getSettings().setSavePassword(true);
			
			mDefaultUserAgent = mWebView.getSettings().getUserAgentString();
			// A null defaultUserAgent keeps the WebView's own value, since setUserAgent ignores
			// null.
			setUserAgent(defaultUserAgent);

			RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			webParams.setMargins(8, 0, 8, 0);
			
			mWebView.setLayoutParams(webParams);
		
		mProgress = new ProgressBar(context);
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			mProgress.setLayoutParams(progressParams);
			mProgress.setId(1);
		
		mTextView = new TextView(context);
			mTextView.setText(" サイトに接続しています......");

			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			textParams.setMargins(8, 0, 8, 0);
			
			mTextView.setLayoutParams(textParams);
		
		mDummy = new EditText(context);
			RelativeLayout.LayoutParams dummyParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			dummyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			mDummy.setLayoutParams(dummyParams);
			mDummy.setVisibility(EditText.GONE);

		// Children stack in the order they are added, so the progress bar, the text and the
		// EditText draw above the WebView. The text has no vertical rule, so it sits at the top.
		RelativeLayout layout = new RelativeLayout(context);
			
			layout.addView(mWebView);
			layout.addView(mProgress);
			layout.addView(mTextView);
			layout.addView(mDummy);
		
		mDialog = new AlertDialog.Builder(context).create();
			mDialog.setView(layout);
			mDialog.setTitle("インフォーメーション");
			mDialog.setOnKeyListener(this);

	}

	/**
	 * Syncs straight after setting, through the CookieSyncManager instance the constructor
	 * created.
	 */
	public void addCookie(Context context, String url, String cookie) {
		NetUtils.getCookieManager(context).setCookie(url, cookie);
		
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Also stops the cookie sync that the constructor started.
	 */
	public void free() {
		mDialog.hide();
		mDialog.dismiss();

		CookieSyncManager.getInstance().stopSync();
	}

	public String getSource() {
		return mSource;
	}

	public WebView getWebView() {
		return mWebView;
	}
	
	public void load(String url) {
		mWebView.loadUrl(url);		
	}

	/**
	 * Keys other than back return false and keep their default handling.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			free();
			result = true;
			if (mListener != null) {
				mListener.onBack(this);
			}
		}

		return result;
	}
	
	public void setDefaultUserAgent() {
		setUserAgent(mDefaultUserAgent);
	}
	
	public void setUserAgent(String userAgent) {
		if (userAgent != null) {
			mWebView.getSettings().setUserAgentString(userAgent);
		}
	}

	/**
	 * The listener is stored before loading because the client's callbacks call it without a null
	 * check.
	 */
	public void show(String url, OnBrowserEventListener listener) {
		mListener = listener;
		
		load(url);
		
		mDialog.show();
	}
}
