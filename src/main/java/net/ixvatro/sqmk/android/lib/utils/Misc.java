/*
 * Static helpers for opening a URL in another app, MD5 and SHA-256 hex digests, reading a stream
 * into a string, skipping a stream up to a byte marker, random numbers and date parsing. The
 * digest methods share digestToHex, which writes each digest byte as two lowercase hex digits.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;

public class Misc {

	private static Boolean sIsDebugBuild = null;
	
	/**
	 * URLを指定して、ブラウザを起動します。
	 * @param url URL
	 */
	static public final void callBrowser(Context context, String url) {
		// Schedules an ACTION_VIEW intent through AlarmManager 500 ms ahead instead of starting it
		// directly. A null or empty url does nothing, and any failure goes to
		// IXVATROApplication.printStackTrace.
		try {
			if (url != null && !url.equals("")) {
				AlarmManager manager =
						(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
		        Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse(url));
		        // NEW_TASK lets a non-activity context start the activity.
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
		        PendingIntent pending = PendingIntent.getActivity(
		        		context.getApplicationContext(),
		        		0,
		        		intent,
		        		PendingIntent.FLAG_ONE_SHOT);
		        
		        manager.set(AlarmManager.ELAPSED_REALTIME,
		        		SystemClock.elapsedRealtime() + 500,
		        		pending);
			}

		} catch (Exception e) {
			IXVATROApplication.printStackTrace(null, e);
		}
		
	}
	
	private static final
	String digestToHex(MessageDigest messageDigest) {
		StringBuilder builder = new StringBuilder();
		byte[] data = messageDigest.digest();

		for (int idx = 0; idx < data.length; idx++) {
			// Masking with 0xFF turns the signed byte into 0..255: byte -1 gives "ff", and byte 5
			// gives "5", padded to "05". The result is 32 characters for MD5 and 64 for SHA-256.
			String hex = Integer.toHexString(0xFF & data[idx]);
			if (hex.length() < 2) {
				hex = "0" + hex;
			}
			builder.append(hex);
		}

		return builder.toString();
	}

	static public final
	String getMD5(InputStream input) throws IOException, NoSuchAlgorithmException {

		String result = "";
		MessageDigest md = MessageDigest.getInstance("MD5");
		
		try {
			int len;
			byte[] data = new byte[512];
			
			// Reads 512-byte chunks until the end of the stream; input is not closed here.
			while ((len = input.read(data, 0, data.length)) >= 0) {
				md.update(data, 0, len);
			}
			
			result = digestToHex(md);
		} catch (IOException ioe) {
			throw ioe;
		}

		return result;
	}
	
	static public final
	String getMD5(String data) throws UnsupportedEncodingException, NoSuchAlgorithmException {

		String result = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			md.update(data.getBytes("ISO-8859-1"));
			
			result = digestToHex(md);
		
		} catch (UnsupportedEncodingException usee) {
			throw usee;
		}
		
		return result;
	
	}

	static public final
	String getSHA256(String org) {
		// Returns null if hashing fails for any reason, including a null org.
		String result = null;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			
			md.update(org.getBytes("ISO-8859-1"));
			result = digestToHex(md);
		} catch (Exception e) {
		}

		return result;
	}
	
	static public final
	String getSHA256ForLegacyOSVer(String text) {
		String result = null;
		
		// Hashes a reduced Shift_JIS form of text and returns null on any failure.
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			
			byte[] data = text.getBytes("Shift_JIS");
			ByteArrayOutputStream byout = new ByteArrayOutputStream();

			for (int idx = 0; idx < data.length; idx++) {
				// Bytes 0..126 are kept. Signed -128..-96 (0x80..0xA0) and -32..-1 (0xE0..0xFF)
				// are taken as the first byte of a two-byte character: it becomes one '?' and its
				// second byte is skipped. Byte 127 and 0xA1..0xDF each become one '?'. So "a", one
				// two-byte character, then "b" hash as "a?b".
				if (data[idx] >= 0 && data[idx] <= 126) {
					// テンキー、アルファベット、その他記号
					byout.write(data[idx]);
				} else if (
						(data[idx] >= -128 && data[idx] <= -96)	||
						(data[idx] >= -32 && data[idx] < 0)) {
					// 漢字にあたる部分を「?」に置換する。
					byout.write('?');
					idx++;
				} else {
					// カナ／その他
					byout.write('?');
				}
			}
			byout.close();

			md.update(byout.toByteArray());
			result = digestToHex(md);

		} catch (Exception e) {
		}
		
		return result;
	}

	static public final
	String inputStreamToString(InputStream input, String charSet) {
		// Returns "" if reading or decoding fails, for example with an unsupported charSet. The
		// stream is not closed.
		String result = "";
		byte[] buf = new byte[1024];
		int len = 0;
		
		try {
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((len = input.read(buf)) >= 0) {
				bos.write(buf, 0, len);
			}
			result = bos.toString(charSet);
			
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 端末がデバッグビルドかどうか示す値を取得します。現在は常に false を返します。
	 */
	public static Boolean isDebugBuild(Context context, int versionCode) {
		return false;
	}
	
	/**
	 * 乱数を生成します。
	 */
	static public final
	int rand(int maxNumber) {
		// Yields 0..maxNumber-1; a maxNumber of 0 or less makes nextInt throw.
		return new Random().nextInt(maxNumber);
	}

	static public final
	void skipTo(OutputStream output, InputStream input,
			String securityStr, String charSet) {

		// Copies bytes from input to output up to and including the first match of securityStr's
		// bytes in charSet, leaving input just past the match. A null output only skips. Example:
		// with marker "AB" and input "xxABy", the window "xx" is written, then 'A' and 'B' slide
		// in and are written, and 'y' stays unread.
		if (securityStr != null) {
			byte[] marker = null;
			int lastIndex = 0;
			byte[] window = null;

			try {
				marker = securityStr.getBytes(charSet);
			} catch (UnsupportedEncodingException ignore) {
				
			}

			if (marker != null) {
				// An empty marker gives an empty window that equals it at once, so nothing is
				// read.
				lastIndex = marker.length - 1;
				window = new byte[marker.length];
				try {
					// The window is filled up to the marker's length, or as far as the stream goes.
					int filled = 0;
					int len = 0;
					while (filled < window.length && (len = input.read(window, filled, window.length - filled)) > 0) {
						filled += len;
					}
					if (output != null) {
						output.write(window, 0, filled);
					}
	
					// Stops quietly at the end of the stream, by which point every byte read has
					// been copied.
					while (!Arrays.equals(marker, window)) {
						int ch = input.read();
						if (ch < 0) {
							break;
						}
						// Shifts the window left by one and appends the new byte, so it always
						// holds the last marker.length bytes.
						for (int idx = 1; idx <= lastIndex; idx++) {
							window[idx - 1] = window[idx];
						}
						window[lastIndex] = (byte)ch;
						if (output != null) {
							output.write((byte)ch);
						}
					}
				} catch (IOException ioe) {
					
				}
			}
		}
	}
	
	
	final static public Date toDate(String dateString, String format) {
		// A new formatter is made for each call because SimpleDateFormat is not thread-safe; the
		// pattern uses the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Date result = null;

		try {
			result = formatter.parse(dateString);
		} catch (ParseException e) {
			
		}
		
		// null when dateString does not parse.
		return result;
	}

}
