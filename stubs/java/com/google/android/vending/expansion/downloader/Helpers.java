package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Replacement for the APK expansion downloader library's helpers (not served by a registry):
 * names and places expansion files as main|patch.<version>.<package>.obb under
 * Android/obb/<package>/ of the shared storage.
 */
public class Helpers {

	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return getSaveFilePath(c) + File.separator + fileName;
	}

	static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + c.getPackageName();
	}

	/**
	 * True when the file is there with exactly the given size; a file of another size is deleted
	 * when asked.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}
}
