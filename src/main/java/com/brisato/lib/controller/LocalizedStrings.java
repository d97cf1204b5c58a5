/*
 * Maps a numeric text index to a fixed Chinese or English string; the language is checked on each
 * call, and an index with no case gives an empty string.
 */
package com.brisato.lib.controller;

import android.content.Context;

import com.brisato.lib.LocaleUtil;

/**
 * The SDK's texts by index, in Chinese or English after LanguageHelper.
 */
public class LocalizedStrings {

    /**
     * An index without a text gives "".
     */
    public static String getString(Context context, int index) {
        // Any language value other than LocaleUtil.SIMPLIFIED_CHINESE selects the English text.
        boolean chinese = LanguageHelper.getLanguage(context) == LocaleUtil.SIMPLIFIED_CHINESE;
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
        case 5:
            // Indexes 5, 6 and 7 are the guide screens that the info view delegates pass to
            // showText; each ends by saying that any key closes it.
            return chinese ? "未连接手柄。\n请打开手柄并与本设备配对。\n\n按任意键关闭。"
                    : "No gamepad is connected.\nSwitch your gamepad on and pair it with this device.\n\nPress any key to close.";
        case 6:
            return chinese ? "手柄玩法\n左摇杆或方向键：移动\nA：确定　B：返回\nSELECT：退出游戏\n\n按任意键关闭。"
                    : "Playing with a gamepad\nLeft stick or dpad: move\nA: confirm, B: back\nSELECT: leave the game\n\nPress any key to close.";
        case 7:
            return chinese ? "未安装手柄服务。\n请安装手柄驱动，然后重新启动游戏。\n\n按任意键关闭。"
                    : "The controller service is not installed.\nInstall the controller driver, then start the game again.\n\nPress any key to close.";
        case 8:
            return chinese ? "更新" : "Update";
        // Indexes 9 and 10 have no case, so, like any other unlisted or negative index, they give
        // "".
        case 11:
            return chinese ? "停止下载" : "Stop download";
        default:
            return "";
        }
    }
}
