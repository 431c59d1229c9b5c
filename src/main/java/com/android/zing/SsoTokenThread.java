/*
 * Trades the SSO token returned by another app for an access token and an authorization code, on a
 * worker thread. It posts the token, the client id and the secret to oauth2/sso. On success it
 * stores the three values through ZME_Base setters, which update both the fields and shared
 * preferences, and then calls zmeBase.dialogListener. It reports to that shared listener, not to
 * one passed in, so it depends on a listener already set by authorizeWithSSO or authorizeInternal.
 * On any failure it clears the authorization code, logs out for some server error codes, and
 * reports the error.
 */
package com.android.zing;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceManager;

final class SsoTokenThread extends Thread {
	private final String ssoToken;
	private final String ssoType;
	private final String state;
	private final String pk;
	private final String mzt;
	private final Activity activity;
	final ZME_Base zmeBase;

	SsoTokenThread(final ZME_Base zmeBase, final String ssoToken, final String ssoType, final String state, final String pk, final String mzt, final Activity activity)
	{
		super();
		this.zmeBase = zmeBase;
		this.ssoToken = ssoToken;
		this.ssoType = ssoType;
		this.state = state;
		this.pk = pk;
		this.mzt = mzt;
		this.activity = activity;
	}

	public final void run()
	{
		Looper.prepare();
		
		final String url = ZME_Base.DIALOG_BASE_URL + "oauth2/sso";
		final Map<String, String> params = new HashMap<String, String>();
		
		params.put("client_id", zmeBase.apiKey);
		params.put("client_secret", zmeBase.secretKey);
		params.put("sso_token", this.ssoToken);
		params.put("sso_type", this.ssoType);
		params.put("state", this.state);
		params.put("platform", "android");
		params.put("sdkver", "6.01");
		params.put("pk", this.pk);
		params.put("mzt", this.mzt);
		zmeBase.addClientParams(this.activity.getApplicationContext(), params);
		try {
			// debugLog builds up on the shared ZME_Base across exchanges and is written to the log
			// only when debugMode is set.
			zmeBase.debugLog += "AC: " + this.ssoToken + "\n";
			
			zmeBase.debugLog += "start to get AC/AT from SSO at " + new Date() + "\n";
			JSONObject json = (JSONObject)ZME_Connection.request(url, params);
			// A null response is turned into a JSONException, so it ends in the same "JSON decode
			// error" (-10001) as a missing field. The setters run in order, so if "code" is
			// missing, the new token and expiry are already stored.
			if (json != null) {
				zmeBase.setAccessToken(this.activity, json.getString("access_token"));
				// "expires" is in seconds from now; setAccessExpiresIn turns 3600 into now +
				// 3,600,000 ms, and stores -1 for 0 or -1.
				zmeBase.setAccessExpiresIn(this.activity, json.getLong("expires"));
				zmeBase.setAuthorizationCode(this.activity, json.getString("code"));
				zmeBase.debugLog += "AT-SSO got from server: " + zmeBase.accessToken + "at " + new Date() + "\n";

				zmeBase.debugLog += "AC-SSO got from server: " + zmeBase.authorizationCode + "at " + new Date() + "\n";
			} else
				throw new JSONException("response null");

			if (zmeBase.debugMode) {
				Log.d("ZME_Base", zmeBase.debugLog);
			}

			Bundle values = new Bundle();

			// state is returned only when it is non-empty, the same as in the other completion
			// paths.
			if ((this.state != null) && (!this.state.equals("")))
				values.putString("state", this.state);

			if (zmeBase.dialogListener != null) 
			{
				try
				{
					// Any failure while reporting the hit is swallowed, so onComplete is still
					// called.
					ServiceManager.getInstance(this.activity).dispatchHit(this.activity, zmeBase.getAppname(), zmeBase.getAccessToken(), ServiceManager.secondaryAction, true);
				}catch(Exception e)
				{
					
				}
				zmeBase.dialogListener.onComplete(values);
			}
		}catch (JSONException e) {
			// With an empty code, a later authorizeInternal shows the login dialog instead of
			// trying the code again.
			zmeBase.authorizationCode = "";

			if (zmeBase.dialogListener != null)
				zmeBase.dialogListener.onZmeError(new ZME_Error("JSON decode error", -10001));
		} catch (ZME_Error ze) {
			zmeBase.authorizationCode = "";
			// For these three codes the stored session is unusable, so logout clears the token,
			// expiry and code before the error is reported.
			if (ze.getErrorCode() == ZME_Error.ZOAUTH_ERR_USER_HAD_LOGGED_OUT || ze.getErrorCode() == ZME_Error.ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED || ze.getErrorCode() == ZME_Error.ZOAUTH_ERR_WRONG_VALIDATE_APLLICATION) {
				zmeBase.logout(this.activity);
			}
			if (zmeBase.dialogListener != null)
				zmeBase.dialogListener.onZmeError(ze);
		} catch (Exception e) {
			zmeBase.authorizationCode = "";
			Log.d("ZME_Base", "Has exception", e);
			if (zmeBase.dialogListener != null) {
				zmeBase.dialogListener.onZmeError(new ZME_Error("Cannot get access token from Code"));
			}
		}
		Looper.myLooper().quit();
		Looper.loop();
	}
}
