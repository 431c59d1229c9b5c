/*
 * Puts the app's package name and version into a request's parameters, as a String map or as a
 * Bundle, under the keys app_pkg and app_ver; both forms use the same version lookup.
 */
package com.android.zing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/**
 * Adds the client app's package and version to each request, so the server knows which build
 * asks.
 */
public abstract class OAuthHelper {

	final void addClientParams(Context context, Map<String, String> params) {
		params.put("app_pkg", context.getPackageName());
		params.put("app_ver", getAppVersion(context));
	}

	final void addClientBundleParams(Context context, Bundle params) {
		params.putString("app_pkg", context.getPackageName());
		params.putString("app_ver", getAppVersion(context));
	}

	private static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A null versionName falls back to the numeric versionCode, so a build with code 12
			// and no name sends "12".
			return info.versionName == null ? String.valueOf(info.versionCode) : info.versionName;
		} catch (Exception e) {
			Log.e("OAuthHelper", "getAppVersion: " + e.getMessage());
			return "";
		}
	}
}
