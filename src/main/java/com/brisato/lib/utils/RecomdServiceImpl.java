/*
 * Implements the recommendation service by passing calls on to a PushManager and an UpdateManager,
 * and acts as their callback target for download progress and controller-info changes. The
 * constructor builds the update manager. initialize() starts the controller service, creates the
 * push manager, registers this object on it and connects. When the service is ready, the callback
 * checks for an update and may show the recommendation image. pause() and resume() detach and
 * reattach the download callback, and exit() releases both managers; the manager fields, the icon
 * id and the two auto flags are the state these steps share.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.brisato.lib.ControllerInfo;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.InfoActivity;

import java.io.File;
import java.util.List;

/**
 * Forwards BrisatoRecomdService calls to PushManager and UpdateManager. Until initialize() creates
 * the push manager, and again after exit(), most calls do nothing or return 0, null or "".
 */
final class RecomdServiceImpl implements BrisatoRecomdService,
		ControllerInfoHelper.ControllerInfoListener, UpdateListener, UpdateCallback,
		DownloadProgressListener {
	private Context mContext;
	private PushManager pushManager;
	private ControllerInfoHelper.ControllerInfoListener controllerInfoListener;
	private DownloadProgressListener downloadListener;
	/**
	 * -1 means no icon. setIconResource stores only positive ids whose drawable resolves, and
	 * initialize() passes the id on only when it is above zero.
	 */
	private int iconResId = -1;
	ServiceReadyListener serviceReadyListener;
	UpdateManager updateManager;
	/**
	 * Both flags are read when the ready callback runs, so they must be set before then to take
	 * effect. The constructor overwrites autoCheckUpdate.
	 */
	private boolean autoCheckUpdate = true, autoRecomdImg = true;
	
	RecomdServiceImpl(Context c) {
		mContext = c;
		updateManager = new UpdateManager(mContext, this, this, false);
		// True only when the context is the app's launcher activity, so by default update prompts
		// appear only on the entry screen.
		autoCheckUpdate = SdkConfig.isLaunchActivity(mContext);
	}
	
	private PushData findUpdateInfo(String pkg) {
		if (pushManager == null) {
			return null;
		}
		return pushManager.findUpdateData(pkg);
	}
	
	@Override
	public void onControllerInfoChanged() {
		if (controllerInfoListener != null) {
			controllerInfoListener.onControllerInfoChanged();
		}
	}

	@Override
	public int checkPushStatus(PushData pData, String pn) {
		if (pushManager == null) {
			return 0;
		}
		return pushManager.checkPushStatus(pData, pn);
	}

	@Override
	public void onDownloadProgress(int kind, int progress, String path,
			DownloadInfo status) {
		// Only kind 3 is acted on. The update manager is told first, then the external listener;
		// other kinds are dropped.
		if (kind == 3 && updateManager != null) {
			GlobalLog.e("imple rev download processed: \n" + status);
			updateManager.onDownloadStatus(status);
		}
		if (kind == 3) {
			if (downloadListener != null) {
				downloadListener.onDownloadProgress(kind,
						progress, path, status);
			}
		}
	}

	@Override
	public void notifyPushChanged(long id, boolean delete) {
		if (pushManager == null || mContext == null) {
			return;
		}
		// The id is narrowed to int and the delete flag is not consulted; the state is always set
		// to false for the host package.
		pushManager.updatePushState((int) id, false, mContext.getPackageName());
	}

	@Override
	public void addStatItem(long pushId, int event) {
		if (pushManager != null) {
			pushManager.addStatItem(pushId, event);
		}
	}

	@Override
	public int getUpdateState(PushData pData, String pkg) {
		if (pushManager == null) {
			return 0;
		}
		return pushManager.getUpdateState(pData, pkg);
	}

	/**
	 * Skipped inside InfoActivity and outside an Activity. A pending update of type 5, the case
	 * isExistUpdateForce reports, is shown even when automatic checking is off.
	 */
	final void checkUpdateOnStart() {
		if (mContext instanceof InfoActivity || !(mContext instanceof Activity)) {
			return;
		}
		PushData pd = getUpdateInfo(null);
		if ((autoCheckUpdate && pd != null) || (pd != null && pd.type == 5)) {
			updateManager.showUpdateConfirm(pd, false);
		}
		
	}
	
	@Override
	public void exit() {
		if (updateManager != null) {
			updateManager.exit();
			// initialize() rebuilds only the push manager, so once exit has run, update calls such
			// as installUpdate log an error and return.
			updateManager = null;
		}
		if (pushManager != null) {
			pushManager.release();
			pushManager = null;
		}
	}

	@Override
	public PushData getAvailablePushData(String packageName) {
		if (pushManager == null) {
			return null;
		}
		List<PushData> pList = pushManager.getAvailablePushList(packageName);
		// Only the first available entry is returned; a null or empty list gives null.
		if (pList != null && pList.size() > 0) {
			return pList.get(0);
		} else {
			return null;
		}
	}

	@Override
	public ControllerInfo getControllerInfo(String pn) {
		if (pushManager == null || !isServiceEnable()) {
			return null;
		}
		return pushManager.getControllerInfo(pn);
	}

	@Override
	public PushData getGameInstallMsg() {
		if (pushManager == null || !isServiceEnable()) {
			return null;
		}
		return pushManager.getGameInstallMsg();
	}

	@Override
	public String getGid() {
		if (pushManager == null) {
			return "";
		}
		return pushManager.getGid();
	}

	@Override
	public PkgUnit getPkgUnit(String pn) {
		if (pushManager == null) {
			return null;
		}
		return pushManager.getPkgUnit(pn);
	}

	@Override
	public PushData getPushData(long id, String pack) {
		if (pushManager == null) {
			return null;
		}
		return pushManager.getPushData((int) id, pack);
	}

	@Override
	public PushData getUpdateInfo(String pkg) {
		PushData pd = findUpdateInfo(pkg);
		// An update counts only when the push manager reports a positive state for it; a zero or
		// negative state, or no push manager, gives null.
		if (pd == null || getUpdateState(pd, pkg) <= 0) {
			return null;
		}
		return pd;
	}

	@Override
	public void handlePushData(int pushId, boolean show) {
		// Passes a null package name to the three-argument form.
		handlePushData(pushId, show, null);
	}

	@Override
	public void handlePushData(int pushId, boolean show, String packageName) {
		if (pushManager == null) {
			return;
		}
		PushData pd = pushManager.getPushData(pushId, packageName);
		// With show set, the push data goes out as a broadcast that only receivers holding a
		// permission named after the host package can get, and stat event 1 is recorded. Without
		// show, the push state is marked true for the given package and event 2 is recorded. An
		// unknown id does nothing.
		if (pd != null && show) {
			Intent intent = new Intent("com.brisato.push.notification");
			intent.putExtra("data", pd.getBundle());
			intent.putExtra("package", mContext.getPackageName());
			mContext.sendBroadcast(intent, mContext.getPackageName() + ".permission.BRISATO_PUSH");
			addStatItem(pd.id, 1);
		} else if (pd != null) {
			if (pushManager != null) {
				pushManager.updatePushState(pushId, true, packageName);
			}
			addStatItem(pd.id, 2);
		}
	}

	@Override
	public void initialize() {
		Intent serviceIntent = new Intent(mContext, BrisatoControllerService.class);
		// The icon reaches the service only if setIconResource ran before this call; a later call
		// stores it through putConfig instead.
		if (iconResId > 0) {
			serviceIntent.putExtra("iconResId", iconResId);
		}
		mContext.startService(serviceIntent);
		
		// The listeners are attached before connect(), so the ready callback below is registered
		// when connecting starts.
		pushManager = new PushManager(mContext, null);
		pushManager.setDownloadListener(this);
		pushManager.setControllerInfoListener(this);
		
		ServiceReadyListener listener = new ServiceReadyListener() {
			
			@Override
			public void onServiceReady(Object manager, boolean success) {
				if (success) {
					// check update
					checkUpdateOnStart();
					if (autoRecomdImg && updateManager != null) {
						// The recommendation image is held back while either update dialog is on
						// screen, so it doesn't open over an update prompt that checkUpdateOnStart
						// has just raised.
						boolean dialogShowing = (updateManager.confirmDialog != null && updateManager.confirmDialog.isShowing())
								|| (updateManager.systemDialog != null && updateManager.systemDialog.isShowing());
						if (!dialogShowing) {
							showRecomdImg();
						}
						
					} 
				}
				
				// The external listener is told on both success and failure, after any update
				// check or image display.
				if (serviceReadyListener != null) {
					serviceReadyListener.onServiceReady(manager, success);
				}
			}
		};
		pushManager.setServiceReadyListener(listener);
		pushManager.connect();
		
	}
	
	

	@Override
	public void initialize(boolean autoRecomd) {
		// Sets the flag before initialize() so that the ready callback sees it.
		autoRecomdImg = autoRecomd;
		initialize();
	}

	@Override
	public void installUpdate() {
		// getUpdateInfo already drops updates whose state is not positive, so null here also
		// covers an update that is no longer pending.
		PushData pd = getUpdateInfo(null);
		if (pd == null) {
			Log.e("BrisatoPush", 
					"WHY PUSH DATA IS NULL? PLEASE CHECK UPDATE AGAIN!");
			return;
		}
		if (updateManager == null) {
			Log.e("BrisatoPush", 
					"BRISATO PUSH INTERNAL EXCEPTION: UPDATE MANAGER IS NULL!");
			return;
		}
		updateManager.installApk(pd);
	}

	@Override
	public boolean isExistRecomdImg() {
		if (mContext == null) {
			return false;
		}
		return getAvailablePushData(mContext.getPackageName()) != null;
	}

	@Override
	public boolean isExistUpdate() {
		if (pushManager == null) {
			return false;
		}
		PushData pd = findUpdateInfo(null);
		if (pd != null && getUpdateState(pd, null) > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isExistUpdateForce() {
		PushData pd = findUpdateInfo(null);
		if (pd != null && getUpdateState(pd, null) > 0 && pd.type == 5) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isServiceEnable() {
		if (pushManager == null) {
			return false;
		}
		return pushManager.isServiceEnable();
	}

	@Override
	public void pause() {
		if (pushManager != null) {
			// Detaching stops progress callbacks while paused; resume() attaches this object
			// again.
			pushManager.setDownloadListener(null);
		}
	}

	@Override
	public void removeCheckUnit(String pkgName) {
		if (pushManager != null) {
			pushManager.removeCheckUnit(pkgName);
		}
	}

	@Override
	public void resume() {
		if (pushManager != null) {
			pushManager.setDownloadListener(this);
		}
		// On resume, an APK file left by the last install attempt is deleted if it still exists;
		// installingUpdate itself is not cleared.
		if (updateManager != null && updateManager.installingUpdate != null && new File(updateManager.installingUpdate.apkPath).exists()) {
			new File(updateManager.installingUpdate.apkPath).delete();
		}
	}

	@Override
	public void setAutoCheckUpdate(boolean auto) {
		this.autoCheckUpdate = auto;
	}

	@Override
	public void setAutoRecomdImg(boolean auto) {
		this.autoRecomdImg = auto;
	}

	@Override
	public void setChannelCode(String code) {
		if (pushManager != null) {
			// Channel codes set before initialize() are dropped because no push manager exists
			// yet.
			pushManager.putConfig("channel", code);
		}
	}

	@Override
	public void setControllerInfoListener(ControllerInfoHelper.ControllerInfoListener listener) {
		controllerInfoListener = listener;
	}

	@Override
	public void setDownalodProcessListener(DownloadProgressListener listener) {
		downloadListener = listener;
	}

	@Override
	public void setIconResource(int resId) {
		// The icon is kept for initialize(), and stored as a decimal string once the push manager
		// exists, only if the drawable resolves.
		if (resId > 0) {
			try {
				Drawable d = mContext.getResources()
						.getDrawable(resId);
				if (d != null) {
					iconResId = resId;
					if (mContext != null && pushManager != null) {
						pushManager.putConfig("icon", resId + "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Brisato Push", "res id < 0 ?");
		}
	}

	@Override
	public void setServiceReadyListener(ServiceReadyListener listener) {
		this.serviceReadyListener = listener;
	}

	@Override
	public void setVersionId(int id) {
		if (pushManager != null) {
			// Stores the version id as a decimal string under the class key, but only once the
			// push manager exists; earlier calls have no effect.
			pushManager.putConfig("class", id + "");
		}
	}

	@Override
	public void showRecomdImg() {
		if (mContext == null) {
			return;
		}
		PushData pd = getAvailablePushData(mContext.getPackageName());
		if (pd != null) {
			// The package unit supplies both the image lookup and the directory the image file is
			// read from.
			PkgUnit unit = getPkgUnit(pd.packageName);
			if (unit == null) {
				Log.e("MSG", "pkg unit is null");
				return;
			}
			// show image
			long pushId = pd.id;
			String pushImage = pd.getImage(unit);
			// A negative id or no image, and on the next check a context that isn't the launcher
			// activity, ends the call here and leaves the push untouched.
			if (pushId < 0 || pushImage == null) {
				return;
			}
			if (!SdkConfig.isLaunchActivity(mContext)) {
				return;
			}
			if (!pd.displayed && mContext != null
					&& mContext instanceof Activity) {
				GlobalLog.v("START DISPLAY RECOMD IMG");
				// displayed is set and saved before the image file is checked, so a push whose
				// file is missing is still marked displayed and is not shown later.
				pd.displayed = true;
				pushManager.savePushData(pd, null);
				Intent intent = new Intent(mContext,
						InfoActivity.class);
				intent.putExtra("view", 3);
				// The path is a plain join of unit.dir, imageName and the .png suffix.
				File imgFile = new File(unit.dir + pd.imageName + ".png");
				if (imgFile.exists()) {
					intent.putExtra("push_path", imgFile.getAbsolutePath());
				} else {
					return;
				}
				intent.putExtra("push_id", (int) pd.id);
				intent.putExtra("source", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}
	}

	@Override
	public void showRecomdUI() {
		if (mContext == null) {
			return;
		}
		Intent intent = new Intent(mContext, InfoActivity.class);
		intent.putExtra("view", 3);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	public void startCheckPushData(String sub, String url) {
		if (pushManager != null) {
			pushManager.startCheckPushData(sub, url);
		}
	}

	@Override
	public void startDownload(PushData pData) {
		// Both download calls need an enabled service; otherwise startDownload logs an error and
		// stopDownload returns without a word.
		if (pushManager == null || !pushManager.isServiceEnable()) {
			Log.e("MSG", "Push service manager is invalid");
			return;
		}
		pushManager.startDownload(pData, mContext.getPackageName());
	}

	@Override
	public void startService() {
		// The intent comes from BrisatoRecomd.getIntentServiceByName; when that returns null,
		// nothing is started.
		Intent intent = BrisatoRecomd.getIntentServiceByName(mContext,
				"com.brisato.controller.service", mContext.getPackageName());
		if (intent != null) {
			if (mContext != null) {
				mContext.startService(intent);
			}
		}
	}

	@Override
	public void stopDownload(PushData pData) {
		if (pushManager == null || !pushManager.isServiceEnable()) {
			return;
		}
		pushManager.stopDownload(pData, mContext.getPackageName());
	}

	@Override
	public void syncCheckComponent(List rUnits) {
		// Runs only when the host package name starts with "com.brisato".
		if (pushManager != null && mContext != null && mContext.getPackageName().startsWith("com.brisato")) {
			pushManager.syncCheckComponent(rUnits);
		}
	}

	@Override
	public void onCheckChanged(String packageName) {
		if (pushManager != null) {
			pushManager.notifyCheckChanged(packageName);
		}
	}
}
