package com.brisato.lib.utils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * The folder of a package for the downloads of its pushes (images and APKs).
 */
public class PackageUnit {
	/**
	 * The folder, ending with a separator; dir is the same.
	 */
	public final String baseDir;
	public final String dir;

	PackageUnit(File folder) {
		folder.mkdirs();
		baseDir = dir = folder.getAbsolutePath() + File.separator;
	}

	/**
	 * Whether the push's APK (baseDir + id + ".apk") is downloaded and valid.
	 */
	public boolean isApkReady(PushData push) {
		File file = new File(baseDir + push.id + ".apk");
		return file.exists() && isApkValid(push, file);
	}

	/**
	 * An APK is a zip archive that holds an AndroidManifest.xml.
	 */
	public static boolean isApkValid(PushData push, File file) {
		try (ZipFile zip = new ZipFile(file)) {
			return zip.getEntry("AndroidManifest.xml") != null;
		} catch (IOException e) {
			return false;
		}
	}
}
