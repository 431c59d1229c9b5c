/*
 * Loads the native game library when the class loads. onCreate then starts the connectors, the
 * social managers and the expansion-file downloader, and passes the saved install source to the
 * game on its GL thread. The static shareFB and doReset reach the activity through instance, so
 * they work only after onCreate has run. The downloader's lifecycle follows the activity's start
 * and stop.
 */
package com.quadeno.thoiloan;

import android.content.Intent;
import android.os.Bundle;

import com.dravelix.Connector;
import com.platform.AndroidPlatform;
import com.quadeno.Downloader.SampleDownloaderActivity;
import com.torletor.SocialConnector;
import com.zaltatia.social.FacebookMgr;
import com.zaltatia.social.SmsMgr;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: sets the connectors, the social managers and the expansion-file check
 * going, and hands the saved install source to the game.
 */
public class ThoiLoan extends Cocos2dxActivity {
	public static int shareResult = -1;
	public boolean isDebug = false;

	private static ThoiLoan instance;
	private final SampleDownloaderActivity downloader = new SampleDownloaderActivity();

	static {
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored for shareFB and doReset, which have no other way to reach this activity.
		instance = this;
		Connector.instance().onFinishLaunch(this, savedInstanceState);
		Connector.instance().onFinishLaunchCocos(mGLSurfaceView);
		new FacebookMgr(this, savedInstanceState);
		FacebookMgr.setGLSurfaceView(mGLSurfaceView);
		new SmsMgr(this);

		SampleDownloaderActivity.mainActivity = this;
		downloader.onCreate();

		// When no source was saved this gives "", and the game still receives it.
		final String installSource = getSharedPreferences("thoiloanMobilezzz", MODE_PRIVATE).getString("install_source", "");
		// Queued so the game receives the value on its render thread rather than the UI thread.
		runOnGLThread(new Runnable() {
			public void run() {
				AndroidPlatform.responseReferrerDownloadSource(installSource);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		downloader.onStart();
	}

	@Override
	protected void onStop() {
		// Stops the downloader before the activity's own stop, the reverse of the order in
		// onStart.
		downloader.onStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Connector.instance().onResumeApp();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SocialConnector.instance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Connector.instance().onNewIntent(intent);
	}

	/**
	 * Shares a post on Facebook; the outcome is left in shareResult.
	 */
	public static void shareFB(String name, String caption, String des, String url, String picture, boolean sharePhoto) {
		// The values reach ShareFBActivity through its static fields, so they must be set before
		// it starts.
		ShareFBActivity.name = name;
		ShareFBActivity.caption = caption;
		ShareFBActivity.des = des;
		ShareFBActivity.url = url;
		ShareFBActivity.picture = picture;
		ShareFBActivity.sharePhoto = sharePhoto;
		instance.startActivity(new Intent(instance, ShareFBActivity.class));
	}

	/**
	 * After a completed download the files are checked again, so they validate and the game loads.
	 */
	public static void doReset() {
		instance.downloader.onCreate();
	}
}
