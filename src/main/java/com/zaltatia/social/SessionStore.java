package com.zaltatia.social;

import android.content.Context;

/**
 * What is kept of the Facebook session for this app: the token cache in prefs "facebook-session".
 */
public class SessionStore {
	private static final String KEY = "facebook-session";

	public static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
