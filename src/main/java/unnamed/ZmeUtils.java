/*
 * Stateless static helpers; readPk reuses Hasher.toHex, and encodeUrl builds the query strings
 * other classes append to page URLs.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Helpers of the login: SSO app check, package key, alert, web session and query encoding.
 */
public final class ZmeUtils {

	public static boolean isSsoSupported(String pkg, Activity activity) {
		if (pkg == null || pkg.length() == 0) {
			return false;
		}
		try {
			// Only installation is checked, so any installed package with that name counts; a null
			// or empty name gives false.
			activity.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The SHA-1 of the app's signing certificate in hex, "" when the app has none.
	 */
	@SuppressWarnings("deprecation")
	public static String readPk(String appName, Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0) {
				return "";
			}
			// Only the first signature is hashed; SHA-1 gives 20 bytes, so the result is 40 hex
			// characters.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
			return Hasher.toHex(digest);
		} catch (Exception e) {
			return "";
		}
	}

	public static void showAlert(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.create().show();
	}

	/**
	 * The web login keeps its session in the WebView's cookies.
	 */
	public static void clearSession(Context context) {
		CookieManager cookieManager = CookieManager.getInstance();
		// No callback is passed, and flush writes the emptied cookie store to storage.
		cookieManager.removeAllCookies(null);
		cookieManager.flush();
	}

	@SuppressWarnings("deprecation")
	public static String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			// Null values are skipped without leaving an empty pair or a stray '&'.
			if (value == null) {
				continue;
			}
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			// Keys and values are form-encoded with the platform's default charset, so a space
			// becomes '+'; appid 9 and lang VI give "appid=9&lang=VI", in the Bundle's key order.
			sb.append(URLEncoder.encode(key)).append("=").append(URLEncoder.encode(String.valueOf(value)));
		}
		return sb.toString();
	}
}
