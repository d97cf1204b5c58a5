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

	public static String www(String srcUrl) {
		return Ugh.www(srcUrl);
	}

	public void decode(
			byte[] header, InputStream is, OutputStream os, long length) {
		Ugh.ktkr(header, is, os, length);
	}

	public void encode(byte[] src, InputStream is, OutputStream os) {
		Ugh.kwsk(src, is, os);
	}
	
	public long read(InputStream is, OutputStream os, NetReadEventListener listener,
			int parts_no, boolean isPRTS) {
		return Ugh.pgr2(is, os, listener, parts_no, isPRTS);
	}
}
