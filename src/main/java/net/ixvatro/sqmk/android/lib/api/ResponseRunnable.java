package net.ixvatro.sqmk.android.lib.api;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Hands one response to its API on the UI thread. A non-null response goes to responceApi, then
 * checkResult calls responceSuccess or responceFail; no response gives responceFail(null). A signed
 * response that fails its check counts as no response.
 */
class ResponseRunnable implements Runnable {
	private ApiBase mApi;

	JSONObject json;
	HttpResponse httpResponse;
	String body;

	ResponseRunnable(ApiBase api) {
		mApi = api;
	}

	@Override
	public void run() {
		mApi.getResult(json);
		if (!mApi.checkOth(body, httpResponse)) {
			json = null;
			mApi.getResult(null);
		}
		if (json != null) {
			mApi.responceApi(json);
		}
		mApi.checkResult(json);
	}
}
