package com.brisato.lib;

import android.content.Context;

import java.util.Locale;

/**
 * Sorts the language of the context's configuration into the types the SDK's texts use.
 */
public class LocaleUtil {
    public static final int SIMPLIFIED_CHINESE = 1;
    public static final int TRADITIONAL_CHINESE = 2;
    /**
     * Any other language; these are written with spaces between words.
     */
    public static final int OTHER = 3;

    /**
     * @param traditional whether traditional Chinese (Taiwan, Hong Kong, Macao) is told apart
     *                    from simplified; if not, both give 1
     */
    public static int getLocaleType(Context context, boolean traditional) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (!"zh".equals(locale.getLanguage())) {
            return OTHER;
        }
        String country = locale.getCountry();
        if (traditional && ("TW".equals(country) || "HK".equals(country) || "MO".equals(country))) {
            return TRADITIONAL_CHINESE;
        }
        return SIMPLIFIED_CHINESE;
    }
}
