/*
 * Gives static access to one shared FacebookConnector that the constructor creates. Every static
 * method dereferences facebookConnector, so the constructor must run first. checkSessionValid
 * turns the session check into 1 or 0 for callers that need an int.
 */
package com.zaltatia.social;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class FacebookMgr {
	private static final String FACEBOOK_APPID = "PUT YOUR FACEBOOK APP ID HERE";
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	
	private static GLSurfaceView mGLSurfaceView = null;
	static Activity mActivity;

	public static FacebookConnector facebookConnector;
	
	public FacebookMgr(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
		// The connector gets the application context and a permissions array holding one entry.
		facebookConnector = new FacebookConnector(APP_ID, mActivity, mActivity.getApplicationContext(), new String[] {FACEBOOK_PERMISSION}, savedInstanceState);
	}
	
	public static void setGLSurfaceView(GLSurfaceView mGLSurfaceView){
		FacebookMgr.mGLSurfaceView = mGLSurfaceView;
		// The connector keeps its own static copy, and that copy is the view results are queued
		// onto.
		facebookConnector.setGLSurfaceView(mGLSurfaceView);
	}
	
	public static void login(){
		facebookConnector.login();
	}
	
	public static void logOut(){
		facebookConnector.logout();
	}

	public static void inviteFriend(){
		facebookConnector.inviteFriend();
	}
	
	public static int checkSessionValid(){
		boolean isSeValid = facebookConnector.isSessionValid();
		if(isSeValid)
			return 1;
		return 0;
	}
	
	public static void getFriend(){
		facebookConnector.getFriendList();
	}
}
