/*
 * Subclasses build a parameter map and call request or upload, and both go through run. run reads
 * the access token on the calling thread, then starts a new thread for each call that sends the
 * map through ZME_Connection. The listener, which may be null, is called on that background thread
 * rather than the UI thread, with the reply or a ZME_Error.
 */
package com.android.zing.api;

import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Connection;
import com.android.zing.ZME_Error;

import java.io.File;
import java.util.Map;

/**
 * Base of the graph wrappers: runs each request off the UI thread with the stored access token
 * and hands the reply's data, or the error, to the listener.
 */
public class ZME_ASyncGraphAPI {

	public interface RequestListener {
		public void onComplete(Object response);

		public void onZmeError(ZME_Error error);
	}

	protected final ZME_Base zmeBase;

	public ZME_ASyncGraphAPI(ZME_Base zmeBase) {
		this.zmeBase = zmeBase;
	}

	protected void request(final String url, final Map<String, String> params, final RequestListener listener) {
		run(null, url, params, listener);
	}

	protected void upload(final File file, final String url, final Map<String, String> params, final RequestListener listener) {
		run(file, url, params, listener);
	}

	private void run(final File file, final String url, final Map<String, String> params, final RequestListener listener) {
		final String accessToken = zmeBase.getAccessToken();
		new Thread() {
			public void run() {
				// The caller's map is changed here, on the worker thread, so it must not be reused
				// or read at the same time; a missing token is sent as an empty value.
				params.put("access_token", accessToken == null ? "" : accessToken);
				try {
					Object data = file == null ? ZME_Connection.request(url, params)
							: ZME_Connection.upload(file, url, params, listener, (int) file.length());
					if (listener != null) {
						listener.onComplete(data);
					}
				} catch (ZME_Error e) {
					if (listener != null) {
						listener.onZmeError(e);
					}
				} catch (Exception e) {
					Log.e("ZME_ASyncGraphAPI", "request " + url, e);
					if (listener != null) {
						// Any other failure is wrapped as a ZME_Error of type "exception" with
						// code -100005, so listeners get one error type for every failure.
						listener.onZmeError(new ZME_Error(String.valueOf(e.getMessage()), "exception", -100005));
					}
				}
			}
		}.start();
	}
}
