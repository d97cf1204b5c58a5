package com.brisato.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brisato.lib.ControllerInfo;
import com.brisato.lib.controller.GlobalLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The push service's client. It binds the in-app command service like any CmdServiceManager and
 * keeps the push list that startCheckPushData fetches, a plain HTTP GET of a JSON list of
 * records (id, type, package, version_code, title, text, message, url, image, apk, controller),
 * in a PrefsStore. A push's state (displayed, handled) is kept per app: the pkg arguments name the
 * app the push is shown in, null meaning this one. Images and APKs are downloaded into the
 * package units, files/brisato/PACKAGE/ of this app.
 */
public final class PushManager extends CmdServiceManager implements CmdServiceListener {
	private final PrefsStore store;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// the tokens of the running downloads; stopDownload removes one
	private final Set<String> downloads = Collections.synchronizedSet(new HashSet<String>());
	private ServiceReadyListener readyListener;
	private ControllerInfoHelper.ControllerInfoListener infoListener;
	private DownloadProgressListener downloadListener;

	public PushManager(Context context, Handler handler) {
		super(context, handler);
		store = new PrefsStore(context, "brisato_push");
	}

	public void setServiceReadyListener(ServiceReadyListener listener) {
		readyListener = listener;
	}

	public void setControllerInfoListener(ControllerInfoHelper.ControllerInfoListener listener) {
		infoListener = listener;
	}

	public void setDownloadListener(DownloadProgressListener listener) {
		downloadListener = listener;
	}

	/**
	 * Binds the command service; the ready listener hears the result, a failed bind at once.
	 */
	public void connect() {
		setListener(this);
		if (!bindCommandService() && readyListener != null) {
			readyListener.onServiceReady(this, false);
		}
	}

	@Override
	public void onServiceStateChanged(CmdServiceManager manager, boolean connected) {
		if (readyListener != null) {
			readyListener.onServiceReady(this, connected);
		}
	}

	public void release() {
		setListener(null);
		unbindCommandService();
	}

	private String host(String pkg) {
		return pkg != null ? pkg : mContext.getPackageName();
	}

	private String key(String name, String pkg, long id) {
		return name + "_" + host(pkg) + "_" + id;
	}

	/**
	 * Fetches the push list of the game sub (kept as the gid) on a background thread and keeps it,
	 * then downloads the images it names that are not there yet; the controller info listener is
	 * told. A failed fetch keeps the old list.
	 */
	public void startCheckPushData(final String sub, final String url) {
		new Thread() {
			@Override
			public void run() {
				ByteArrayOutputStream list = new ByteArrayOutputStream();
				try {
					if (!get(url, list, null)) {
						return;
					}
					store.putString("list", new JSONArray(list.toString("UTF-8")).toString());
					store.putString("gid", sub);
				} catch (JSONException | IOException e) {
					GlobalLog.e("push list not kept: " + e);
					return;
				}
				for (PushData pd : load(null)) {
					PkgUnit unit = getPkgUnit(pd.packageName);
					if (unit != null && pd.imageName != null && !new File(pd.getImage(unit)).exists()) {
						save(pd.imageUrl, new File(pd.getImage(unit)), null);
					}
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (infoListener != null) {
							infoListener.onControllerInfoChanged();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The kept list, each push with its displayed flag in the app pkg.
	 */
	private List<PushData> load(String pkg) {
		List<PushData> list = new ArrayList<PushData>();
		try {
			JSONArray array = new JSONArray(store.getStringOrDefault("list", "[]"));
			for (int i = 0; i < array.length(); i++) {
				PushData pd = new PushData(array.getJSONObject(i));
				pd.displayed = store.getInt(key("displayed", pkg, pd.id)) == 1;
				list.add(pd);
			}
		} catch (JSONException e) {
			GlobalLog.e("bad push list: " + e);
		}
		return list;
	}

	/**
	 * The pushes not handled in the app pkg whose APK, if any, is newer than the installed one.
	 */
	public List<PushData> getAvailablePushList(String pkg) {
		List<PushData> list = new ArrayList<PushData>();
		for (PushData pd : load(pkg)) {
			if (store.getInt(key("state", pkg, pd.id)) <= 0 && getUpdateState(pd, pkg) >= 0) {
				list.add(pd);
			}
		}
		return list;
	}

	public PushData getPushData(int id, String pkg) {
		for (PushData pd : load(pkg)) {
			if (pd.id == id) {
				return pd;
			}
		}
		return null;
	}

	/**
	 * The available APK push for the package pkg itself (null: this app).
	 */
	public PushData findUpdateData(String pkg) {
		for (PushData pd : getAvailablePushList(null)) {
			if (pd.type >= 2 && TextUtils.equals(pd.packageName, host(pkg))) {
				return pd;
			}
		}
		return null;
	}

	/**
	 * The first available push of a package that is not installed.
	 */
	public PushData getGameInstallMsg() {
		for (PushData pd : getAvailablePushList(null)) {
			if (getUpdateState(pd, null) == 2) {
				return pd;
			}
		}
		return null;
	}

	public ControllerInfo getControllerInfo(String pn) {
		for (PushData pd : load(null)) {
			if (pd.controller != null && TextUtils.equals(pd.packageName, pn)) {
				return new ControllerInfo(pn, pd.controller);
			}
		}
		return null;
	}

	public String getGid() {
		return store.getStringOrDefault("gid", "");
	}

	/**
	 * See StatsController.getUpdateState; a push without a package is about the app gamePkg.
	 */
	public int getUpdateState(PushData pd, String gamePkg) {
		if (pd.type < 2) {
			return 0;
		}
		int installed = installedVersion(pd.packageName != null ? pd.packageName : host(gamePkg));
		if (pd.versionCode <= installed) {
			return -1;
		}
		return installed < 0 ? 2 : 1;
	}

	private int installedVersion(String pn) {
		try {
			return mContext.getPackageManager().getPackageInfo(pn, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * -1 when the push is no longer in the list or has been handled in the app gamePkg, else 0.
	 */
	public int checkPushStatus(PushData pd, String gamePkg) {
		if (getPushData((int) pd.id, gamePkg) == null || store.getInt(key("state", gamePkg, pd.id)) > 0) {
			return -1;
		}
		return 0;
	}

	/**
	 * Marks the push handled in the app pkg: closed without use (true) or used (false).
	 */
	public void updatePushState(int id, boolean closed, String pkg) {
		store.putInt(key("state", pkg, id), closed ? 2 : 1);
	}

	/**
	 * Keeps whether the push has been displayed in the app pkg.
	 */
	public void savePushData(PushData pd, String pkg) {
		store.putInt(key("displayed", pkg, pd.id), pd.displayed ? 1 : 0);
	}

	public void addStatItem(long pushId, int event) {
		String stat = "stat_" + pushId + "_" + event;
		store.putInt(stat, Math.max(store.getInt(stat), 0) + 1);
	}

	public void putConfig(String key, String value) {
		store.putString("config_" + key, value);
	}

	/**
	 * The unit of the package, or null for none.
	 */
	public PkgUnit getPkgUnit(String pn) {
		if (TextUtils.isEmpty(pn)) {
			return null;
		}
		return new PkgUnit(new File(mContext.getFilesDir(), "brisato/" + pn));
	}

	/**
	 * Deletes the package's unit with its downloads.
	 */
	public void removeCheckUnit(String pn) {
		File folder = new File(mContext.getFilesDir(), "brisato/" + pn);
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		folder.delete();
	}

	/**
	 * Keeps the units of the listed packages and deletes the others.
	 */
	public void syncCheckComponent(List units) {
		String[] names = new File(mContext.getFilesDir(), "brisato").list();
		if (names != null) {
			for (String name : names) {
				if (!units.contains(name)) {
					removeCheckUnit(name);
				}
			}
		}
	}

	/**
	 * A package was installed or removed: once it is installed, its downloads are deleted.
	 */
	public void notifyCheckChanged(String pn) {
		if (installedVersion(pn) >= 0) {
			removeCheckUnit(pn);
		}
	}

	/**
	 * Downloads the push's APK into its unit (baseDir + id + ".apk") on a background thread and
	 * reports 101, 102 with the progress, then 103, or -2 when the transfer fails and -3 when the
	 * file is no valid APK. A stopped download ends without a report and leaves no file.
	 */
	public void startDownload(final PushData pd, String pkg) {
		final PkgUnit unit = getPkgUnit(pd.packageName);
		final String token = pd.getToken();
		if (unit == null || !downloads.add(token)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				File file = new File(unit.baseDir + pd.id + ".apk");
				report(token, 101, 0, null);
				boolean saved = save(pd.apkUrl, file, token);
				if (!downloads.remove(token)) {
					file.delete();
				} else if (!saved) {
					report(token, -2, 0, null);
				} else if (!PackageUnit.isApkValid(pd, file)) {
					file.delete();
					report(token, -3, 100, null);
				} else {
					report(token, 103, 100, file.getAbsolutePath());
				}
			}
		}.start();
	}

	public void stopDownload(PushData pd, String pkg) {
		downloads.remove(pd.getToken());
	}

	private void report(String token, int state, int progress, String path) {
		final DownloadInfo info = new DownloadInfo();
		info.token = token;
		info.kind = 3;
		info.state = state;
		info.progress = progress;
		info.apkPath = path;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (downloadListener != null) {
					downloadListener.onDownloadProgress(info.kind, info.progress, info.apkPath, info);
				}
			}
		});
	}

	/**
	 * Downloads url into file; a failed download leaves no file.
	 */
	private boolean save(String url, File file, String token) {
		boolean saved = false;
		try (OutputStream out = new FileOutputStream(file)) {
			saved = get(url, out, token);
		} catch (IOException e) {
			GlobalLog.e("cannot write " + file + ": " + e);
		}
		if (!saved) {
			file.delete();
		}
		return saved;
	}

	/**
	 * Copies what url answers into out. With a download's token it reports the progress (102)
	 * and gives up once the download is stopped.
	 */
	private boolean get(String url, OutputStream out, String token) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				GlobalLog.e("HTTP " + connection.getResponseCode() + " for " + url);
				return false;
			}
			long length = connection.getContentLength(), done = 0;
			int progress = 0;
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				if (token != null && !downloads.contains(token)) {
					return false;
				}
				out.write(buffer, 0, n);
				done += n;
				if (token != null && length > 0 && done * 100 / length > progress) {
					progress = (int) (done * 100 / length);
					report(token, 102, progress, null);
				}
			}
			return true;
		} catch (IOException e) {
			GlobalLog.e("download failed: " + url + " " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
