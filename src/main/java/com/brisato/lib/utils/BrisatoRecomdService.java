package com.brisato.lib.utils;

import com.brisato.lib.ControllerInfo;

import java.util.List;

/**
 * The recommendation, push and update service of an app, from
 * {@link BrisatoRecomd#getBrisatoRecomdService}. initialize() connects it; the push list comes
 * from startCheckPushData.
 */
public interface BrisatoRecomdService {
	/**
	 * Starts BrisatoControllerService and connects the push manager; once connected, a pending
	 * update is offered and then the recommendation image shown.
	 */
	void initialize();

	void initialize(boolean autoRecomd);

	void exit();

	void pause();

	void resume();

	void setAutoCheckUpdate(boolean auto);

	void setAutoRecomdImg(boolean auto);

	void setChannelCode(String code);

	void setVersionId(int id);

	void setIconResource(int resId);

	void setServiceReadyListener(ServiceReadyListener listener);

	void setControllerInfoListener(ControllerInfoHelper.ControllerInfoListener listener);

	void setDownalodProcessListener(DownloadProgressListener listener);

	boolean isServiceEnable();

	boolean isExistUpdate();

	boolean isExistUpdateForce();

	boolean isExistRecomdImg();

	PushData getUpdateInfo(String pkg);

	PushData getAvailablePushData(String packageName);

	PushData getPushData(long id, String pack);

	PushData getGameInstallMsg();

	ControllerInfo getControllerInfo(String pn);

	String getGid();

	PkgUnit getPkgUnit(String pn);

	void handlePushData(int pushId, boolean show);

	void handlePushData(int pushId, boolean show, String packageName);

	void installUpdate();

	void showRecomdImg();

	/**
	 * Opens the info screen with the image of the first available push.
	 */
	void showRecomdUI();

	/**
	 * Fetches the push list: a plain HTTP GET of a JSON list at url (see PushManager).
	 */
	void startCheckPushData(String sub, String url);

	void startService();

	void removeCheckUnit(String pkgName);

	void syncCheckComponent(List rUnits);
}
