/*
 * Runs the SSO check for authorize on a worker thread by asking the oauth2/sso endpoint whether
 * single sign-on applies and testing the answer with ZmeUtils.isSsoSupported. On success it passes
 * the result to ZME_Base.authorizeInternal on the activity's UI thread. On failure it sends the
 * error to the listener instead. The progress dialog opened by the caller is dismissed whatever
 * the outcome.
 */
package com.android.zing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ZmeUtils;

final class SsoCheckThread extends Thread {
	private final ProgressDialog progressDialog;
	private final String[] permissions;
	private final Activity activity;
	private final String state;
	private final ZME_DialogListener listener;
	final ZME_Base zmeBase;

	SsoCheckThread(final ZME_Base zmeBase, final Activity activity, final ProgressDialog pd, final String[] permissions, final String state, final ZME_DialogListener listener)
	{
		super();
		this.zmeBase = zmeBase;
		this.activity = activity;
		this.progressDialog = pd;
		this.permissions = permissions;
		this.state = state;
		this.listener = listener;
	}

	public final void run()
	{
		// Gives this worker thread a looper for the length of run; it is quit in the last lines.
		Looper.prepare();
		
		String url = ZME_Base.DIALOG_BASE_URL + "oauth2/sso";
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("client_id", zmeBase.apiKey);
		params.put("action", "request_sso");
		params.put("platform", "android");
		params.put("sdkver", "6.01");
		params.put("pk", zmeBase.getsPk());
		params.put("mzt", zmeBase.getsPi());
		zmeBase.addClientParams(this.activity.getApplicationContext(), params);
		
		try {
			JSONObject json = (JSONObject)ZME_Connection.request(url, params);
			// A null response counts as an empty check string, not as an error, so the flow still
			// reaches authorizeInternal, with supportSso decided from "".
			final boolean supportSso =ZmeUtils.isSsoSupported(json!=null?json.optString("zme_sso_check"):"", this.activity);
			// authorizeInternal may create and show a dialog, so it is posted to the UI thread;
			// this thread only does the network request.
			this.activity.runOnUiThread(new Runnable() {
				public final void run() {
					zmeBase.authorizeInternal(activity, permissions, state, listener, supportSso);
				}
			});
		} catch (ZME_Error e) {
			if (this.listener != null)
				this.listener.onZmeError(e);
		}catch(Exception e)
		{
			if (this.listener != null)
				this.listener.onZmeError(new ZME_Error("Có lỗi xảy ra"));
		}finally{
			// Runs after the success path and after both catch blocks, so the dialog shown in
			// authorize is always closed.
			this.progressDialog.dismiss();
		}
		Looper.myLooper().quit();
		Looper.loop();
	}
}
