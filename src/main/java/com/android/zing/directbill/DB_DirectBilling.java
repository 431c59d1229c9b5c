/*
 * Builds billing request URLs against a sandbox or production host chosen once in the constructor,
 * then opens them in a DB_Dialog that reports back through a DB_BillingListener. requestBill fills
 * a Bundle with channel, app and transaction fields. buildRequestUrl adds fixed client fields and
 * the query string through toQueryString. The INTERNET permission is checked before any dialog
 * appears. genDataForTestOnly fetches sample request data from the test host synchronously.
 */
package com.android.zing.directbill;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Connection;
import com.android.zing.ZME_Error;
import com.android.zing.dialog.DB_Dialog;
import com.android.zing.lang.MultiLanguage;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class DB_DirectBilling {
    
    static String sandboxBaseUrl = "http://m.sandbox.billing.example";
    static String sandboxTestBaseUrl = "http://m.sandbox.billing.example";
    static String productionBaseUrl = "https://m.billing.example";
    static String productionTestBaseUrl = "https://m.billing.example";    
    static String redirectScheme = "udbg://";    
	/**
	 * Starts on sandbox, so an environment that is neither DEVELOPMENT nor PRODUCTION, including
	 * null, keeps the sandbox hosts.
	 */
	private String baseUrl = sandboxBaseUrl;
	private String testBaseUrl = sandboxTestBaseUrl;

	private DB_Environment environment;
    ZME_Base zmeBase;
	
	public DB_DirectBilling(ZME_Base zmeBase, DB_Environment environment) {
		this.environment = environment;
		this.zmeBase = zmeBase;

		if (environment==DB_Environment.DEVELOPMENT) {
			baseUrl = sandboxBaseUrl;
			testBaseUrl = sandboxTestBaseUrl;
		} else if (environment==DB_Environment.PRODUCTION) {
			baseUrl = productionBaseUrl;
			testBaseUrl = productionTestBaseUrl;
		}
    }   
		
	/**
	 * Cho mục đích kiểm tra.
	 *
	 */
	public DB_RequestData genDataForTestOnly() {
		DB_RequestData requestData = new DB_RequestData();
        String genDataUrl = testBaseUrl + "/test/gendata";
        HashMap<String, String> params = new HashMap<String, String>();
        
        try {
            // Synchronous request with no parameters; the cast below assumes the result is a
            // JSONObject.
            Object result = ZME_Connection
                                                .request(genDataUrl,
                                                params);
            Log.d("ZME_ASyncGraphAPI", result.toString());

            if (result != null) {
            	JSONObject response = (JSONObject) result;
            	// optString gives an empty string for a missing key, so these fields stay
            	// non-null.
            	requestData.appId = response.optString("appid");
            	requestData.transID = response.optString("transid");
            	requestData.appData = response.optString("appdata");
            }
        } catch (Exception e) {
            Log.e("ZME_ASyncGraphAPI", "Exception in genDataForTestOnly", e);
        } catch (ZME_Error e) {
            e.printStackTrace();
            Log.e("ZME_ASyncGraphAPI", "Exception in genDataForTestOnly", e);
        }
        // On any failure the returned object keeps its empty-string defaults.
        return requestData;
	}
	
	/**
	 * Cho các ứng dụng gửi một yêu cầu tính tiền.
	 *
	 */
	public void requestBill(String accessToken, DB_DirectBillChannel channelId, final Context context, final String appId, final String transId, 
			final String appData, final DB_BillingListener listener) {
		try {
			
			Bundle params = new Bundle();
			// Channel ids are sent as numbers, e.g. ZINGCARD becomes pmcid=1.
			params.putString("pmcid", channelId.getType());
			params.putString("appid", appId);
			params.putString("transid", transId);
			params.putString("appdata", appData);
			params.putString("url_redirect", redirectScheme);
			params.putString("mzt", accessToken);
		
			String url = buildRequestUrl(params, "/chonkenhthanhtoan");
			Log.d("ZME_ASyncGraphAPI", "request URL for ZME_Base: " + url);

			// ensure the user has right permissions to use this Activity
			if (context
					.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
				String errorMessage = MultiLanguage.getInstance()
						.lang_requireInternet( zmeBase.getCurrentLang() );
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						context);
				alertBuilder.setTitle("Error");
				alertBuilder.setMessage(errorMessage);
				AlertDialog alert = alertBuilder.create();
				alert.show();
			} else {
				// Fullscreen picks the plain dialog constructor; otherwise the one with the
				// padding flag set to true.
				boolean fullscreen = (zmeBase == null) ? true : zmeBase.isFullscreen();
				if (fullscreen) {
					new DB_Dialog(context, url, listener, zmeBase.getCurrentLang()).show();	
				} else {
					new DB_Dialog(context, url, listener, true, zmeBase.getCurrentLang()).show();		
				}
			}

		} catch (Exception e) {
			// Failures are only logged; the listener is not notified.
			Log.e("ZME_ASyncGraphAPI", "Exception in requestBill", e);
		}
	}

	private String buildRequestUrl(Bundle parameters, String requestType) {
		String url = "";
		try {
			
			url = baseUrl + requestType;
			// These keys are written into the caller's Bundle itself, so it still carries them
			// after the call.
			parameters.putString("display", "native");
			parameters.putString("platform", "android");
			parameters.putString("ver", "android-1.0");
			// Only the bill request carries type and appname; any other request path gets just the
			// three fixed fields.
			if (requestType.equals("/chonkenhthanhtoan")) {
				parameters.putString("type", "user_agent");
				parameters.putString("appname", zmeBase.getAppname());	
			}			
			
			url += "?" + toQueryString(parameters);
		} catch (Exception e) {
			Log.e("ZME_ASyncGraphAPI",
					"buildBillingRequestUrl: " + e.getMessage());
			// Any exception, for example while encoding a value, gives an empty URL rather than a
			// partial one.
			url = "";
		}
		return url;
	}

	@SuppressWarnings("deprecation")
	private static String toQueryString(Bundle bundle) {
		if (bundle != null) {
			StringBuilder sb = new StringBuilder();
			Boolean firstParam = true;
			// Pairs follow the Bundle's key iteration order; each key and value is URL-encoded and
			// the pairs are joined with &.
			for (String key : bundle.keySet()) {
				if (firstParam) {
					firstParam = false;
				} else {
					sb.append("&");
				}
				sb.append(URLEncoder.encode(key) + "="
						+ URLEncoder.encode(bundle.getString(key)));
			}
			return sb.toString();
		}
		// A null Bundle gives an empty query string.
		return "";
	}
}
