/*
 * Obtains a Google OAuth token for the first Google account on the device and reports it through
 * SocialConnector. With no account known, onLogin starts the add-account flow. Otherwise it
 * reports the account email and requests a token on a background thread; a token that needs user
 * consent starts the consent activity instead. stepLogin records how far the flow got, and
 * onResume uses it to re-read the accounts and try again when the user returns.
 */
package com.torletor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.dravelix.Connector;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.platform.AndroidPlatform;

import java.io.IOException;

public class GoogleInst {
	public static final int STEP_ACCOUNT_ADD = 0;
	public static final int STEP_GOOGLE_SERVICE_INSTALL = 1;
	public static final int STEP_GOOGLE_REQUIRE_PERMISSION = 2;
	private String username = "";
	public String accessToken = "";
	public String accountEmail = "";

	/**
	 * Starts at 0, which equals STEP_ACCOUNT_ADD, so onResume on a fresh instance reads the
	 * accounts and logs in.
	 */
	public int stepLogin;

	public static final String SCOPE_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final String SCOPE_ME = "https://www.googleapis.com/auth/plus.me";
	public static final String SCOPE_EMAIL = "https://www.googleapis.com/auth/userinfo.email";
	public static final String SCOPE_PROFILE = "https://www.googleapis.com/auth/userinfo.profile";
	public static final String SCOPE_FEED = "https://www.google.com/m8/feeds";

	public static final String GOOGLE_OAUTH = "oauth2:";

	public GoogleInst() {
		onGetAccountGoogle();
	}
	public void onLogin(){
		// An empty accountEmail means onGetAccountGoogle found no Google account.
		if (accountEmail == "") {
			doAddAccount();
		} else {
			AndroidPlatform.responseGetAccountName(accountEmail);
			doRequirePermission(); // do require permission
		}
	}
	
	public void onAuthenSuccess()
	{
		System.out.println("onAuthenSuccess");
		// Error 0 marks success; the token is passed on as it stands.
		SocialConnector.instance().responseAccessToken(accessToken,0);
	}
	
	public void doAddAccount() {
		Thread t = new Thread(new Runnable() {
			public void run() {
			    AccountManager am = AccountManager.get(Connector.instance().mainActivity.getApplicationContext());
			    // Starts the system add-account UI from mainActivity without reading its result.
			    // The new account is picked up in onResume through onGetAccountGoogle.
			    am.addAccount("com.google", null, null, null, Connector.instance().mainActivity, null, null);
				stepLogin = STEP_ACCOUNT_ADD;
			}
		});
		t.start();
	}

	public void doRequirePermission() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Once a token attempt has finished (success, or an error other than a consent
				// request), the step is STEP_GOOGLE_REQUIRE_PERMISSION and later calls do nothing.
				if (stepLogin != STEP_GOOGLE_REQUIRE_PERMISSION) {
					try {
						
						Log.e("ZZZZZZ", "loooooooop get token");
						// getToken blocks, which is why it runs on its own thread. The scope
						// string is oauth2: followed by a space-separated list of the five scope
						// URLs.
						accessToken = GoogleAuthUtil.getToken(Connector.instance().mainActivity, accountEmail, GOOGLE_OAUTH + " " + SCOPE_EMAIL + " " + SCOPE_LOGIN + " " + SCOPE_PROFILE + " " + SCOPE_ME + " " + SCOPE_FEED);
						onAuthenSuccess();
					} catch (UserRecoverableAuthException recoverableException) {
						Log.e("ZZZZZZ", "loooooooop get result");
						Connector.instance().mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						// Returns without changing stepLogin, so onResume later sees the earlier
						// step. Request code 6000 is not handled by
						// SocialConnector.onActivityResult.
						Connector.instance().mainActivity.startActivityForResult(recoverableException.getIntent(), 6000);
						return;
					} catch (IOException e) {
						// I/O and auth failures send no response to native code; they only set the
						// step below.
						e.printStackTrace();
						System.out.println("IOException");
					} catch (GoogleAuthException e) {
						e.printStackTrace();
						System.out.println("GoogleAuthException");
					}
					stepLogin = STEP_GOOGLE_REQUIRE_PERMISSION;
				}
			}
		});
		t.start();
	}

	public void onGetAccountGoogle() {
		Activity act = Connector.instance().mainActivity;
		AccountManager am = AccountManager.get(act);
		Account[] accounts = am.getAccountsByType("com.google");
		// Only the first Google account is used; with none, accountEmail is reset to empty.
		if (accounts.length > 0) {
			accountEmail = accounts[0].name;
		} else {
			accountEmail = "";
		}
	}

	public void onResume() {
		System.out.println("GOOGLE RESUME");
		// Retries only when the add-account flow was the last step, or a finished token attempt
		// left no token.
		if (stepLogin == STEP_ACCOUNT_ADD ||( stepLogin == STEP_GOOGLE_REQUIRE_PERMISSION && accessToken =="")) {
			onGetAccountGoogle();
			onLogin();
		}
	}
}
