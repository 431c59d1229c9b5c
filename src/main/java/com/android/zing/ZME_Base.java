/*
 * Holds one app's OAuth session with the dialog server and runs the login flows. The access token,
 * its expiry in epoch milliseconds and the authorization code are kept in fields and mirrored in
 * the "zme-sdk-1.0" shared preferences. They are loaded from there lazily while accessExpires
 * still holds the -99 sentinel. authorizeWithSSO and authorize query oauth2/sso on worker threads.
 * authorizeWithSSO may then start another app's activity for a result, which the host must forward
 * to authorizeCallback; otherwise authorizeInternal runs on the UI thread. authorizeInternal
 * either exchanges a known code through getAccessTokenFromCode or opens a ZME_Dialog on
 * oauth2/authorize, whose returned code is exchanged the same way, and results go to
 * dialogListener.
 */
package com.android.zing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.android.zing.dialog.ZME_Dialog;
import com.android.zing.dialog.ZME_DialogError;
import com.android.zing.lang.LanguageEnum;
import com.android.zing.lang.MultiLanguage;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceManager;
import unnamed.ZmeSdk;
import unnamed.ZmeUtils;

public final class ZME_Base extends OAuthHelper {
	/**
	 * A non-null, non-empty value makes authorizeInternal try an exchange instead of showing the
	 * login dialog; failed exchanges set it to "".
	 */
	String authorizationCode = null;
	String accessToken = null;
	/**
	 * -99 means not yet loaded from preferences. -1 comes from a 0 or -1 server value or from
	 * nothing being stored. -2 is set by logout. Any other value is an absolute epoch time in ms.
	 * isSessionValid treats only 0 as "never expires".
	 */
	private long accessExpires = -99L;
	String apiKey;
	String secretKey;
	boolean debugMode = false;
	private boolean fullscreen = true;
	/**
	 * Receives results from the worker threads; it is shared, so each new flow replaces the
	 * listener of the previous one.
	 */
	ZME_DialogListener dialogListener;
	/**
	 * Remembered so authorizeCallback, which gets no state from its caller, can send it on after
	 * the SSO activity returns.
	 */
	private String state = "";
	private LanguageEnum lang = LanguageEnum.VI;
	private String appName;
	String debugLog = "";
	/**
	 * pk and mzt are filled in lazily by isSessionValid; "" means not yet read.
	 */
	private String pk = "";
	private String mzt = "";
	private ZME_Environment environment;

	public static final String GRAPHAPI_VERSION = "6.01";
	public static final String SDKVERSION = "6.01";
	public static final String PLATFORM = "android";
	public static final String CLIENT_GRAPHAPI_VERSION =  PLATFORM+"-"+GRAPHAPI_VERSION;
	/**
	 * These static URLs are overwritten by every constructor call, so the environment of the last
	 * ZME_Base built applies to all instances.
	 */
	public static String DIALOG_BASE_URL;
	public static String GRAPH_BASE_URL;
	public static String PHOTOUPLOAD_BASE_URL;
	public static String ZC_BASE_URL;
	public static String SOCIAL_BASE_URL;
	
	/**
	 * Request code given to startActivityForResult and checked in authorizeCallback to pick out
	 * the SSO app's result.
	 */
	public static final int LORROTRO_APP_SSO_CODE = 9876;

	public final void setLanguage(LanguageEnum l)
	{
		this.lang = l;
	}
	
	public final LanguageEnum getCurrentLang()
	{
		return this.lang;
	}
	
	
	public final String getAuthorizationCode() {
		return this.authorizationCode;
	}

	public final String getAccessToken() {
		return this.accessToken;
	}

	public final long getAccessExpires() {
		return this.accessExpires;
	}

	/**
	 * commit() writes synchronously, so the value is persisted before the caller moves on; logout
	 * passes null here.
	 */
	public final void setAccessToken(Context context, String token) {
		this.accessToken = token;
		SharedPreferences preferences = context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("zme-at", token);
		editor.commit();
	}

	public final void setAuthorizationCode(Context context, String code) {
		this.authorizationCode = code;
		SharedPreferences preferences = context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("zme-ac", code);
		editor.commit();
	}

	public final void setAccessExpires(Context context, long time) {
		this.accessExpires = time;
		SharedPreferences preferences = context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("zme-ate", time);
		editor.commit();
	}

	/**
	 * Converts seconds-from-now to an absolute time, e.g. 7200 becomes currentTimeMillis() +
	 * 7,200,000. Both 0 and -1 are stored as -1, which isSessionValid treats as expired.
	 */
	public final void setAccessExpiresIn(Context context, Long seconds) {
		if ((seconds != 0L) && (seconds != -1L)) {
			setAccessExpires(context, System.currentTimeMillis() + seconds * 1000L);
		} else
			setAccessExpires(context, -1L);
	}

	public final String getAppname() {
		return this.appName;
	}

	/**
	 * Completes at once if the session is valid, possibly after a blocking code exchange inside
	 * isSessionValid. Otherwise, when a network is available, it queries oauth2/sso and either
	 * launches the SSO app or falls back to authorizeInternal with no permissions.
	 */
	public final void authorizeWithSSO(final Activity activity, final String state, final ZME_DialogListener listener) {
		// First use: load the persisted session so the validity check sees values stored by
		// earlier runs.
		if (this.accessExpires == -99L) {
			this.accessToken = getStoredAccessToken(activity);
			this.accessExpires = getStoredAccessExpires(activity);
			this.authorizationCode = getStoredAuthorizationCode(activity);
		}

		if (!isSessionValid(activity)) {
			// Stored here because authorizeCallback reads both fields once the SSO activity
			// returns.
			this.dialogListener = listener;
			this.state = state;

			// With no network only a toast is shown, and the listener is not called.
			if (!isNetworkAvailable(activity)) {
				
				Toast.makeText(activity, 
						MultiLanguage.getInstance().lang_requireInternet(lang),
						Toast.LENGTH_SHORT).show();
			} else {
				final ProgressDialog progressDialog = new ProgressDialog(activity);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setMessage(MultiLanguage.getInstance().lang_connectingLorroTro(lang));
				progressDialog.show();
				new Thread() {
					public final void run() {
						Looper.prepare();
						
						String url = ZME_Base.DIALOG_BASE_URL + "oauth2/sso";
						Map<String, String> params = new HashMap<String, String>();
						
						params.put("client_id", ZME_Base.this.apiKey);
						params.put("action", "request_sso");
						params.put("platform", "android");
						params.put("sdkver", "6.01");
						params.put("pk", getsPk());
						params.put("mzt", getsPi());
						addClientParams(activity.getApplicationContext(), params);
						String pkg = "";
						String  logoURL = "", appTitle = "", checkFlagS = "";
						
						try {
							// The response names the package to check (zme_sso_check), a launch
							// flag (zme_sso_check_f) and the logo and title passed to the SSO
							// activity.
							JSONObject json = (JSONObject)ZME_Connection.request(url, params);
							if (json != null) {
								pkg = json.optString("zme_sso_check");
								checkFlagS = json.optString("zme_sso_check_f");
								if (checkFlagS == null)
									checkFlagS = "";
								logoURL = json.optString("logoURL");
								appTitle = json.optString("appTitle");
								Log.d("ZME_Base", "pkg=" + pkg + "-logoURL=" + logoURL + "-appTitle=" + appTitle);
							} else {
								if (listener != null)
									listener.onZmeError(new ZME_Error("Có lỗi xảy ra"));
								// Returning inside try still dismisses the dialog through finally,
								// and the thread then ends before the looper lines.
								return;
							}
							
						} catch (ZME_Error e) {
							if (listener != null) {
								listener.onZmeError(e);
							}
							
							return;
						}catch(Exception e)
						{
							if (listener != null)
								listener.onZmeError(new ZME_Error("Có lỗi xảy ra"));
							return;
						}finally
						{
							progressDialog.dismiss();
						}
						
						// Fall back to the Zing Me app when the server names no package
						if(pkg == null || pkg.equals(""))
						{
							pkg = "me.zing.vn";
							checkFlagS = "true";
						}
						
						final boolean supportSso = ZmeUtils.isSsoSupported(pkg, activity);
						Log.d("ZME_Base", "i'm here with supportSSO="+supportSso);
						boolean singleSignOnStarted = false;
						// The SSO app is launched only when the flag is exactly "true" and the
						// package check passes.
						if ("true".equals(checkFlagS)) {
							Log.d("ZME_Base", "ZME_Utils.checkSSSO =>"+supportSso);
							if (supportSso)
								singleSignOnStarted = ZME_Base.launchSsoActivity(pkg, logoURL, appTitle, activity);
						}
						// Reached when no launch was attempted or when launchSsoActivity got
						// ActivityNotFoundException; login falls back to the web dialog.
						if (!singleSignOnStarted)
							activity.runOnUiThread(new Runnable() {
								public final void run() {
									// The empty permissions array means showAuthorizeDialog adds
									// no scope parameter.
									authorizeInternal(activity, new String[0], state, listener, supportSso);
								}
							});
						Log.d("ZME_Base", "return of singleSignOnStarted=>"+singleSignOnStarted);
						Looper.myLooper().quit();
						Looper.loop();
					}
				}
				.start();
			}
		} else {
			// Valid session: the listener is called right away on the caller's thread and is not
			// null-checked here, so callers must pass one.
			Bundle parameters = new Bundle();

			if ((state != null) && (!state.equals(""))) {
				parameters.putString("state", state);
			}

			listener.onComplete(parameters);
		}
	}

	/**
	 * Builds an explicit intent to pkg's DelegateApplicationActivity with a fixed bundle and
	 * starts it for a result. It returns false only when that activity is not found. The result
	 * comes back through authorizeCallback under LORROTRO_APP_SSO_CODE.
	 */
	private static boolean launchSsoActivity(String pkg, String logoURL, String appTitle, Activity act) {
		boolean ssoStarted = true;
		Bundle bundle = new Bundle();
		bundle.putInt("appId", 2222);
		bundle.putString("appName", "demo");
		bundle.putInt("type", 1);
		if ((appTitle != null) && (appTitle != ""))
			bundle.putString("appTitle", appTitle);

		if ((logoURL != null) && (logoURL != ""))
			bundle.putString("logoURL", logoURL);

		Intent intent = new Intent();
		if ((pkg == null) || (pkg == ""))
			pkg = "me.zing.vn";
		intent.setClassName(pkg, pkg + ".activity.DelegateApplicationActivity");

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);

		try {
			act.startActivityForResult(intent, LORROTRO_APP_SSO_CODE);
		} catch (ActivityNotFoundException e) {
			Log.d("ZME_Base", "exception", e);
			ssoStarted = false;
		}

		return ssoStarted;
	}

	public final void authorize(Activity activity, String state, ZME_DialogListener listener) {
		authorize(activity, new String[0], state, listener);
	}

	/**
	 * Unlike authorizeWithSSO, it checks neither session validity nor network and never launches
	 * the SSO app. It always shows a progress dialog and leaves the rest to SsoCheckThread, which
	 * calls authorizeInternal with these permissions.
	 */
	public final void authorize(Activity activity, String[] permissions, String state, ZME_DialogListener listener) 
	{
		ProgressDialog pd = new ProgressDialog(activity);
		pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		pd.setMessage(MultiLanguage.getInstance().lang_connectingLorroTro(lang));
		pd.show();
		new SsoCheckThread(this, activity, pd, permissions, state, listener).start();
	}

	/**
	 * Must run on the UI thread because it may show a dialog. If the app name stored in
	 * preferences differs from this one, a stored session belonging to a different name is logged
	 * out first. On first use, when nothing is stored yet, only the name is recorded.
	 */
	final void authorizeInternal(Activity activity, String[] permissions, String state, ZME_DialogListener listener, final boolean supportSso) 
	{
		SharedPreferences sharedPreferences = activity.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
		String storedAppName = sharedPreferences.getString("zme-appname", null);
		if (!this.appName.equals(storedAppName)) {
			if (storedAppName != null)
				logout(activity);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("zme-appname", this.appName);
			editor.commit();
		}

		this.dialogListener = listener;

		// Reads the field, which a failed exchange leaves as "", so that case goes to the login
		// dialog.
		String oauthCode = this.authorizationCode;

		Log.d("ZME_Base", "authorize code: " + (oauthCode != null ? "present" : "null"));

		if ((oauthCode == null) || (oauthCode.equals(""))) {
			showAuthorizeDialog(activity, permissions, state, supportSso);
		} else
			try {
				// The exchange runs on its own thread and reports through dialogListener; this
				// catch handles only a ZME_Error thrown by the call itself.
				getAccessTokenFromCode(activity, oauthCode, state);
			} catch (ZME_Error zmeError) {
				// These codes mean the stored code cannot be used, so the session is cleared and a
				// fresh login dialog replaces it.
				if ((zmeError.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_INVALID) || (zmeError.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED) || (zmeError.getErrorCode() == ZME_Error.ZOAUTH_ERR_USER_HAD_LOGGED_OUT)) {
					logout(activity);
					showAuthorizeDialog(activity, permissions, state, supportSso);
				} else if (this.dialogListener != null)
					this.dialogListener.onZmeError(zmeError);
			}
	}

	/**
	 * A finishing activity cannot host the dialog, so error -100 is reported instead. The wrapping
	 * listener stores the URL-decoded code and exchanges it for a token. All other callbacks go
	 * straight on to dialogListener.
	 */
	private void showAuthorizeDialog(final Activity activity, final String[] permissions, final String state, final boolean supportSso) 
	{
		if (activity.isFinishing()) {
			ZME_DialogError dialogError = new ZME_DialogError("Activity call authorize not running", -100, "");

			if (this.dialogListener != null)
				this.dialogListener.onError(dialogError);
			return;
		}

		Bundle parameters = new Bundle();

		if (permissions.length > 0) {
			// For example, {"a","b"} becomes scope "a,b".
			parameters.putString("scope", TextUtils.join(",", permissions));
		}
		if ((state != null) && (!state.equals(""))) {
			parameters.putString("state", state);
		}
		parameters.putString("platform", "android");
		parameters.putString("sdkversion", "6.01");
		// Sent as the text "true" or "false".
		parameters.putString("zme", String.valueOf(supportSso));
		parameters.putString("pk", getsPk());
		parameters.putString("mzt", getsPi());
		dialog(activity, "oauth2/authorize", parameters, new ZME_DialogListener() {
			public final void onComplete(Bundle values) {
				String oauthCode = values.getString("code");

				if (oauthCode != null) {
					oauthCode = URLDecoder.decode(oauthCode);
				}
				ZME_Base.this.setAuthorizationCode(activity, oauthCode);

				Log.d("ZME_Base", "authorization code : " + (ZME_Base.this.authorizationCode != null ? "received" : "null"));
				try {
					ZME_Base.this.getAccessTokenFromCode(activity, oauthCode, state);
				} catch (ZME_Error zmeError) {
					if (ZME_Base.this.dialogListener != null)
						ZME_Base.this.dialogListener.onZmeError(zmeError);
				}
			}

			public final void onError(ZME_DialogError error) 
			{
				Log.d("ZME_Base", "Login failed onError: " + error);
				if (ZME_Base.this.dialogListener != null)
					ZME_Base.this.dialogListener.onError(error);
			}

			public final void onZmeError(ZME_Error zmeError) {				
				Log.d("ZME_Base", "Login failed onZmeError: " + zmeError.getStackTrace().toString());
				if (ZME_Base.this.dialogListener != null)
					ZME_Base.this.dialogListener.onZmeError(zmeError);
			}

			public final void onCancel()
			{
				Log.d("ZME_Base", "Login canceled");
				if (ZME_Base.this.dialogListener != null)
					ZME_Base.this.dialogListener.onCancel();
			}
		});
	}

	/**
	 * Besides answering, it reads pk and mzt lazily and loads the stored session, and it sends a
	 * hit with the token or "". A session is valid when the token is non-null and the expiry is 0
	 * or still in the future; e.g. expiry -1 or -2 always fails because now is greater.
	 */
	public final boolean isSessionValid(Context context) 
	{
		boolean isSessionValid = false;
		if (context != null) {
			if ((this.pk == null) || (this.pk == "")){
				this.pk = ZmeUtils.readPk(getAppname(), context);
			}
			
			if ((this.mzt == null) || (this.mzt == ""))
				this.mzt = ZmeSdk.readInstallId(context);
		}
		if (this.accessExpires == -99L) {
			this.accessToken = getStoredAccessToken(context);
			this.accessExpires = getStoredAccessExpires(context);
			this.authorizationCode = getStoredAuthorizationCode(context);
		}

		isSessionValid = (getAccessToken() != null) && ((getAccessExpires() == 0L) || (System.currentTimeMillis() < getAccessExpires()));

		// Expired but a code is present: exchange it and wait with join, which blocks the calling
		// thread. Since the exchange thread calls dialogListener.onComplete when a listener is
		// set, that listener may hear from this check.
		if ((!isSessionValid) && (getAuthorizationCode() != null)) {
			String ac = getAuthorizationCode();
			
			try {
				getAccessTokenFromCode(context, ac, "").join();
				if (getAccessToken() != null)
					isSessionValid = (getAccessExpires() == 0L) || (System.currentTimeMillis() < getAccessExpires());
				else
					isSessionValid = false;
			} catch (ZME_Error e) {
			} catch (Exception e) {
			}
		}
		
		if(isSessionValid)
			ServiceManager.getInstance(context).sendHit(context, getAppname(), accessToken);
		else
			ServiceManager.getInstance(context).sendHit(context, getAppname(), "");
		
		if (this.debugMode) {
			Log.d("ZME_Base", ">>> ZME_Base : isSessionValid " + isSessionValid + " => at=" + getAccessToken() + "|at_expires=" + getAccessExpires() + "|now=" + System.currentTimeMillis());
		}

		return isSessionValid;
	}
	

	/**
	 * Shows a ZME_Dialog for the built URL. If the INTERNET permission is missing, only an alert
	 * is shown and the listener is never called. The fullscreen setting picks the constructor.
	 */
	public final void dialog(Context context, String action, Bundle parameters, ZME_DialogListener listener) 
	{
		// buildDialogUrl adds its fields to the caller's bundle, so that bundle is changed by this
		// call.
		String endpoint = buildDialogUrl(context, parameters, action);
		Log.d("ZME_Base", "request URL for ZME_Base: " + endpoint);

		if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED){
			ZmeUtils.showAlert(context, "Error",
					MultiLanguage.getInstance().lang_requireInternet(lang));
		}else if (this.fullscreen)
			new ZME_Dialog(context, endpoint, listener, lang).show();
		else
			new ZME_Dialog(context, endpoint, listener, true, lang).show();
	}

	/**
	 * The host activity must forward its onActivityResult here. RESULT_OK with extras joins uid
	 * and session with "|", e.g. "42" and "abc" give "42|abc", which is exchanged as SSO type "1"
	 * on an SsoTokenThread. Without extras, or with a non-OK result, it falls back to
	 * authorizeInternal with supportSso true. RESULT_CANCELED does this only when a listener is
	 * set.
	 */
	public final void authorizeCallback(Activity act, int requestCode, int resultCode, Intent data)
	{
		Log.d("ZME_Base", "requestCode=" + requestCode + "-" + "resultCode=" + resultCode + "-");
		if (requestCode == LORROTRO_APP_SSO_CODE) 
		{
			if (resultCode == Activity.RESULT_OK) 
			{
				Bundle values = data.getExtras();
				if (values == null){
					authorizeInternal(act, new String[0], this.state, this.dialogListener, true);
					
				}
				else
				{
					String uid = values.getString("uid");
					String sessionKey = values.getString("session");
					String ssoToken = uid + "|" + sessionKey;
					new SsoTokenThread(this, ssoToken, "1", this.state, getsPk(), getsPi(), act).start();
				}
			}else if (resultCode == Activity.RESULT_CANCELED){
				if(this.dialogListener!=null)
				{
					authorizeInternal(act, new String[0], this.state, this.dialogListener, true);
				}
			}else if(resultCode!=Activity.RESULT_CANCELED)
			{
				authorizeInternal(act, new String[0], this.state, this.dialogListener, true);
			}
		}
	}

	/**
	 * Expiry -2 lies in the past, so the session is invalid, and because it is not -99,
	 * isSessionValid does not reload from preferences.
	 */
	public final void logout(Context context) {
		ZmeUtils.clearSession(context);
		setAccessToken(context, null);
		setAccessExpires(context, -2L);
		setAuthorizationCode(context, null);
	}

	/**
	 * Sets authorizationCode before starting the thread; the thread reads that field, not ac. It
	 * returns the started thread so isSessionValid can join it. On success it stores the token and
	 * expiry but not the code and calls dialogListener.onComplete. On failure it clears the code
	 * and logs out for three server codes.
	 */
	public final Thread getAccessTokenFromCode(final Context ctx, final String ac, final String state)
	throws ZME_Error 
	{
		this.authorizationCode = ac;

		Thread exchange = new Thread() {
			public final void run() {
				Looper.prepare();
				
				String url = ZME_Base.DIALOG_BASE_URL + "oauth2/accesstoken";
				Map<String, String> map = new HashMap<String, String>();
				map.put("client_id", apiKey);
				map.put("client_secret", secretKey);
				map.put("code", authorizationCode);
				// isSessionValid passes "" here, so no state comes back in that case.
				map.put("state", state);
				map.put("pk", getsPk());
				map.put("mzt", getsPi());
				try {
					debugLog += "AC: " + authorizationCode + "\n";
					debugLog += "start to get AT from AC at " + new Date() + "\n";

					JSONObject json = (JSONObject)ZME_Connection.request(url, map);
					Log.d("ZME_Base", "getAccessTokenFromCode - data keys: " + (json != null ? json.names() : null));

					if (json != null) {
						setAccessToken(ctx, json.getString("access_token"));
						debugLog += "AT got from server: " + ZME_Base.this.accessToken + "at " + new Date() + "\n";

						// The token is stored before "expires" is read, so a missing "expires"
						// leaves the new token with the old expiry.
						setAccessExpiresIn(ctx, json.getLong("expires"));
					} else
						throw new JSONException("response null");

					if (ZME_Base.this.debugMode) {
						Log.d("ZME_Base", ZME_Base.this.debugLog);
					}

					Bundle values = new Bundle();

					if ((state != null) && (!state.equals("")))
						values.putString("state", state);
					
					if (dialogListener != null) 
					{
						try
						{
							ServiceManager.getInstance(ctx).dispatchHit(ctx, getAppname(), getAccessToken(), ServiceManager.secondaryAction, true);
						}catch(Exception e)
						{
							
						}
						dialogListener.onComplete(values);
					}
				} catch (JSONException e) {
					// An empty code sends authorizeInternal to the login dialog next time.
					authorizationCode = "";

					if (dialogListener != null)
						dialogListener.onZmeError(new ZME_Error("JSON decode error", -10001));
				} catch (ZME_Error ze) {
					authorizationCode = "";
					// Same three codes as in SsoTokenThread: the stored session is dropped before
					// the error is reported.
					if ((ze.getErrorCode() == ZME_Error.ZOAUTH_ERR_USER_HAD_LOGGED_OUT) || (ze.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED) || (ze.getErrorCode() == ZME_Error.ZOAUTH_ERR_WRONG_VALIDATE_APLLICATION)) {
						logout(ctx);
					}
					if (dialogListener != null)
						dialogListener.onZmeError(ze);
				} catch (Exception e) {
					authorizationCode = "";

					Log.d("ZME_Base", "Has exception", e);

					if (dialogListener != null)
						dialogListener.onZmeError(new ZME_Error("Cannot get access token from Code"));
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		exchange.start();
		return exchange;
	}

	/**
	 * Returns "" instead of throwing if building fails. For action "oauth2/authorize" the result
	 * is DIALOG_BASE_URL + "oauth2/authorize?" plus encoded display=touch, type=user_agent,
	 * client_id, lang and the client parameters; other actions get no type or client_id.
	 */
	private String buildDialogUrl(Context context, Bundle parameters, String action)
	{
		String endpoint = "";

		try {
			endpoint = DIALOG_BASE_URL + action;
			 parameters.putString("display", "touch");
			 if (action.equals("oauth2/authorize")) {
				 parameters.putString("type", "user_agent");
				 parameters.putString("client_id", apiKey);
			 }
			 parameters.putString("lang", lang.toString());
			 
			addClientBundleParams(context.getApplicationContext(), parameters);
			endpoint += "?" + ZmeUtils.encodeUrl(parameters);
		} catch (Exception ex) {
			Log.e("ZME_Base", "buildAuthorizationUrl: " + ex.getMessage());
			endpoint = "";
		}

		return endpoint;
	}

	public final boolean isFullscreen() {
		return this.fullscreen;
	}

	private static String getStoredAccessToken(Context context) {
		return context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getString("zme-at", null);
	}

	private static long getStoredAccessExpires(Context context) {
		// Defaults to -1, not 0, when nothing is stored: 0 would mean "never expires", while -1
		// counts as expired.
		return context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getLong("zme-ate", -1L);
	}

	private static String getStoredAuthorizationCode(Context context) {
		return context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE).getString("zme-ac", null);
	}

	/**
	 * Never null; stays "" until isSessionValid has read the value.
	 */
	public final String getsPk() {
		return this.pk == null ? "" : this.pk;
	}

	public final String getMzt() {
		return getsPi();
	}

	public final String getsPi() {
		return this.mzt == null ? "" : this.mzt;
	}

	/**
	 * Any exception, such as a missing connectivity service, counts as no network.
	 */
	private static boolean isNetworkAvailable(Context context) {
		boolean available = false;
		try {
			ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

			if ((networkInfo != null) && (networkInfo.isConnected())) {
				available = true;
			}
		} catch (Exception e) {
		}
		return available;
	}

	/**
	 * A static method with a Context parameter does not override Object.finalize, so it runs only
	 * when called explicitly.
	 */
	public static void finalize(Context ctx) {
		ServiceManager serviceManager = ServiceManager.getInstance(ctx);
		if (serviceManager != null)
			serviceManager.finalize();
	}

	public final void ir_onreceive(Context ctx, Intent intent) {
		ZmeSdk.trackIntent(ctx, intent, getAppname(), getAccessToken());
	}

	/**
	 * Fields are assigned first and then checked, and a missing app name, API key or secret throws
	 * IllegalArgumentException. config.mEnv must be non-null, because a switch on a null enum
	 * throws NullPointerException.
	 */
	public ZME_Base(ZME_Config config) {
		this.appName = config.mAppname;
		this.apiKey = config.mApiKey;
		this.secretKey = config.mSecretKey;
		this.environment = config.mEnv;
		this.debugMode = config.mIsDebug;
		this.fullscreen = config.mFullscreen;
		this.lang = config.lang;
		
		if ((this.appName == null) || (TextUtils.isEmpty(this.appName))) {
			throw new IllegalArgumentException("You must specify your appname when instantiating a LorroTro object.");
		}
		if ((this.apiKey == null) || (TextUtils.isEmpty(this.apiKey))) {
			throw new IllegalArgumentException("You must specify your mApiKey when instantiating a LorroTro object.");
		}
		if ((this.secretKey == null) || (TextUtils.isEmpty(this.secretKey))) {
			throw new IllegalArgumentException("You must specify your mSecretKey when instantiating a LorroTro object.");
		}
		
		switch (this.environment) {
		case DEVELOPMENT:
			DIALOG_BASE_URL = "https://dev-oauth-me.zing.vn/";
			GRAPH_BASE_URL = "https://dev-graphapi-me.zing.vn/";
			PHOTOUPLOAD_BASE_URL = "http://dev-graphapi-me.zing.vn/";
			SOCIAL_BASE_URL = "";
			break;
		case PRODUCTION:
			DIALOG_BASE_URL = "https://oauth-me.zing.vn/";
			GRAPH_BASE_URL = "https://graphapi-me.zing.vn/";
			PHOTOUPLOAD_BASE_URL = "http://graphapi-me.zing.vn/";
			SOCIAL_BASE_URL = "https://graphapi-me.zing.vn/";
			break;
		// Any environment other than the two named ones uses the development dialog and graph
		// URLs.
		default:
			DIALOG_BASE_URL = "https://dev-oauth-me.zing.vn/";
			GRAPH_BASE_URL = "https://dev-graphapi-me.zing.vn/";
			PHOTOUPLOAD_BASE_URL = "http://dev-graphapi-me.zing.vn/";
			SOCIAL_BASE_URL = "https://graphapi-me.zing.vn/";
		}
	}



}
