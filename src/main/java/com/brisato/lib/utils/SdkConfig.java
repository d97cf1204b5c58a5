/*
 * Holds SDK-wide settings as public fields with built-in defaults and fills them from a key=value
 * asset file. getInstance() creates one shared object on first use, under the class lock.
 * loadConfig() then reads the asset through loadConfigMap, parses each known key with its own
 * fallback and range checks, and logs the result through toString(). isLaunchActivity() is a
 * separate static check, used by the recommendation service, for whether a context is the app's
 * launcher activity.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.brisato.lib.controller.GlobalLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

/**
 * 主配置文件，根据此配置里面的选项判断各个模块的开启或关闭
 */
public final class SdkConfig {
	/**
	 * Mirrors GlobalLog.DEBUG after loadConfig, and also lifts the lower bounds on the two check
	 * intervals.
	 */
	public boolean DEBUG = false;
	public boolean testServer = false;
	/**
	 * Private with no getter; loadConfig sets it and toString reports it.
	 */
	private boolean hostMode = false;
	
	public boolean supportLr2 = false;

	// 是否是工厂测试版本
	public boolean factoryTest = false;
	
	
	public boolean remoteGame = false;
	
	// 是否是vr模式
	public boolean vrMode = false;
	
	// 全屏模式
	public boolean fullScreenMode = true;
	
	// 自动检测驱动
	public boolean checkDriver = true;
	
	// 自动检测连接状态
	public boolean autoCheckConn = false;
	
	// 自动显示配置教程
	public boolean autoShowGuide = true;
	
	public boolean lockPlayer = false;
	
	public boolean enableTouchConfig = true;
	
	public boolean autoLoadMouse = false;
	public boolean supportMoreplayer = false;
	
	public boolean showOnlyLauncher = false;
	
	// 强制退出游戏界面
	public boolean selectForceExit = false;
	
	public boolean useBtnStart = false;
	
	public boolean backAddSelect = true;
	
	public boolean isDriver = false;
	
	// is tv device
	public boolean isTv = false;
	
	// use back_key as traditional select_key
	public boolean useBackSelect = false;
	
	// 返回按键键值
	public int backBtnKey = KeyEvent.KEYCODE_BUTTON_SELECT;
	
	// 确定进入游戏键值
	public int enterKey = KeyEvent.KEYCODE_BUTTON_X;
	
	// SDK版本
	public int sdkMode = 1;

	// 时间间隔配置，默认为30分钟
	public long intervalTime = 30 * 60 * 1000L;

	// 强制检测时间间隔，默认为time的十分之一
	public long forceCheckTime = intervalTime / 10;

	// 提示更新时间间隔，默认为720分钟(半天)
	public long updateTipTime = 720 * 60 * 1000L;
	
	// 检测显示的间隔，默认为60分钟
	public long checkShowTime = 60 * 60 * 1000L;

	// 渠道号，默认为 N0000
	public String channelCode = "N0000";

	// 版本代号
	public int brisatoCode = 1;

	private String packageName = "";

	private static SdkConfig instance;

	/**
	 * Strict flag parser: only "1" after trimming gives true, while null, "0" and any other text
	 * give false.
	 */
	private static boolean parseFlag(String flag) {
		if (flag == null) {
			return false;
		}
		if ("1".equals(flag.trim())) {
			return true;
		} else if ("0".equals(flag.trim())) {
			return false;
		}
		return false;
	}

	public static boolean isLaunchActivity(Context context) {
		String launchActivityName = getLaunchActivityName(context);
		// Compares the context's runtime class name with the class of the launch intent's
		// component, so it is true only for a context that is exactly the entry activity.
		// Subclasses, other contexts and a package with no launch intent give false.
		return launchActivityName != null && context != null && TextUtils.equals(
				context.getClass().getName(), launchActivityName);
	}
	
	// 获取入口activity的类名
	private static String getLaunchActivityName(Context context) {
		// Reads the package's own info only to get back its package name, then asks the package
		// manager for that package's launch intent.
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			String packageName = info.applicationInfo.packageName;
			Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			if (intent == null) {
				return null;
			}
			return intent.getComponent().getClassName();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * "1" gives true and "0" gives false; null or any other text, such as "yes", gives
	 * defaultValue.
	 */
	private static boolean parseFlagOrDefault(String flag, boolean defaultValue) {
		if (flag == null) {
			return defaultValue;
		}
		if ("1".equals(flag.trim())) {
			return true;
		} else if ("0".equals(flag.trim())) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * Created on first use under the class lock; the object keeps its declared defaults until
	 * loadConfig() is called on it.
	 */
	public static synchronized SdkConfig getInstance() {
		if (instance == null) {
			instance = new SdkConfig();
		}
		return instance;
	}

	private static Map<String, String> loadConfigMap(Context context, String configFile) {
		// Every path returns this map, so a missing asset yields an empty map, never null.
		Map<String, String> configMap = new Hashtable<String, String>();
		BufferedReader br = null;
		InputStream configStream = null;
		try {
			configStream = context.getAssets().open(configFile);
		} catch (IOException e) {
			e.printStackTrace();
			return configMap;
		}

		if (configStream == null) {
			return configMap;
		}
		br = new BufferedReader(new InputStreamReader(configStream));
		try {
			String config = null;
			while ((config = br.readLine()) != null) {
				// Each line is split on '=' and only the first two pieces count, so "a=b=c" gives
				// the value "b". Lines without '=', lines with an empty value and lines whose key
				// starts with '#' are skipped, and a later duplicate key replaces an earlier one.
				String[] parts = config.split("=");
				if (parts.length < 2) {
					continue;
				}
				String key = parts[0].trim();
				String value = parts[1].trim();
				if (value.length() == 0) {
					continue;
				}
				if (key.startsWith("#")) {
					continue;
				}
				configMap.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
			}
		}

		return configMap;
	}

	public final boolean loadConfig(Context context) {
		if (context == null) {
			return false;
		}
		// packageName is recorded before the asset is read, so it is set even when loading fails
		// and false is returned.
		packageName = context.getPackageName();

		String sdkConfigFile = "nibirusdk.config";
		Map<String, String> propertyMap = loadConfigMap(context, sdkConfigFile);

		// With no usable entries the method returns false and leaves every other field at its
		// current value.
		if (propertyMap == null || propertyMap.size() == 0) {
			return false;
		}

		String value = propertyMap.get("debug");
		// debug is read first because the range checks below depend on DEBUG; the same value also
		// sets the shared GlobalLog flag.
		if (value != null && value.trim().equals("1")) {
			DEBUG = GlobalLog.DEBUG = true;
			Log.v("BrisatoConfig", "enable dubug mode: " + DEBUG);
		} else {
			DEBUG = GlobalLog.DEBUG = false;
			Log.v("BrisatoConfig", "enable dubug mode: " + DEBUG);
		}

		value = propertyMap.get("checktime");
		if (value != null) {
			long checkTime = 30;
			try {
				checkTime = Long.parseLong(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Outside debug mode an interval under 10 minutes falls back to 30, and a non-numeric
			// value also keeps 30. Example: checktime=5 gives 30 min, so intervalTime is 1,800,000
			// ms; checktime=60 gives 3,600,000 ms and a forceCheckTime of 360,000 ms.
			if (checkTime < 10 && !DEBUG) {
				checkTime = 30L;
			}
			intervalTime = checkTime * 60 * 1000L;
			// Must be recomputed here, because the field initializer only derived it (180,000 ms)
			// from the default interval.
			forceCheckTime = intervalTime / 10;
			GlobalLog.v("set interval time: " + checkTime + " min");
		}
		
		
		value = propertyMap.get("brisato_check_time");
		if (value != null) {
			long checkTime = 60;
			try {
				checkTime = Long.parseLong(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Values below 1 minute revert to 60 unless debugging; for example, 0 gives 3,600,000
			// ms.
			if (checkTime < 1L && !DEBUG) {
				checkTime = 60L;
			}
			checkShowTime = checkTime * 60 * 1000L;
			GlobalLog.v("set brisato check interval time: " + checkTime + " min");
		}

		value = propertyMap.get("update_time");
		if (value != null) {
			long checkTime = 720;
			try {
				checkTime = Long.parseLong(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This key has no lower bound, so 0 or a negative value is stored as it is;
			// update_time=-1 gives -60,000 ms.
			updateTipTime = checkTime * 60 * 1000L;
			GlobalLog.v("set update display time: " + checkTime + " min");
		}

		value = propertyMap.get("class_version");
		if (value != null) {
			int code = 1;
			try {
				code = Integer.parseInt(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A non-numeric class_version still overwrites brisatoCode, with 1.
			brisatoCode = code;
			GlobalLog.v("set class version: " + code);
		} else {
			GlobalLog.v("set class version failed");
		}

		value = propertyMap.get("channel_code");
		if (value != null) {
			channelCode = value;
			GlobalLog.v("set channel version: " + channelCode);
		} else {
			GlobalLog.v("set channel version failed");
		}

		value = propertyMap.get("test_server");
		testServer = parseFlag(value);
		
		value = propertyMap.get("enter_key");
		if (value != null) {
			// A value that doesn't parse falls back to the button-X key code.
			int keyCode = KeyEvent.KEYCODE_BUTTON_X;
			try {
				keyCode = Integer.parseInt(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			enterKey = keyCode;
			GlobalLog.v("set enter key: " + enterKey);
		}
		
		value = propertyMap.get("unity_obj");
		
		value = propertyMap.get("host_mode");
		hostMode = parseFlag(value);
		
		value = propertyMap.get("support_lr2");
		supportLr2 = parseFlag(value);
		
		value = propertyMap.get("factory");
		factoryTest = parseFlag(value);
		
		value = propertyMap.get("remote_game");
		remoteGame = parseFlag(value);
		
		value = propertyMap.get("vr_mode");
		vrMode = parseFlag(value);
		
		value = propertyMap.get("full_screen_mode");
		// full_screen_mode, auto_check_driver and auto_show_guide use the strict parser, so a
		// missing key turns off their true defaults.
		fullScreenMode = parseFlag(value);

		value = propertyMap.get("auto_check_driver");
		checkDriver = parseFlag(value);
		
		value = propertyMap.get("auto_check_conn");
		autoCheckConn = parseFlag(value);
		
		value = propertyMap.get("auto_show_guide");
		autoShowGuide = parseFlag(value);
		
		value = propertyMap.get("lock_player");
		lockPlayer = parseFlag(value);
		
		value = propertyMap.get("enable_touch_config");
		// From here on the default-aware parser is used, so a missing or unknown value keeps the
		// given default, here true.
		enableTouchConfig = parseFlagOrDefault(value, true);
		
		value = propertyMap.get("auto_load_mouse");
		autoLoadMouse = parseFlagOrDefault(value, false);
		
		value = propertyMap.get("support_moreplayer");
		supportMoreplayer = parseFlagOrDefault(value, false);
		
		value = propertyMap.get("show_only_launcher");
		showOnlyLauncher = parseFlagOrDefault(value, false);
		
		value = propertyMap.get("select_force_exit");
		selectForceExit = parseFlagOrDefault(value, false);
		
		value = propertyMap.get("touch_game");
		parseFlagOrDefault(value, false);
		
		value = propertyMap.get("use_btn_start");
		useBtnStart = parseFlagOrDefault(value, false);
		
		value = propertyMap.get("back_add_select");
		backAddSelect = parseFlagOrDefault(value, true);
		
		value = propertyMap.get("is_driver");
		isDriver = parseFlagOrDefault(value, false);
		
		value = propertyMap.get("oversea");
		parseFlagOrDefault(value, false);
		
		value = propertyMap.get("is_tv");
		isTv = parseFlagOrDefault(value, false);
		
		value = propertyMap.get("use_back_select");
		useBackSelect = parseFlagOrDefault(value, false);
		// Runs after use_btn_start is parsed: without the start button, mouse loading is forced
		// on, whatever auto_load_mouse said.
		if (!useBtnStart) {
			autoLoadMouse = true;
		}
		
		// Case-sensitive: "google" gives 2, "brisato_google" gives 3, and anything else or a
		// missing key gives 1.
		value = propertyMap.get("sdk");
		if (value != null) {
			if (value.equals("google")) {
				sdkMode = 2;
			} else if (value.equals("brisato_google")) {
				sdkMode = 3;
			} else {
				sdkMode = 1;
			}
		} else {
			sdkMode = 1;
		}
		
		value = propertyMap.get("back_btn");
		if (value != null) {
			// Only "back" and "select" are recognised. Any other value leaves backBtnKey
			// unchanged, while a missing key resets it to the select button.
			if (TextUtils.equals(value, "back")) {
				backBtnKey = KeyEvent.KEYCODE_BACK;
			} else if (TextUtils.equals(value, "select")) {
				backBtnKey = KeyEvent.KEYCODE_BUTTON_SELECT;
			}
		} else {
			backBtnKey = KeyEvent.KEYCODE_BUTTON_SELECT;
		}

		GlobalLog.d(" ========== SDK CONFIG ============ ");
		GlobalLog.d(toString());
		GlobalLog.d(" ========== SDK CONFIG ============ ");
		return true;
	}

	@Override
	public final String toString() {
		// The fields from lockPlayer through useBackSelect, along with backBtnKey and enterKey,
		// are not included, so this log doesn't show them.
		return "BrisatoConfig [DEBUG=" + DEBUG + ", TEST_SERVER="
				+ testServer + ", HOST_MODE="
				+ hostMode + ", SUPPORT_LR2=" + supportLr2 + ", FACTORY_TEST="
				+ factoryTest + ", REMOTE_GAME=" + remoteGame + ", VR_MODE="
				+ vrMode + ", SUPPORT_FULL_SCREEN_MODE=" + fullScreenMode
				+ ", CHECK_DRIVER="
				+ checkDriver + ", AUTO_CONN_GUIDE=" + autoCheckConn
				+ ", AUTO_GAME_GUIDE=" + autoShowGuide + ", SDK_MODE=" + sdkMode
				+ ", INTERVAL_TIME=" + intervalTime
				+ ", FORCE_CHECK_TIME=" + forceCheckTime + ", UPDATE_TIP_TIME="
				+ updateTipTime + ", CHANNEL_CODE=" + channelCode
				+ ", BRISATO_CODE=" + brisatoCode 
				+ ", CHECK_SHOW_TIME=" + checkShowTime 
				+ ", PACKAGE_NAME="
				+ packageName + "]";
	}

}
