/*
 * Runs an update flow driven by push messages: a broadcast with a push bundle is checked through
 * StatsController, and the package is then either installed at once or downloaded behind a
 * progress dialog. The download side reports through onDownloadStatus, which updates the dialog
 * and, when the download finishes, calls installApk to open the system installer. pendingUpdate
 * and keepProcess are shared by all dialogs and listeners: they hold the push in progress and
 * whether cancelling may kill the process. When systemAlert is set, dialogs are shown as system
 * alert windows; exit unregisters both receivers and dismisses the dialogs.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisato.lib.LocaleUtil;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.LocalizedStrings;

import java.io.File;

final class UpdateManager {
	Context mContext;
	Downloader downloader;
	StatsController statsController;
	private StartMsgReceiver startMsgReceiver;
	private PackageInstallReceiver packageInstallReceiver;

	Dialog systemDialog;
	Dialog confirmDialog;
	ProgressDialog progressDialog;
	boolean systemAlert;
	/**
	 * Null means no update flow is running; it is set by showUpdateConfirm or showDownloadDialog
	 * and cleared on cancel, completion or failure.
	 */
	PushData pendingUpdate = null;
	/**
	 * When false and the pending push has type 5, cancelling ends the process; each cancel resets
	 * it to true.
	 */
	boolean keepProcess = true;
	PushData installingUpdate = null;

	public UpdateManager(Context context, Downloader downloader, StatsController controller, boolean systemAlert) {
		this.mContext = context;
		this.downloader = downloader;
		this.statsController = controller;
		this.systemAlert = systemAlert;
		// The receiver fields are always null at this point, so systemAlert alone decides whether
		// the push receiver is registered.
		if (systemAlert && startMsgReceiver == null) {
			startMsgReceiver = new StartMsgReceiver();
			// Only a sender holding this app's signature permission (the app itself) reaches it.
			context.registerReceiver(startMsgReceiver, new IntentFilter("com.brisato.push.notification"),
					context.getPackageName() + ".permission.BRISATO_PUSH", null);
		}
		if (packageInstallReceiver == null) {
			packageInstallReceiver = new PackageInstallReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			// Package broadcasts carry a package: data URI, so without this scheme the filter
			// would match none of them.
			filter.addDataScheme("package");
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			context.registerReceiver(packageInstallReceiver, filter);
		}
	}

	public final void showDownloadDialog(final PushData push, boolean keep) {
		// Dismissing a running download drops its push, so the new one replaces it; otherwise a
		// push already pending, such as one set by the confirm dialog, is kept at the assignment
		// below.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			pendingUpdate = null;
		}
		if (null != confirmDialog && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		if (null != systemDialog && systemDialog.isShowing()) {
			systemDialog.dismiss();
		}

		ProgressDialog downloadDialog = new ProgressDialog(mContext);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setMessage(LocalizedStrings.getString(mContext, 2));
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setIndeterminate(false);
		downloadDialog.setCancelable(true);
		// The listener returns true for every key event, so back opens the stop dialog instead of
		// cancelling the progress dialog.
		downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// the back key asks whether the download should be stopped
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (null != confirmDialog && confirmDialog.isShowing()) {
						confirmDialog.dismiss();
					}
					if (null != systemDialog && systemDialog.isShowing()) {
						systemDialog.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(LocalizedStrings.getString(mContext, 0));
					builder.setTitle(LocalizedStrings.getString(mContext, 11));
					builder.setCancelable(false);

					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							// Stopping cancels the download, records a stat, finishes an activity
							// context, and for a type 5 push with keepProcess false also kills the
							// process.
							if (pendingUpdate != null) {
								downloader.stopDownload(pendingUpdate);
								if (statsController != null) {
									statsController.addStatItem(pendingUpdate.id, 8);
								}
							}

							if (mContext != null && mContext instanceof Activity) {
								((Activity) mContext).finish();
							}

							if (pendingUpdate != null) {
								if (pendingUpdate.type == 5 && !keepProcess) {
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}

							pendingUpdate = null;
							keepProcess = true;
						}

					};
					builder.setPositiveButton(android.R.string.yes, onClickListener);
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					Dialog stopDialog = builder.create();
					// Stored so that a later flow or exit can dismiss it.
					systemDialog = stopDialog;
					if (systemAlert) {
						// A system alert window lets the dialog appear even when mContext is not
						// an activity; it needs the system alert window permission.
						stopDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					stopDialog.show();

				}

				return true;
			}
		});

		if (systemAlert) {
			downloadDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		progressDialog = downloadDialog;
		// Example: the confirm dialog set pendingUpdate to push A with keepProcess false, so
		// showDownloadDialog(A, false) keeps both; coming from the receiver with nothing pending,
		// push B and keep = true are taken.
		if (pendingUpdate == null) {
			pendingUpdate = push;
			keepProcess = keep;
		}
		downloadDialog.show();

		if (this.downloader != null) {
			// Starts the pending push, which may differ from the push argument.
			this.downloader.startDownload(pendingUpdate);
		}
	}

	final void showUpdateConfirm(final PushData push, boolean forceUpdate) {

		if (null != confirmDialog && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}

		if (null != systemDialog && systemDialog.isShowing()) {
			systemDialog.dismiss();
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String message = push.message;
		// Example: "a: b;c" is longer than 5, so ';' and ':' become line breaks, giving "a\n
		// b\nc", and when the locale type is not OTHER the spaces are dropped, giving "a\nb\nc";
		// shorter messages fall back to push.text.
		if (message != null && message.length() > 5) {
			message = message.replace("\n", "");
			message = message.replace(";", "\n");
			message = message.replace(":", "\n");
			int language = LocaleUtil.getLocaleType(mContext, true);
			if (language != LocaleUtil.OTHER) {
				message = message.replace(" ", "");
			}
		} else {
			message = push.text;
		}
		builder.setMessage(message);
		builder.setTitle(push.title);
		builder.setCancelable(false);

		pendingUpdate = push;
		// Declining this dialog for a type 5 push therefore kills the process.
		keepProcess = false;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (pendingUpdate != null && statsController != null) {
					// Without a package unit the click ends here and pendingUpdate stays set.
					PackageUnit unit = statsController.getPkgUnit(pendingUpdate.packageName);
					if (unit == null) {
						Log.e("MSG", "pkg unit is null");
						return;
					}
					if (unit.isApkReady(pendingUpdate)) {
						// Cleared first, so a download fallback inside installApk takes this push
						// as the new pending one.
						PushData ready = pendingUpdate;
						pendingUpdate = null;
						installApk(ready);
					} else {
						showDownloadDialog(pendingUpdate, keepProcess);
					}
				}
			}

		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downloader.stopDownload(pendingUpdate);

				if (pendingUpdate != null) {
					// For a type 5 push with keepProcess false, declining finishes an activity
					// context and ends the process.
					if (pendingUpdate.type == 5 && !keepProcess) {
						if (mContext != null && mContext instanceof Activity) {
							((Activity) mContext).finish();
						}
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
				pendingUpdate = null;
				keepProcess = true;
			}

		};

		builder.setPositiveButton(LocalizedStrings.getString(mContext, 8),
				onClickListener);
		builder.setNegativeButton(android.R.string.cancel, cancelListener);
		Dialog updateConfirm = builder.create();
		confirmDialog = updateConfirm;

		if (systemAlert) {
			updateConfirm.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		updateConfirm.show();
	}

	public final boolean onDownloadStatus(DownloadStatus status) {

		// Returns true only while the progress dialog is showing and the status has the pending
		// push's token and kind 3, even for a state that is not handled below.
		if (progressDialog != null && progressDialog.isShowing()) {
			if(pendingUpdate == null){
				return false;
			}
			if (!TextUtils.equals(pendingUpdate.getToken(), status.token)) {
				return false;
			}
			if (status.kind != 3) {
				return false;
			}
			if (status.state == 101) {
				if (pendingUpdate.type == 5 || pendingUpdate.type == 4) {
					progressDialog.setMessage(LocalizedStrings.getString(mContext, 4));
				} else {
					progressDialog.setMessage(LocalizedStrings.getString(mContext, 3));
				}
			} else if (status.state == 102) {
				// progress update
				if (pendingUpdate.type == 5 || pendingUpdate.type == 4) {
					progressDialog.setMessage(LocalizedStrings.getString(mContext, 4));
				} else {
					progressDialog.setMessage(LocalizedStrings.getString(mContext, 3));
				}
				// ProgressDialog's default maximum is 100, so progress is applied as given.
				progressDialog.setProgress(status.progress);
			} else if (status.state == 103) {
				// download finished, install the file
				progressDialog.dismiss();
				PushData push = pendingUpdate;
				// Cleared before installing, so an invalid file can restart the download with this
				// push.
				pendingUpdate = null;
				push.apkPath = status.apkPath;
				installApk(push);
			} else if (status.state == -2 || status.state == -3) {
				progressDialog.dismiss();
				pendingUpdate = null;
				Toast.makeText(mContext, LocalizedStrings.getString(mContext, 1), Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return false;
	}

	public final void exit() {
		if (startMsgReceiver != null) {
			// Fields are nulled so a second exit skips unregistering; dialogs are nulled only if
			// they were showing.
			mContext.unregisterReceiver(startMsgReceiver);
			startMsgReceiver = null;
		}
		if (packageInstallReceiver != null) {
			mContext.unregisterReceiver(packageInstallReceiver);
			packageInstallReceiver = null;
		}

		if (null != confirmDialog && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		if (null != systemDialog && systemDialog.isShowing()) {
			systemDialog.dismiss();
			systemDialog = null;
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public final void installApk(PushData push) {
		if (push == null || statsController == null) {
			Log.e("UpdateManager", "WHY PUSH DATA IS NULL BEFORE INSTALLATION");
			return;
		}

		if (mContext == null) {
			Log.e("UpdateManager", "WHY CONTEXT IS NULL?");
			return;
		}
		GlobalLog.v("PREPARE TO INSTALL APK: " + push.apkPath);
		PackageUnit unit = statsController.getPkgUnit(push.packageName);
		if (unit == null) {
			Log.e("MSG", "pkg unit is null");
			return;
		}

		// A path shorter than 3 characters counts as missing and is rebuilt by plain
		// concatenation, e.g. baseDir "/d/" and id 7 give "/d/7.apk", so baseDir needs a trailing
		// separator.
		if (push.apkPath == null || push.apkPath.length() < 3) {
			push.apkPath = new File(unit.baseDir + push.id + ".apk").getAbsolutePath();
		}
		File file = new File(push.apkPath);
		if (file.exists() && PackageUnit.isApkValid(push, file)) {
			GlobalLog.e("PREPARE INTSLL APK: " + file.getAbsolutePath());
			DownloadStatus.makeReadable(file.getParentFile());
			DownloadStatus.makeReadable(file);
			// Records the push handed to the installer.
			installingUpdate = push;
			Uri uri = Uri.fromFile(file);
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
			// NEW_TASK is needed because mContext may not be an activity.
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(installIntent);
			if (statsController != null) {
				statsController.addStatItem(push.id, 9);
			}
			return;
		} else {
			// the file is missing or broken, download it again
			GlobalLog.e("APK FILE PATH INVALID: " + push.apkPath);
			// Passing false means cancelling this re-download may end the process for a type 5
			// push, unless another push is already pending.
			file.delete();
			showDownloadDialog(push, false);
			return;
		}
	}

	class StartMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.brisato.push.notification")) {
				Bundle bundle = intent.getBundleExtra("data");
				String caller = intent.getStringExtra("package");
				String gamePkg = intent.getStringExtra("game_package");
				GlobalLog.i("REQ START MSG: " + caller + " REV PKG: " + mContext.getPackageName());
				// Only messages whose "package" extra names this app, and that carry a bundle, go
				// further.
				if (caller == null) {
					return;
				}
				if (!TextUtils.equals(caller, mContext.getPackageName())) {
					Log.w("UpdateManager", "NOT SELF SERVICE MSG: " + caller);
					return;
				}
				if (bundle == null) {
					return;
				}
				PushData push = new PushData(bundle);
				Log.e("UpdateManager", "start push data: " + push);
				PackageUnit unit = statsController.getPkgUnit(push.packageName);
				if (unit == null) {
					Log.e("MSG", "pkg unit is null");
					return;
				}
				// A negative result from either StatsController check drops the push.
				if (statsController.getUpdateState(push, gamePkg) < 0) {
					return;
				}

				if (statsController.checkPushStatus(push, gamePkg) < 0) {
					return;
				}

				// Type 1 opens a launch URL longer than 5 characters; types 2 to 5 install or
				// download; any other type is ignored.
				if (push.type == 1) {
					if (push.launchUrl != null && push.launchUrl.length() > 5) {
						Uri uri = Uri.parse(push.launchUrl);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.putExtra("package", gamePkg);
						mContext.startActivity(it);
						if (statsController != null) {
							statsController.addStatItem(push.id, 3);
						}
					}

					if (statsController != null) {
						statsController.notifyPushChanged(push.id, false);
					}

				} else if (push.type == 5 || push.type == 4 || push.type == 3 || push.type == 2) {
					if (unit.isApkReady(push)) {
						GlobalLog.e("prepare install apk");
						installApk(push);
					} else {
						GlobalLog.e("prepare download apk");
						showDownloadDialog(push, true);
					}
					// Types 5 and 4 are not reported as changed here.
					if (push.type != 5 && push.type != 4) {
						statsController.notifyPushChanged(push.id, false);
					}
				}

			}
		}

	}

	class PackageInstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mContext != null && statsController != null) {
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
					String pkg = intent.getDataString();
					// Example: "package:com.example.app" splits on ':' and the last part
					// "com.example.app" is kept; names under 3 characters are ignored.
					String[] array = pkg.split("\\:");
					if (array.length > 0) {
						pkg = array[array.length - 1];
					}
					if (pkg != null && pkg.length() >= 3) {
						if (statsController != null) {
							statsController.onCheckChanged(pkg);
						}
					}
				}
			}
		}

	}

}
