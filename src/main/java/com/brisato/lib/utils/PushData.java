package com.brisato.lib.utils;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * A push: a record of the push list, under the same keys in its JSON and in its Bundle.
 */
public final class PushData {
	public long id;
	/**
	 * 1 opens launchUrl; 2 to 5 install the APK of packageName, 4 and 5 being required updates
	 * and 5 a forced one.
	 */
	public int type;
	public String packageName;
	/**
	 * The version code of the APK.
	 */
	public int versionCode;
	public String title;
	public String text;
	/**
	 * The update text; ';' and ':' start new lines.
	 */
	public String message;
	public String launchUrl;
	public String imageUrl;
	/**
	 * The image's file name in the package unit, without ".png"; the id when there is an image.
	 */
	public String imageName;
	public String apkUrl;
	public String apkPath;
	/**
	 * What the list says about the controller support of the package.
	 */
	public String controller;
	public boolean displayed;

	PushData(JSONObject json) {
		id = json.optLong("id", -1);
		type = json.optInt("type");
		packageName = json.optString("package", null);
		versionCode = json.optInt("version_code");
		title = json.optString("title", null);
		text = json.optString("text", null);
		message = json.optString("message", null);
		launchUrl = json.optString("url", null);
		imageUrl = json.optString("image", null);
		imageName = imageUrl == null ? null : String.valueOf(id);
		apkUrl = json.optString("apk", null);
		controller = json.optString("controller", null);
	}

	public PushData(Bundle b) {
		id = b.getLong("id");
		type = b.getInt("type");
		packageName = b.getString("package");
		versionCode = b.getInt("version_code");
		title = b.getString("title");
		text = b.getString("text");
		message = b.getString("message");
		launchUrl = b.getString("url");
		imageUrl = b.getString("image");
		imageName = b.getString("image_name");
		apkUrl = b.getString("apk");
		apkPath = b.getString("apk_path");
		controller = b.getString("controller");
		displayed = b.getBoolean("displayed");
	}

	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putLong("id", id);
		b.putInt("type", type);
		b.putString("package", packageName);
		b.putInt("version_code", versionCode);
		b.putString("title", title);
		b.putString("text", text);
		b.putString("message", message);
		b.putString("url", launchUrl);
		b.putString("image", imageUrl);
		b.putString("image_name", imageName);
		b.putString("apk", apkUrl);
		b.putString("apk_path", apkPath);
		b.putString("controller", controller);
		b.putBoolean("displayed", displayed);
		return b;
	}

	/**
	 * Names the download of the push's APK.
	 */
	public String getToken() {
		return packageName + "/" + id;
	}

	/**
	 * The push's image in the unit (dir + imageName + ".png"), or null when it has none.
	 */
	public String getImage(PkgUnit unit) {
		return imageName == null ? null : unit.dir + imageName + ".png";
	}
}
