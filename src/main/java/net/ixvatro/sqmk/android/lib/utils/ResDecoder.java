/*
 * Loads the native library sqmkex when the class is first used and passes each call straight to
 * the matching static method of Ugh, returning its result unchanged. Creating an instance calls
 * Ugh.thx first.
 */
package net.ixvatro.sqmk.android.lib.utils;

import java.io.InputStream;
import java.io.OutputStream;

public class ResDecoder {

	static {
		System.loadLibrary("sqmkex");
	}

	public ResDecoder() {
		Ugh.thx();
	}

	public static String www(String hex) {
		return Ugh.www(hex);
	}

	public void decode(
			byte[] key, InputStream is, OutputStream os, long length) {
		Ugh.ktkr(key, is, os, length);
	}

	public void encode(byte[] key, InputStream is, OutputStream os) {
		Ugh.kwsk(key, is, os);
	}
	
	public long read(InputStream is, OutputStream os, NetReadEventListener listener,
			int partsNo, boolean isPRTS) {
		return Ugh.pgr2(is, os, listener, partsNo, isPRTS);
	}
}
