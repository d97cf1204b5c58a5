package net.ixvatro.sqmk.android.lib.manager;

import net.ixvatro.sqmk.android.lib.utils.NetReadEventListener;

/**
 * Relays the progress of a download that is being decoded to the ResourceManager's listener, at
 * most once per progress interval, and always at the end.
 */
public class DecodeProgressCallback implements NetReadEventListener {

	private ResourceManager mTimer;

	private String mPrefix;

	private ResourceManager mManager;

	/**
	 * timer holds the progress interval and the last tick, manager the listener; prefix is passed to
	 * onProgress.
	 */
	public DecodeProgressCallback(ResourceManager timer, String prefix, ResourceManager manager) {
		mTimer = timer;
		mPrefix = prefix;
		mManager = manager;
	}

	@Override
	public void onRead(long current, long max) {
		long tNow = System.currentTimeMillis();
		if (current < max && tNow - mTimer.mLastTick < mTimer.mProgressInterval) {
			return;
		}
		mTimer.mLastTick = tNow;
		if (mManager.mListener != null) {
			mManager.mListener.onProgress(mPrefix, current, max,
					(int) ((double) current / max * 100));
		}
	}
}
