package com.brisato.lib.controller;

import android.content.Context;

import com.brisato.lib.LocaleUtil;

/**
 * The language the SDK's own texts are shown in: 1 for Chinese, 3 for any other language
 * (the texts are then English).
 */
public class LanguageHelper {

    public static int getLanguage(Context context) {
        return LocaleUtil.getLocaleType(context, false);
    }
}
