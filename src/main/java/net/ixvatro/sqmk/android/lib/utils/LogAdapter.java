/*
 * A static logger that writes to android.util.Log under one tag and repeats each message to
 * registered listeners. init sets the tag and the switch. Until init is called with true, d, e and
 * w do nothing, and no listener is called either.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LogAdapter {

	static public final int TYPE_DEBUG		= 0;
	static public final int TYPE_ERROR		= 1;
	static public final int TYPE_WARNING	= 2;

	static public interface LogListener {
		public void OnLog(int type, String msg);
	}

	private static boolean sIsDebug = false;

	private static String	sName = "";

	/**
	 * Registered LogListeners, each held at most once.
	 */
	private static List sListeners = new ArrayList();

	public static final
	void d(Object... msgs) {
		log(TYPE_DEBUG, msgs);
	}

	public static final
	void e(Object... msgs) {
		log(TYPE_ERROR, msgs);
	}

	public static final
	void w(Object... msgs) {
		log(TYPE_WARNING, msgs);
	}

	public static final
	void init(String modName, boolean isdebug) {
		sName = modName;
		sIsDebug = isdebug;
	}

	private static void log(int type, Object... msgs) {
		
		if (sIsDebug) {
			// Each argument gets a leading space, a null shows as "(null)", and the first space is
			// removed: d("a", null, 3) logs "a (null) 3".
			StringBuilder build = new StringBuilder();
			for (int idx = 0; idx < msgs.length; idx++) {
				Object msg = msgs[idx];
				if (msg == null) {
					build.append(" (null)");
				} else {
					build.append(" " + msg);
				}
			}

			if (build.length() > 0) {
				build.deleteCharAt(0);
			}

			String message = build.toString();

			try {
				// A type outside the three constants is not written to Log but still reaches the
				// listeners.
				switch (type) {
				case TYPE_DEBUG:
					Log.d(sName, message);
					break;
				case TYPE_ERROR:
					Log.e(sName, message);
					break;
				case TYPE_WARNING:
					Log.w(sName, message);
					break;
				}

				// An exception from Log or from a listener is discarded, and the remaining
				// listeners are skipped.
				for (int idx = 0; idx < sListeners.size(); idx++) {
					LogListener listener = (LogListener)sListeners.get(idx);
					listener.OnLog(type, message);
				}
			} catch (Exception e) {
			}
		}
	}

	public static final
	void addListener(LogListener listener) {
		// Duplicates by equals are ignored.
		int idx = sListeners.indexOf(listener);
		if (idx < 0) {
			sListeners.add(listener);
		}
	}

	public static final
	void removeListener(LogListener listener) {
		// Removes at most one entry; a listener that was never added is ignored.
		sListeners.remove(listener);
	}
}
