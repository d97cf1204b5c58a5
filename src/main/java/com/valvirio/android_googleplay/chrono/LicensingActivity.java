/*
 * Runs a Google Play license check when the app starts, then hands off to ResourceDLActivity.
 * onCreate first quits if another activity of this app is already running in the task. On Android
 * M and later it then asks for external-storage write permission, and it reaches startLVL both
 * when that is granted and, after a notice, when it is denied. startLVL builds the LicenseChecker
 * and shows dialog 0, whose creation starts a thread that calls checkAccess and polls authStep_
 * until allow() sets it. The refusal and error callbacks post their dialogs through runOnUiThread.
 */
package com.valvirio.android_googleplay.chrono;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.List;

public class LicensingActivity extends Activity implements LicenseCheckerCallback {
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Set in onCreate; the permission dialogs are built and requested through this static
	 * reference.
	 */
	static LicensingActivity context_;

	// Licensing Check Dlg
	private ProgressDialog progDialog_ = null;
	private LicenseChecker licenseCheker_ = null;
	/**
	 * Reset to 0 when a check starts and set to 1 by allow(), while another thread polls it, hence
	 * volatile.
	 */
	private volatile int authStep_ = 0;
	/**
	 * Set when the progress dialog is cancelled; the poller sees it within about one 100 ms sleep
	 * and the UI hand-off then does nothing.
	 */
	private volatile boolean authCancel_ = false;
	private boolean authSuccees_ = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context_ = this;

		// single instance
		ActivityManager AM = (ActivityManager) getSystemService (Activity.ACTIVITY_SERVICE);
		String packageName = getPackageName();
		String className = toString();
		// toString() gives the class name plus "@" and a hash, so cutting at the last "." leaves
		// only the package part, e.g. "com.valvirio.android_googleplay.chrono".
		className = className.substring(0, className.lastIndexOf("."));

		// Looks at up to five tasks and acts only on the first one whose top activity belongs to
		// this package, because of the break below.
		List<ActivityManager.RunningTaskInfo> tasks = AM.getRunningTasks(5);
		if( tasks!=null ){
			for( int i=0; i < tasks.size(); i++ ){
				ActivityManager.RunningTaskInfo task = tasks.get(i);
				ComponentName topactivity = task.topActivity;
				ComponentName baseactivity = task.baseActivity;
				int numRunning = task.numRunning;
				if( topactivity!=null && baseactivity!=null ){
					if( topactivity.getPackageName().equals(packageName) ){
						String baseName = baseactivity.getClassName();
						// A base activity from elsewhere does not count as ours. Example:
						// numRunning 2 with a base from this package stays 2, so this new copy
						// finishes; with a foreign base it drops to 1 and startup goes on.
						if( baseName.indexOf(packageName)>=0 || baseName.indexOf(className)>=0 ){
						}else{
							numRunning--;
						}
						if( (task!=null) && (numRunning>1) ){
							finish();
							return;
						}
						break;
					}
				}
			}
		}

		if( authSuccees_ ){
			ExeResourceDownload();
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				showReasonPermission();
			}
			else{
				startLVL();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the checker tear down its connection to the licensing service; it is null if
		// startLVL never ran.
		if (licenseCheker_ != null) {
			licenseCheker_.onDestroy();
		}
	}

	private void CheckLicense() {
		// Both flags are reset first so a previous cancel or result cannot end this check early.
		this.authCancel_ = false;
		this.authStep_ = 0;

		progDialog_ = new ProgressDialog(this);
		progDialog_.setTitle(getString(R.string.app_name));
		progDialog_.setMessage(getString(R.string.CONNECTING));
		progDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog_.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				authCancel_ = true;
				LicensingActivity.this.finish();
			}
		});

		Thread th1 = new Thread() {
			@Override
			public void run() {
				// Only allow() ends this loop; refusals and errors are handled by their own
				// dialogs.
				licenseCheker_.checkAccess((LicenseCheckerCallback) LicensingActivity.this);
				while (authStep_ != 1) {
					try {
						sleep(100);
					} catch (InterruptedException e) {
					}
					if (authCancel_) {
						return;
					}
				}
				LicensingActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because the dialog may be cancelled between the last poll
						// and this posted run.
						if (!LicensingActivity.this.authCancel_) {
							authSuccees_ = true;
							progDialog_.hide();
							ExeResourceDownload();
						}
					}
				});
			}
		};
		th1.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Activity creates dialog 0 once and reuses it, so the check thread is started only on the
		// first showDialog(0).
		case 0:
			CheckLicense();
			dialog = progDialog_;
			break;
		}
		return dialog;
	}

	public void ExeResourceDownload() {
		startActivity(new Intent(this, ResourceDLActivity.class));
		// Finishing means Back from the download screen does not return to the license check.
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Consumes every touch that reaches the activity, so taps outside the dialogs do nothing.
		return true;
	}

	/**
	 * Returns the fixed code as a decimal string.
	 */
	public static String GetVersionCode() {
		return Integer.toString(204000);
	}

	// Error
	void ShowError(final String message) {
		// Safe to call from a callback thread; the alert cannot be cancelled, so OK is the only
		// way out and it closes the activity.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(LicensingActivity.this);
				alert.setMessage(message);
				alert.setCancelable(false);
				alert.setPositiveButton(LicensingActivity.this.getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dialog, int _whichButton) {
						finish();
					}
				});
				alert.show();
			}
		});
	}

	static final int REQUEST_PERMISSION = 1000;
	public static final String REASON_PERMISSION = "ReasonPermission";

	public void showReasonPermission() {
		// With the permission already held, no explanation is shown and the check starts at once.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			startLVL();
		}
		else {
			context_.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dlg = new AlertDialog.Builder(context_);
					dlg.setTitle("");
					String Msg = context_.getString(R.string.ConformPermission);
					dlg.setMessage(Msg);
					dlg.setPositiveButton(context_.getString(R.string.YES), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The answer arrives in onRequestPermissionsResult with
							// REQUEST_PERMISSION.
							ActivityCompat.requestPermissions(context_, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
						}
					});
					dlg.show();
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION: {
				// Empty result arrays are treated like a grant and the check starts.
				if (permissions.length >= 1 && grantResults.length >= 1) {
					if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
						// Why use PERMISSION
						context_.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder dlg = new AlertDialog.Builder(context_);
								dlg.setTitle("");
								String Msg = context_.getString(R.string.AttentionPermission);
								dlg.setMessage(Msg);
								dlg.setPositiveButton(context_.getString(R.string.YES), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// The license check still runs after a denial; the notice
										// only explains why the permission is wanted.
										startLVL();
									}
								});
								dlg.show();
							}
						});
					}
					else {
						startLVL();
					}
				}
				else{
					startLVL();
				}
				return;
			}
		}
	}

	private void startLVL() {
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		licenseCheker_ = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
		// Goes through onCreateDialog, which starts the check with the progress dialog shown.
		showDialog(0);
	}

	@Override
	public void allow(int policyReason) {
		// Results that arrive while the activity is closing are ignored.
		if (isFinishing()) {
			return;
		}
		authStep_ = 1;
	}

	@Override
	public void dontAllow(int policyReason) {
		if (isFinishing()) {
			return;
		}
		// On RETRY, Yes repeats checkAccess while the poller is still waiting for allow(); No
		// closes the activity.
		if (policyReason == Policy.RETRY) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(LicensingActivity.this);
					alert.setTitle(LicensingActivity.this.getString(R.string.app_name));
					alert.setMessage(LicensingActivity.this.getString(R.string.DOWNLOAD_ERROR));
					alert.setCancelable(false);
					alert.setPositiveButton(LicensingActivity.this.getString(R.string.YES), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							licenseCheker_.checkAccess((LicenseCheckerCallback) LicensingActivity.this);
						}
					});
					alert.setNegativeButton(LicensingActivity.this.getString(R.string.NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
					alert.show();
				}
			});
		} else {
			// Any other refusal ends in the error alert, which finishes the activity.
			ShowError(getString(R.string.ERROR));
		}
	}

	@Override
	public void applicationError(int errorCode) {
		if (isFinishing()) {
			return;
		}
		ShowError(getString(R.string.ERROR));
	}
}
