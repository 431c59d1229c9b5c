/*
 * Static entry points for native code: each working method forwards to the Connector or
 * SocialConnector singleton. The native methods carry results back into native code, such as a
 * social access token, an account name or a referrer.
 */
package com.platform;

import com.dravelix.Connector;
import com.torletor.SocialConnector;

public class AndroidPlatform {
	
	/**
	 * Implemented in native code and reached through SocialConnector.responseAccessToken. err is 0
	 * with a token on success, and 1 with an empty token when an opened Facebook session reports a
	 * closed state.
	 */
	public static native void responseAccessToken(String accessToken, int error); // EVENT FROM SOCIAL 

	public static native void responseGetAccountName(String accountName);
	public static native void responseReferrerDownloadSource(String referrer);

	/**
	 * No method in this class reads these state codes.
	 */
	public static final int eS_WAITING_SOCIAL = 1;
	public static final int eS_APP_RUNNING = 2;
	public static final int eS_NEW_ACTIVITY = 3;
	public static final int eS_LOG_OUT = 4;

	/**
	 * The source is one of SocialConnector.GOOGLE, LORROTRO or FACEBOOK. LORROTRO and any other value
	 * start nothing.
	 */
	public static void getAccessToken(final int source) {
		SocialConnector.instance().getAccessToken(source);
	}

	public static void call(final String message) {
		Connector.instance().call(message);
	}

	public static void makeToast(final String message) {
		Connector.instance().makeToast(message);
	}

	public static void sendSMS(final String message) {
		Connector.instance().sendSMS(message);
	}

	public static void logout() {

	}

	public static void openLink(final String url) {
		Connector.instance().openWebview(url);
	}
	
	public static void hideWebview(){
		
	}
	public static void openStore(final String url) {

	}

	public static void openAppWithSession(final String id, final String password, final String fullname) {

	}
	
	public static String getFullPath(){
		return "";
		
	}
	
	public static void showDirectBillingGui(final String productID, final String purchaseDescription, final String payload1, final String payload2) {
		Connector.instance().showDirectBillingGui(productID, purchaseDescription, payload1, payload2);
	}
}
