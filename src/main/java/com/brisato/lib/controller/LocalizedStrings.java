package com.brisato.lib.controller;

import android.content.Context;

/**
 * The SDK's texts by index, in Chinese or English after LanguageHelper.
 */
public class LocalizedStrings {

    /**
     * An index without a text gives "".
     */
    public static String getString(Context context, int index) {
        boolean chinese = LanguageHelper.getLanguage(context) == 1;
        switch (index) {
        case 0:
            return chinese ? "确定停止下载吗？" : "Stop the download?";
        case 1:
            return chinese ? "下载失败" : "The download failed.";
        case 2:
            return chinese ? "正在准备下载…" : "Preparing the download…";
        case 3:
            return chinese ? "正在下载更新…" : "Downloading the update…";
        case 4:
            return chinese ? "正在下载必需的更新…" : "Downloading the required update…";
        case 8:
            return chinese ? "更新" : "Update";
        case 11:
            return chinese ? "停止下载" : "Stop download";
        default:
            return "";
        }
    }
}
