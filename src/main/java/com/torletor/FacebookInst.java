/*
 * Manages a Facebook SDK session for login and sends the resulting access token to native code
 * through SocialConnector. initFacebook keeps or creates the active session, and onLogin clears it
 * and opens a read session on the UI thread. onResult must receive the login activity's result for
 * the session to move on. The status callback reports the token once the session is open, and the
 * user's name comes later from a separate Graph request.
 */
package com.torletor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravelix.Connector;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.platform.AndroidPlatform;

public class FacebookInst {
	private Session session;
	private String username = "";
	private int retryLogin;
	/**
	 * One callback object shared by restoreSession, openForRead and openActiveSession.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	public FacebookInst() {
		initFacebook();
		retryLogin = 0;
	}

	public void initFacebook() {
		Activity act = Connector.instance().mainActivity;
		final Bundle bu = Connector.instance().mainBundle;
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		// An already active session is reused as is. Only when there is none is one restored from
		// mainBundle or created, then made active.
		session = Session.getActiveSession();
		if (session == null) {
			if (bu != null) {
				session = Session.restoreSession(act, null, statusCallback, bu);
			}
			if (session == null) {
				session = new Session(act);
			}
			Session.setActiveSession(session);
		}
	}

	public void onLogin() {
		final Activity act = Connector.instance().mainActivity;
		act.runOnUiThread(new Runnable() {
			public void run() {
				// Dropping the cached token makes every login go through the SDK's open flow again
				// instead of reusing a saved token.
				session.closeAndClearTokenInformation();
				initFacebook();
				System.out.println("FACEBOOK-LOGIN");
				if (!session.isOpened() && !session.isClosed()) {
					System.out.println("FACEBOOK-LOGIN 1");
					session.openForRead(new Session.OpenRequest(act).setCallback(statusCallback));
				} else {
					System.out.println("FACEBOOK-LOGIN 2");
					Session.openActiveSession(act, true, statusCallback);
				}
			}
		});
	}

	public void onResult(int requestCode, int resultCode, Intent data) {
		Activity act = Connector.instance().mainActivity;
		Session.getActiveSession().onActivityResult(act, requestCode, resultCode, data);
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			System.out.println("ON FACEBOOK SESSION CALLBACK " + (session.isOpened() ? 1 : 0) + "/" + (session.isClosed() ? 1 : 0) + "/" + state);
			// Callbacks for a session that isn't open send nothing, so native code gets no
			// response for those.
			if (session.isOpened()) {
				if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
					SocialConnector.instance().responseAccessToken("", 1);
				} else {
					System.out.println("SESSION OPEN HAS TOKEN");
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						// callback after Graph API response with user object
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								AndroidPlatform.responseGetAccountName(user.getName());
							}
						}
					}).executeAsync();
					// Sent right after the name request is queued, without waiting for it. The
					// name arrives later through AndroidPlatform.responseGetAccountName, and only
					// if a user came back.
					SocialConnector.instance().responseAccessToken(session.getAccessToken(), 0);
				}
			}
		}
	}

	public String getAccessToken() {
		return session.getAccessToken();
	}
}
