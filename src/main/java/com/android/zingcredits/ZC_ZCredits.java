/*
 * Opens the credits deposit, bill and history pages in their dialogs. Each URL comes from
 * buildUrl, which adds the access token, app id, language and fixed display and platform values to
 * the page's own parameters. The base URL is fixed by the environment at construction. The
 * fullscreen flag of zmeBase picks which dialog constructor is used. genDataForTestOnly fetches
 * directly and blocks its caller.
 */
package com.android.zingcredits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Connection;
import com.android.zing.ZME_Error;
import com.android.zing.ZME_ZC_BillingListener;
import com.android.zing.ZME_ZC_DepositListener;
import com.android.zing.ZME_ZC_HistoryListener;
import com.android.zing.dialog.ZME_ZC_B_Dialog;
import com.android.zing.dialog.ZME_ZC_D_Dialog;
import com.android.zing.dialog.ZME_ZC_H_Dialog;

import java.util.HashMap;

import unnamed.ZmeUtils;

/**
 * Credits pages (deposit, bill, history) in their dialogs, and the credits test data.
 */
public class ZC_ZCredits {

	static String sandboxBaseUrl = "http://sandbox.credits.example";
	static String sandboxTestBaseUrl = "http://sandbox.credits.example";
	static String productionBaseUrl = "https://credits.example";
	static String productionTestBaseUrl = "https://credits.example";

	/**
	 * Sandbox is the default, and in effect only PRODUCTION changes it, so a null environment
	 * keeps the sandbox URLs.
	 */
	private String baseUrl = sandboxBaseUrl;
	private String testBaseUrl = sandboxTestBaseUrl;
	private final ZME_Base zmeBase;

	public ZC_ZCredits(ZME_Base zmeBase, ZC_Environment environment) {
		this.zmeBase = zmeBase;
		if (environment == ZC_Environment.DEVELOPMENT) {
			baseUrl = sandboxBaseUrl;
			testBaseUrl = sandboxTestBaseUrl;
		} else if (environment == ZC_Environment.PRODUCTION) {
			baseUrl = productionBaseUrl;
			testBaseUrl = productionTestBaseUrl;
		}
	}

	public void requestDeposit(Activity activity, String appId, ZME_ZC_DepositListener listener) {
		String url = buildUrl("/deposit", appId, new Bundle());
		if (zmeBase.isFullscreen()) {
			new ZME_ZC_D_Dialog(activity, url, listener, zmeBase.getCurrentLang()).show();
		} else {
			new ZME_ZC_D_Dialog(activity, url, listener, true, zmeBase.getCurrentLang()).show();
		}
	}

	public void requestBill(Activity activity, String appId, String data, String signature, ZME_ZC_BillingListener listener) {
		Bundle params = new Bundle();
		// data and signature are passed through unchanged, and buildUrl URL-encodes them together
		// with the common parameters.
		params.putString("data", data);
		params.putString("signature", signature);
		String url = buildUrl("/bill", appId, params);
		if (zmeBase.isFullscreen()) {
			new ZME_ZC_B_Dialog(activity, url, listener, zmeBase.getCurrentLang()).show();
		} else {
			new ZME_ZC_B_Dialog(activity, url, listener, true, zmeBase.getCurrentLang()).show();
		}
	}

	public void showHistory(Activity activity, String appId, ZME_ZC_HistoryListener listener) {
		String url = buildUrl("/history", appId, new Bundle());
		if (zmeBase.isFullscreen()) {
			new ZME_ZC_H_Dialog(activity, url, listener, zmeBase.getCurrentLang()).show();
		} else {
			new ZME_ZC_H_Dialog(activity, url, listener, true, zmeBase.getCurrentLang()).show();
		}
	}

	/**
	 * A bill's test data from the credits test endpoint; "" when it can't be had.
	 */
	public String genDataForTestOnly() {
		try {
			// This is a blocking network call on the caller's thread, so it must not run on the UI
			// thread.
			Object result = ZME_Connection.request(testBaseUrl + "/test/gendata", new HashMap<String, String>());
			// A null reply and every exception both give "".
			return result == null ? "" : result.toString();
		} catch (Exception e) {
			Log.e("ZC_ZCredits", "Exception in genDataForTestOnly", e);
		} catch (ZME_Error e) {
			Log.e("ZC_ZCredits", "Exception in genDataForTestOnly", e);
		}
		return "";
	}

	public static void composeSMS(Context context, String phone, String body) {
		// The phone number goes into an smsto: URI and the text into sms_body; for example, 8777
		// becomes smsto:8777.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", body);
		// NEW_TASK lets a context that is not an activity, such as the application, start the
		// composer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private String buildUrl(String page, String appId, Bundle params) {
		String accessToken = zmeBase.getAccessToken();
		// These keys are added to the caller's Bundle, so the given params still hold them
		// afterwards; a missing token is sent empty.
		params.putString("access_token", accessToken == null ? "" : accessToken);
		params.putString("appid", appId);
		params.putString("lang", zmeBase.getCurrentLang().toString());
		params.putString("display", "native");
		params.putString("platform", "android");
		// Example: page "/history" gives baseUrl + "/history?" followed by the encoded pairs, in
		// the Bundle's key order.
		return baseUrl + page + "?" + ZmeUtils.encodeUrl(params);
	}
}
