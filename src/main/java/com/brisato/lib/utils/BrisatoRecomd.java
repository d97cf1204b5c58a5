package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * The entry point of the recommendation service.
 */
public final class BrisatoRecomd {

	public static BrisatoRecomdService getBrisatoRecomdService(Context context) {
		return new RecomdServiceImpl(context);
	}

	/**
	 * An intent for the service of packageName that handles action, or null when it has none.
	 */
	public static Intent getIntentServiceByName(Context context, String action, String packageName) {
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(new Intent(action), 0)) {
			if (info.serviceInfo.packageName.equals(packageName)) {
				return new Intent(action).setComponent(new ComponentName(packageName, info.serviceInfo.name));
			}
		}
		return null;
	}
}
