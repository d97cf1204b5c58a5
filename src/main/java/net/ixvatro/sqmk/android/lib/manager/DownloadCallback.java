package net.ixvatro.sqmk.android.lib.manager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.EofSensorInputStream;

/**
 * Decodes a downloaded resource into its file with the ResourceManager's key while the content can
 * still be read, then tells the listener. Only a 200 response counts as a success.
 */
public class DownloadCallback implements NetUtils.OnGetAsyncHttpListener {

	private ResourceManager mManager;

	private String mFilePath;

	private ResourceManager.OnResourceManagerEventListener mListener;

	private String mUrl;

	public DownloadCallback(ResourceManager manager, String filePath,
			ResourceManager.OnResourceManagerEventListener listener, String url) {
		mManager = manager;
		mFilePath = filePath;
		mListener = listener;
		mUrl = url;
	}

	@Override
	public void onReceive(String url, HttpResponse response, InputStream content,
			NetUtils.GetAsyncHttpException ex) {
		boolean tSuccess = false;
		Exception tError = ex;
		if (response != null
				&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				// Kept while reading, so that AbortTask can abort the connection.
				if (content instanceof EofSensorInputStream) {
					mManager.mDownloadStream = (EofSensorInputStream) content;
				}
				OutputStream tOut = new FileOutputStream(mFilePath);
				try {
					tSuccess = mManager.innerLoadDecode(mManager.getResKey(), content,
							tOut, mUrl, response.getEntity().getContentLength());
				} finally {
					mManager.mDownloadStream = null;
					tOut.close();
				}
			} catch (Exception e) {
				tError = e;
			}
		}
		if (mListener != null) {
			mListener.onLoaded(mUrl, mFilePath, tSuccess, tError);
		}
	}
}
