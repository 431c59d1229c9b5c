/*
 * Routes social login requests from AndroidPlatform to FacebookInst or GoogleInst and returns
 * tokens to native code. onActiveApp must run before getAccessToken, since fb and gg stay null
 * until then. currentSocialActive remembers the last requested source, so onResume and
 * onActivityResult reach only that provider; at -1 they do nothing.
 */
package com.torletor;

import android.content.Intent;

import com.dravelix.Connector;
import com.platform.AndroidPlatform;

public class SocialConnector {
	private static SocialConnector _inst = null;
	FacebookInst fb;
	GoogleInst gg;

	public static final int GOOGLE = 0;
	public static final int LORROTRO = 1;
	public static final int FACEBOOK = 2;

	private String username = "";
	int currentSocialActive = -1;

	public static SocialConnector instance() {
		if (_inst == null) {
			_inst = new SocialConnector();
		}
		return _inst;
	}

	public void onActiveApp() {
		fb = new FacebookInst();
		gg = new GoogleInst();
	}

	public void closeApp() {
	}

	public void getAccessToken(final int sType) {
		currentSocialActive = sType;
		switch (currentSocialActive) {
		case FACEBOOK:
			fb.onLogin();
			break;
		case GOOGLE:
			gg.onLogin();
			break;
		case LORROTRO:
			break;
		default:
			break;
		}
	}

	public void responseAccessToken(final String atk, final int err) {
		// Queued on the GL surface's thread, so the native callback runs there rather than on the
		// UI or worker thread that got the token.
		Connector.instance().glSurface.queueEvent(new Runnable() {
			public void run() {
				System.out.println("AndroidPlatform.responseAccessToken");
				AndroidPlatform.responseAccessToken(atk, err);
			}
		});
	}

	public void onResume() {
		switch (currentSocialActive) {
		case FACEBOOK:
			break;
		case GOOGLE:
			gg.onResume();
			break;
		case LORROTRO:
			break;
		default:
			break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (currentSocialActive) {
		case FACEBOOK:
			fb.onResult(requestCode, resultCode, data);
			break;
		case GOOGLE:
			break;
		case LORROTRO:
			break;

		}
	}

}
