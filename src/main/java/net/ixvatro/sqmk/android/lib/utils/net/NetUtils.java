/*
 * Sends HTTP GET and POST requests with Apache DefaultHttpClient on a new thread for each call,
 * and can store response cookies in the WebView cookie store. Every public get or post method goes
 * through innerGetAsyncHttp, which starts an AsyncHttpThread. Its run calls getInnerHttp, passes
 * the response and body stream to the listener on that background thread, then shuts the client's
 * connection manager down. Any failure while building or executing the request reaches the
 * listener as a GetAsyncHttpException with a null response and content. sUserAgent is shared
 * static state applied to every later request.
 */
package net.ixvatro.sqmk.android.lib.utils.net;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class NetUtils {

	/**
	 * Carries no message or cause; it only signals that the request failed.
	 */
	public static class GetAsyncHttpException extends Exception {

		private static final long serialVersionUID = 1L;

		public GetAsyncHttpException() {
			super();
		}
	}

	public interface OnGetAsyncHttpListener {
		
		void onReceive(String url, HttpResponse response, InputStream content, GetAsyncHttpException exception);
	}

	/* Response together with the client that produced it */
	static final class HttpResult {
		final HttpResponse response;
		final DefaultHttpClient client;
		final InputStream content;

		HttpResult(HttpResponse response, DefaultHttpClient client, InputStream content) {
			this.response = response;
			this.client = client;
			this.content = content;
		}
	}

	/* Runs one request off the calling thread and hands the result to the listener */
	static final class AsyncHttpThread extends Thread {
		private final int method;
		private final boolean withCookie;
		private final Context context;
		String url;
		Map headers;
		Map parameters;
		OnGetAsyncHttpListener listener;

		AsyncHttpThread(int method, boolean withCookie, Context context) {
			this.method = method;
			this.withCookie = withCookie;
			this.context = context;
		}

		@Override
		public void run() {
			HttpResult result;
			// Checked exceptions arrive here unchanged through rethrow, and each of them is
			// replaced by a bare GetAsyncHttpException.
			try {
				result = getInnerHttp(method, url, headers, parameters, withCookie, context);
			} catch (Exception e) {
				listener.onReceive(url, null, null, new GetAsyncHttpException());
				return;
			}
			// onReceive runs on this background thread and has to finish reading content before it
			// returns, because the connection manager is shut down right after.
			listener.onReceive(url, result.response, result.content, null);
			result.client.getConnectionManager().shutdown();
		}
	}

	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;

	/**
	 * Milliseconds: 30 seconds for connecting and for each socket read, set only on the GET
	 * branch.
	 */
	private static final int TIME_OUT = 30000;

	private static String sUserAgent = null;

	/**
	 * Removes every WebView cookie, then syncs so that the removal is written to storage.
	 */
	public static final void clearCookie(Context context) {
		CookieManager cm = getCookieManager(context);
		cm.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	public static final void getAsyncHttp(String url, Map headers, Map parameters, OnGetAsyncHttpListener listener) {
		innerGetAsyncHttp(METHOD_GET, url, headers, parameters, listener, false, null);
	}

	public static final void getAsyncHttpWithCookie(String url, Map headers, Map parameters, OnGetAsyncHttpListener listener, Context context) {
		innerGetAsyncHttp(METHOD_GET, url, headers, parameters, listener, true, context);
	}

	/**
	 * CookieSyncManager.getInstance throws until createInstance has been called, so the first call
	 * creates it; context is used only in that case and must be non-null then.
	 */
	public final static CookieManager getCookieManager(Context context) {
		try {
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {
			CookieSyncManager.createInstance(context.getApplicationContext());
			CookieSyncManager.getInstance().sync();
		}

		CookieManager cm = CookieManager.getInstance();
		cm.acceptCookie();
		cm.removeExpiredCookie();
		return cm;
	}

	static final HttpResult getInnerHttp(int method, String address, Map headers, Map parameters, boolean withCookie, Context context) {
		URL url = null;

		try {
			url = new URL(address);
			try {
				address = (new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef())).toURL().toString();
			} catch (URISyntaxException e) {
				/* keep the address as given */
			}

			// The empty trust store only satisfies the factory constructor; the sockets use the
			// platform's default TLS context.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			SSLSocketFactory sf = new AnonymouseSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			Scheme scheme = new Scheme("https", sf, 443);

			DefaultHttpClient httpClient = new DefaultHttpClient();/* HTTP Client */
			httpClient.getConnectionManager().getSchemeRegistry().register(scheme);

			HttpContext httpContext = new BasicHttpContext();/* HTTP request プロトコルのバージョン */
			httpContext.setAttribute("http.protocol.version", HttpVersion.HTTP_1_1);
			httpContext.setAttribute("http.protocol.expect-continue", false);
			httpContext.setAttribute("http.protocol.content-charset", "UTF-8");

			HttpRequestBase httpRequest = null;

			// Any method value other than METHOD_GET takes the POST branch.
			if (method == METHOD_GET) {
				HttpParams params = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
				HttpConnectionParams.setSoTimeout(params, TIME_OUT);
				params.setParameter("http.protocol.cookie-policy", "compatibility");

				// For GET, parameters become client HttpParams entries, not query-string pairs, so
				// query data travels only in the URL.
				if (parameters != null) {
					Iterator iterator = parameters.entrySet().iterator();

					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						params.setParameter((String) entry.getKey(), entry.getValue());
					}
				}
				httpRequest = new HttpGet(address);
			} else {
				/* POST */

				HttpPost httpPost = new HttpPost(address);
				List params = new ArrayList();
				if (parameters != null) {
					Iterator iterator = parameters.entrySet().iterator();
					do {
						if (!iterator.hasNext()) {
							break;
						}
						Map.Entry entry = (Map.Entry) iterator.next();
						// Keys and values must be Strings, or a ClassCastException reaches the
						// listener as a failure; a null or empty map sends an empty form body.
						params.add(new BasicNameValuePair((String) entry.getKey(), (String) entry.getValue()));
					} while (true);
				}
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				httpRequest = httpPost;
			}

			// Uses the Locale.toString form, for example en_US.
			httpRequest.addHeader("Accept-Language", Locale.getDefault().toString());
			if (sUserAgent != null) {
				httpRequest.addHeader("User-Agent", sUserAgent);
			}

			// Each header value must be a List of Strings, and every element adds its own header,
			// so Accept mapped to [a, b] sends two Accept headers.
			if (headers != null) {
				Iterator iterator = headers.entrySet().iterator();
				do
				{
					if (!iterator.hasNext())
						break;
					Map.Entry entry = (Map.Entry) iterator.next();
					List value = (List) entry.getValue();
					for (int j = 0; j < value.size(); j++) {
						httpRequest.addHeader((String) entry.getKey(), (String) value.get(j));
					}
				} while (true);
			}

			HttpResponse httpResponse = httpClient.execute(httpRequest, httpContext);
			if (withCookie) {
				Header[] cookieHeaders = httpResponse.getHeaders("SET-COOKIE");
				/* Cookie を保存 */
				CookieManager cm = getCookieManager(context);
				for (int i = 0; i < cookieHeaders.length; i++) {
					// Cookies are stored under the re-encoded address, not the one the caller
					// passed.
					cm.setCookie(address, cookieHeaders[i].getValue());
				}
				cm.removeExpiredCookie();
				CookieSyncManager.getInstance().sync();
			}
			// The client travels with the result so that it can be shut down once the content has
			// been consumed.
			// A response without a body (204, say) has no entity, and its content is null.
			return new HttpResult(httpResponse, httpClient, httpResponse.getEntity() == null ? null : httpResponse.getEntity().getContent());

		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Returns as soon as the thread is started; the maps and listener are held by reference and
	 * read later on that thread.
	 */
	public static final void innerGetAsyncHttp(int method, String url, Map headers, Map parameters, OnGetAsyncHttpListener listener, boolean withCookie, Context context) {
		AsyncHttpThread thread = new AsyncHttpThread(method, withCookie, context);
		thread.url = url;
		thread.headers = headers;
		thread.parameters = parameters;
		thread.listener = listener;
		thread.start();
	}

	public static final void postAsyncHttp(String url, Map headers, Map parameters, OnGetAsyncHttpListener listener) {
		innerGetAsyncHttp(METHOD_POST, url, headers, parameters, listener, false, null);
	}

	public static final void postAsyncHttpWithCookie(String url, Map headers, Map parameters, OnGetAsyncHttpListener listener, Context context) {
		innerGetAsyncHttp(METHOD_POST, url, headers, parameters, listener, true, context);
	}

	/**
	 * Static, so it applies to every request built after the call, whoever made it.
	 */
	public static void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}

	/* Rethrows any throwable without having to declare it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so a checked exception is thrown unchanged; the
		// RuntimeException return type only lets callers write throw rethrow(...), and nothing is
		// ever returned.
		throw (T) thrown;
	}
}
