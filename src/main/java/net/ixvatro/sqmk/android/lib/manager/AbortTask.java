package net.ixvatro.sqmk.android.lib.manager;

import java.io.IOException;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;

import org.apache.http.conn.EofSensorInputStream;

/**
 * Aborts the connection of the ResourceManager's running download, so that its read fails and
 * onLoaded reports the failure.
 */
public class AbortTask implements Runnable {

	private ResourceManager mManager;

	public AbortTask(ResourceManager manager) {
		mManager = manager;
	}

	@Override
	public void run() {
		EofSensorInputStream tIn = mManager.mDownloadStream;
		if (tIn != null) {
			try {
				tIn.abortConnection();
			} catch (IOException e) {
				IXVATROApplication.printStackTrace(this, e);
			}
		}
	}
}
