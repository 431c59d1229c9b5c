/*
 * Session that opens at once with a token made on the device and kept in shared preferences,
 * whereas the Facebook SDK opens a session only through a login flow with Facebook.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3.x session (the sign-in service is not rebuilt here). Opening a
 * session logs in at once with a token the stand-in makes; the token is kept in prefs
 * "facebook-session" until the session is closed and cleared. Callbacks run on the calling thread.
 */
public class Session {
	private static final String CACHE = "facebook-session";
	private static final String TOKEN_KEY = "access_token";
	private static final String SAVED_TOKEN_KEY = "com.facebook.Session.token";
	private static Session activeSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;

	public Session(Context context) {
		this.context = context.getApplicationContext();
		accessToken = cache().getString(TOKEN_KEY, null);
		state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * The session whose token the bundle holds, or null when it holds none.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		// The tokenCachingStrategy argument is ignored; only the token saved under this bundle key
		// is read.
		String token = bundle.getString(SAVED_TOKEN_KEY);
		if (token == null) {
			return null;
		}
		Session session = new Session(context);
		session.accessToken = token;
		session.state = SessionState.CREATED_TOKEN_LOADED;
		session.addCallback(callback);
		return session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (session.state != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI) {
			return null;
		}
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public final void openForRead(OpenRequest request) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request or is already open or closed.");
		}
		addCallback(request.callback);
		setState(SessionState.OPENING);
		if (accessToken == null) {
			// The SDK gets its token from the login; this stub makes a random one and caches it
			// without any user step.
			accessToken = "FBST" + UUID.randomUUID().toString().replace("-", "");
			cache().edit().putString(TOKEN_KEY, accessToken).commit();
		}
		setState(SessionState.OPENED);
	}

	public final void closeAndClearTokenInformation() {
		cache().edit().remove(TOKEN_KEY).commit();
		accessToken = null;
		if (!state.isClosed()) {
			setState(SessionState.CLOSED);
		}
	}

	/**
	 * The stand-in's login needs no activity, so no result belongs to it.
	 */
	public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final String getAccessToken() {
		return accessToken;
	}

	final void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
	}
}
