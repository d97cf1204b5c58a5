// Stand-in for the Java face of the ixvatro library's native "sqmkex" library (its source is not
// part of this project); the natives are in stubs/native/sqmkex.c. The hidden strings and the
// resource cipher are not rebuilt: www returns its argument and the streams are copied as they are.
package net.ixvatro.sqmk.android.lib.utils;

import java.io.InputStream;
import java.io.OutputStream;

class Ugh
{
    /** Prepares the library; nothing to do here. */
    static native void thx();

    /** Returns the hex string as it is (nothing is decoded). */
    static native String www(String hex);

    /** Copies length bytes (or up to the end) from in to out. */
    static native void ktkr(byte[] key, InputStream in, OutputStream out, long length);

    /** Copies in to out. */
    static native void kwsk(byte[] key, InputStream in, OutputStream out);

    /**
     * Reads the 8-byte little-endian length header, copies the rest of in to out, telling listener
     * (when not null) after each block, and returns the header's length.
     */
    static native long pgr2(InputStream in, OutputStream out, NetReadEventListener listener, int partsNo, boolean isPRTS);
}
