/*
 * Wraps one named SharedPreferences file with typed getters and putters. The constructor opens the
 * file only when it gets a non-null context; otherwise prefs stays null and every method falls
 * back: getters return null, -1 or the caller's default, and putters and clearAll do nothing. Each
 * write opens its own editor and ends with apply(), so readers of this instance see the value at
 * once while the disk write happens later.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class PrefsStore {
    private SharedPreferences prefs;
    /**
     * The constructor replaces this with its argument whenever a context is given, so this default
     * name is never opened.
     */
    private String prefsName = "pref_base";
    private Context mContext;

    public PrefsStore(Context context, String prefsName) {
        if (context == null) {
            return;
        }
        mContext = context;
        this.prefsName = prefsName;
        // API 11 and later open the file in multi-process mode; older releases use private mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            prefs = mContext.getSharedPreferences(this.prefsName, Context.MODE_MULTI_PROCESS);
        else
            prefs = mContext.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        if (prefs == null) {
            return null;
        }
        return prefs.getString(key, null);
    }

    public int getInt(String key) {
        if (prefs == null) {
            return -1;
        }
        // -1 stands both for a missing key and for unavailable preferences, and it can't be told
        // apart from a stored -1; getIntOrDefault lets the caller pick the fallback.
        return prefs.getInt(key, -1);
    }

    public long getLong(String key) {
        if (prefs == null) {
            return -1;
        }
        return prefs.getLong(key, -1);
    }

    public void putLong(String key, long value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(key, value);
        e.apply();
    }

    public void putInt(String key, int value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(key, value);
        e.apply();
    }

    /**
     * Returns defValue when the key is missing or preferences are unavailable.
     */
    public int getIntOrDefault(String key, int defValue) {
        if (prefs == null) {
            return defValue;
        }
        return prefs.getInt(key, defValue);
    }

    public void putString(String key, String value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, value);
        e.apply();
    }

    public void clearAll() {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        e.clear();
        e.apply();
    }

    public String getStringOrDefault(String key, String defValue) {
        if (prefs == null) {
            return defValue;
        }
        return prefs.getString(key, defValue);
    }
}
