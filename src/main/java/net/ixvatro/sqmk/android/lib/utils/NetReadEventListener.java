package net.ixvatro.sqmk.android.lib.utils;

/**
 * Told by the native reader (ResDecoder.read) how far it has read.
 */
public interface NetReadEventListener {
	/**
	 * Called after each block; current counts the bytes read after the header, max is the length
	 * that the header gives.
	 */
	public void onRead(long current, long max);
}
