/*
 * Fetches a resource list and key from a server, downloads resource files into app-private
 * storage, decodes stored data with a key, and encodes data back. take issues a ResList call with
 * this object as its listener; onReceived then sets mResKey from the reply (hex-decoded) or clears
 * it, and passes the key to the caller's listener. Every load and save method uses mResKey, so
 * their results depend on whether take has finished. keyToString and stringToKey convert keys to
 * and from hex text, XORing each byte with a one-byte seed that createSeed builds once and all
 * instances share. Downloaded file paths go into a shared static list and a per-instance list so
 * the files can be deleted later.
 */
package net.ixvatro.sqmk.android.lib.manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.content.Context;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.ResItem;
import net.ixvatro.sqmk.android.lib.api.ResList;
import net.ixvatro.sqmk.android.lib.utils.ResDecoder;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.apache.http.conn.EofSensorInputStream;

public class ResourceManager extends ApiBaseManager implements
		ResList.OnResListEventListener {

	/**
	 * Zero means not yet computed; createSeed turns a zero sum into -1, so after one successful
	 * run it is never zero again.
	 */
	private static byte sSeed = 0;

	private static String sFirstSecretKey = "";

	/**
	 * Paths of files downloaded by every instance in the process; clearResources deletes those
	 * that still exist.
	 */
	static ArrayList sFilenames = new ArrayList();

	/** The files this instance downloaded, which its finalize deletes. */
	private final ArrayList mFilenames = new ArrayList();

	OnResourceManagerEventListener mListener;

	/**
	 * Key handed to the decoder and encoder; set by the constructor, replaced or nulled by
	 * onReceived, and passed to listeners.
	 */
	private byte[] mResKey;

	long mProgressInterval = 1000;
	long mLastTick = -1;

	EofSensorInputStream mDownloadStream = null;

	byte[] mFirstKey;

	/**
	 * With no key given, the key is the padded Android ID hash taken as 32 ISO-8859-1 character
	 * bytes, not hex-decoded; mFirstKey, by contrast, is the hex-decoded first key, 16 bytes long.
	 */
	public ResourceManager(byte[] key) {
		sFirstSecretKey = InfoManager.getInfoManager().getFirstKey();
		this.mFirstKey = hexToBytes(sFirstSecretKey);

		if (key == null) {
			try {
				String tAndroidIdHash = paddingKey(ApiBase.getInfoManager()
						.getAndroidIdHash());
				if (tAndroidIdHash == null) {
					tAndroidIdHash = sFirstSecretKey;
				}
				mResKey = tAndroidIdHash.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				mResKey = null;
			}
		} else
			mResKey = key;
		createSeed();
	}

	/**
	 * Passes the current mResKey, which is why onReceived updates the key before calling this.
	 */
	private void callListener(final ApiHandle handle, final Exception e) {
		if (mListener != null) {
			mListener.onReceived(this, handle, mResKey, e);
		}
	}

	public static void clearResources() {
		for (int i = 0; i < sFilenames.size(); i++) {
			String tFilename = (String) sFilenames.get(i);
			File tLocalFile = new File(tFilename);
			if (tLocalFile.exists()) {
				tLocalFile.delete();
			}
		}
	}

	/** Derives a one-byte seed from the sum of the Android ID hash bytes. */
	private static void createSeed() {
		if (sSeed == 0) {
			ByteArrayOutputStream tOut = new ByteArrayOutputStream();
			try {
				String tAndroidIdHash = ApiBase.getInfoManager()
						.getAndroidIdHash();
				if (tAndroidIdHash == null) {
					tAndroidIdHash = sFirstSecretKey;
				}
				tOut.write(tAndroidIdHash.getBytes("ISO-8859-1"));
				byte[] tSeeds = tOut.toByteArray();
				// Byte addition wraps modulo 256: for example, bytes 0x80 and 0x80 sum to 0, which
				// the check below turns into -1.
				for (int i = 0; i < tSeeds.length; i++) {
					sSeed += tSeeds[i];
				}
				if (sSeed == 0)
					sSeed = -1;
			} catch (Exception e) {
				IXVATROApplication.printStackTrace(null, e);
			}
		}
	}

	/**
	 * Pads the hex key to 32 digits and converts it to a byte array.
	 */
	private byte[] hexToBytes(String hexKey) {
		hexKey = paddingKey(hexKey);
		ByteArrayOutputStream tOut = new ByteArrayOutputStream();
		// Each pair of digits becomes one byte, so 32 digits give 16 bytes; a non-hex pair makes
		// parseInt throw NumberFormatException.
		for (int i = 0; i < hexKey.length(); i += 2) {
			String tHex = hexKey.substring(i, i + 2);
			int tByte = Integer.parseInt(tHex, 16);
			tOut.write(tByte);
		}
		return tOut.toByteArray();
	}

	/**
	 * Writes the plain data from iIn to iOut and returns false on failure instead of throwing;
	 * iLength only feeds the progress percentage.
	 */
	final boolean innerLoadDecode(final byte[] iKey, final InputStream iIn,
			final OutputStream iOut, final String prefix, final long iLength) {
		boolean hasKey = false;
		for (int i = 0; i < iKey.length; i++)
			hasKey |= iKey[i] != 0;
		// an all-zero key means the data is copied unchanged
		if (!hasKey) {
			boolean tReturn = true;
			try {
				long tCount = 0;
				byte[] tBuffer = new byte[1024];
				while (true) {
					int tLen = iIn.read(tBuffer);
					// A zero-length read is retried; only a negative count ends the loop.
					if (tLen == 0)
						continue;
					else if (tLen < 0)
						break;

					tCount += tLen;
					// Progress is reported only for network download streams: 512 of 2048 bytes
					// gives 25.
					if (iIn instanceof EofSensorInputStream) {
						if (mListener != null) {
							mListener.onProgress(prefix, tCount, iLength,
									(int) ((double) tCount / iLength * 100));
						}
					}

					iOut.write(tBuffer, 0, tLen);
				}
			} catch (Exception e) {
				tReturn = false;
			}
			return tReturn;
		}

		// With a key, decoding takes two passes: ResDecoder.read copies the input into a temporary
		// private file and returns a length, then decode reads that file back with the key.
		boolean tReturn = true;
		File tTmpFile = null;
		try {
			// The temporary file is named by the current time in milliseconds, lives in the app's
			// private files directory, and is deleted in the finally block whether or not decoding
			// worked.
			String tTmpFilename = String.valueOf(new Date().getTime());
			tTmpFile = ApiBase.getContext().getFileStreamPath(tTmpFilename);
			long tLen = 0;
			ResDecoder tDecoder = new ResDecoder();
			OutputStream tOut = ApiBase.getContext().openFileOutput(
					tTmpFilename, Context.MODE_PRIVATE);
			try {
				tLen = tDecoder
						.read(
								iIn,
								tOut,
								iIn instanceof EofSensorInputStream ? new DecodeProgressCallback(
										this, prefix, this) : null, 8, true);
			} catch (Exception e) {
				tReturn = false;
			} finally {
				// The output is closed before the file is reopened for reading, so every written
				// byte is in the file.
				tOut.close();
			}
			// Decoding runs only when the first pass succeeded.
			if (tReturn) {
				InputStream tInput = ApiBase.getContext().openFileInput(
						tTmpFilename);
				try {
					tDecoder.decode(iKey, tInput, iOut, tLen);
				} finally {
					tInput.close();
				}
			}
		} catch (Exception e) {
			tReturn = false;
			IXVATROApplication.printStackTrace(this, e);
		} finally {
			if (tTmpFile != null)
				tTmpFile.delete();
		}
		return tReturn;
	}

	/**
	 * Each byte is XORed with the seed and written as two lowercase hex digits: with seed 0x05,
	 * byte 0x12 gives 0x17, so "17", and byte 0x05 gives 0, padded to "00". The mask drops the
	 * sign bits a negative result would carry.
	 */
	public static String keyToString(byte[] key) {
		if (key != null) {
			createSeed();
			StringBuilder tKeyString = new StringBuilder();
			for (int i = 0; i < key.length; i++) {
				String tHex = Integer.toHexString((key[i] ^ sSeed) & 0xFF);
				if (tHex.length() < 2) {
					tHex = "0" + tHex;
				}
				tKeyString.append(tHex);
			}
			return tKeyString.toString();
		} else {
			return null;
		}
	}

	public boolean loadDecode(InputStream input, OutputStream out) {
		return innerLoadDecode(mResKey, input, out, "", 0);
	}

	/**
	 * Decodes into a private app file, which is closed even when decoding fails; exceptions from
	 * opening are logged and give false.
	 */
	public boolean loadDecodeToInternal(InputStream input, String iFilename) {
		boolean tReturn = false;
		try {
			OutputStream tOut = ApiBase.getContext().openFileOutput(iFilename,
					Context.MODE_PRIVATE);
			try {
				tReturn = innerLoadDecode(mResKey, input, tOut, "", 0);
			} finally {
				tOut.close();
			}
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
		}
		return tReturn;
	}

	/**
	 * Both names refer to files in the app's private files directory; the input is closed after
	 * delegating.
	 */
	public boolean loadDecodeToInternal(String inputFilePath,
			String outputFilePath) {
		InputStream tIn;
		boolean tResult = false;
		try {
			tIn = ApiBase.getContext().openFileInput(inputFilePath);
			try{
				tResult = loadDecodeToInternal(tIn, outputFilePath);
			} finally {
				tIn.close();
			}
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
		}

		return tResult;
	}

	/**
	 * Left-pads with '0' and keeps the first 32 characters: "abc" becomes 29 zeros followed by
	 * "abc", and a 40-character key loses its last 8.
	 */
	private String paddingKey(String resKey) {
		if (resKey == null)
			resKey = "";
		StringBuilder tPadding = new StringBuilder(resKey);
		while (tPadding.length() < 32) {
			tPadding.insert(0, "0");
		}
		return tPadding.toString().substring(0, 32);
	}

	/**
	 * Inverse of keyToString: each hex pair is parsed and XORed with the same seed, so "17" with
	 * seed 0x05 gives 0x12 back.
	 */
	public static byte[] stringToKey(String keyString) {
		if (keyString != null) {
			createSeed();
			ByteArrayOutputStream tOut = new ByteArrayOutputStream();
			for (int i = 0; i < keyString.length(); i += 2) {
				String tHex = keyString.substring(i, i + 2);
				byte tByte = (byte) (Integer.parseInt(tHex, 16) ^ sSeed);
				tOut.write(tByte);
			}
			return tOut.toByteArray();
		} else {
			return null;
		}
	}

	public void abort() {
		// AbortTask runs on a new thread, so this call returns at once.
		new Thread(new AbortTask(this)).start();
	}

	public void download(String iUrl, String iFilename,
			OnResourceManagerEventListener iListener) {
		File file = ApiBase.getContext().getFileStreamPath(iFilename);
		// The absolute path is recorded so clearResources, and this instance's finalize, can
		// delete the file later.
		sFilenames.add(file.getAbsolutePath());
		mFilenames.add(file.getAbsolutePath());
		// The download is asynchronous; DownloadCallback receives the path, the listener and the
		// URL.
		downloadEx(iUrl, file.getPath(), iListener);
		file.deleteOnExit();
	}

	public void download(ResItem iItem, OnResourceManagerEventListener iListener) {
		download(iItem.getResUrl(), iItem.getFilename(), iListener);
	}

	public void downloadEx(String url, String filePath,
			OnResourceManagerEventListener iListener) {
		NetUtils.getAsyncHttp(url, ApiBase.getDefaultHeaders(), null,
				new DownloadCallback(this, filePath, iListener, url));
	}

	@Override
	public void finalize() {
		// Only this instance's files: clearResources deletes every instance's.
		for (int i = 0; i < mFilenames.size(); i++) {
			new File((String) mFilenames.get(i)).delete();
		}
	}

	public int getErrorCode(ApiHandle h) {
		ResList l = (ResList) h.getApiBase(ResList.class);
		return l.getErrCode();
	}

	/**
	 * Never returns null: a null handle, a handle without a ResList, or a list with no items each
	 * give a new empty list.
	 */
	public List getItems(ApiHandle iHandle) {
		List tItems = null;
		if (iHandle == null)
			tItems = new ArrayList();
		else {
			ResList tRes = (ResList) iHandle.getApiBase(ResList.class);
			if (tRes != null) {
				tItems = tRes.getItems();
			}
			if (tItems == null)
				tItems = new ArrayList();
		}
		return tItems;
	}

	public long getProgressInterval() {
		return mProgressInterval;
	}

	public byte[] getResKey() {
		return mResKey;
	}

	public ResList getResList(ApiHandle h) {
		// Returns null for a null handle instead of throwing.
		return h == null ? null : (ResList) h.getApiBase(ResList.class);
	}

	@Override
	public void onReceived(ResList iApi, Exception iError) {
		ApiHandle tHandle = new ApiHandle(iApi, ResList.class);
		// Success needs both the ResList error code and getSuccess on the handle.
		if (iApi.getErrCode() == ResList.ERROR_SUCCESS && getSuccess(tHandle)) {
			String tResKey = iApi.getResKey();
			// When the reply has no key, the existing mResKey is kept.
			if (tResKey != null) {
				mResKey = hexToBytes(tResKey);
			}
			callListener(tHandle, iError);
		} else {
			// Failure clears the key, so listeners receive null.
			mResKey = null;
			callListener(tHandle, iError);
		}
	}

	public boolean saveEncode(InputStream in, long size, OutputStream out) {
		boolean tResult = true;
		String tTmpFilename = String.valueOf(new Date().getTime());
		File tTmpFile = ApiBase.getContext().getFileStreamPath(tTmpFilename);
		try {
			// 8-byte little-endian length header
			for (int i = 0; i < 8; i++) {
				// For example, size 0x0102 writes 02 01 followed by six zero bytes.
				out.write((byte) (size & 0xFF));
				size = size >> 8;
			}

			ResDecoder coder = new ResDecoder();
			coder.encode(mResKey, in, out);
			// Closes the input but not out; the caller owns out.
			in.close();

		} catch (Exception e) {
			tResult = false;
			IXVATROApplication.printStackTrace(this, e);
		} finally {
			tTmpFile.delete();
		}
		return tResult;
	}

	public boolean saveEncodeToIntenal(InputStream in, long size,
			String filePath) {
		boolean tResult = false;
		try {
			OutputStream tOut = ApiBase.getContext().openFileOutput(filePath,
					Context.MODE_PRIVATE);
			// The output is closed only when saveEncode returns normally; saveEncode catches its
			// own exceptions.
			tResult = saveEncode(in, size, tOut);
			tOut.close();
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
		}
		return tResult;
	}

	public void setProgressInterval(long progressInterval) {
		this.mProgressInterval = progressInterval;
	}

	public void take(String iUrl, OnResourceManagerEventListener iListener) {
		// The listener is stored before the call so that onReceived and callListener can reach it.
		mListener = iListener;
		try {
			new ApiHandle(new ResList(iUrl, this, false), ResList.class)
					.call();
		} catch (ApiException e) {
			IXVATROApplication.printStackTrace(this, e);
			// On a failed call the listener gets a null handle and the exception.
			callListener(null, e);
		}
	}

	/**
	 * Callbacks for key replies, finished downloads and progress; the last argument of onProgress
	 * is a percentage.
	 */
	public interface OnResourceManagerEventListener {
		void onReceived(ResourceManager iApi, ApiHandle iHandle, byte[] resKey,
				Exception iError);

		void onLoaded(String iUrl, String iFilePath, boolean iSuccess,
				Exception iError);

		void onProgress(String prefix, long current, long max, int progress);
	}
}
