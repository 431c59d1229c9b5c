/*
 * Holds the SDK's settings as public, mutable fields filled by the constructor; the language is
 * not a constructor argument and stays Vietnamese unless a caller sets lang afterwards.
 */
package com.android.zing;

import com.android.zing.lang.LanguageEnum;

/**
 * Settings the SDK is built with; ZME_Base copies them in its constructor.
 */
public class ZME_Config {
	public String mAppname;
	public String mApiKey;
	public String mSecretKey;
	public ZME_Environment mEnv;
	public boolean mFullscreen;
	public boolean mIsDebug;
	public LanguageEnum lang = LanguageEnum.VI;

	public ZME_Config(String appName, String apiKey, String secretKey, ZME_Environment env, boolean fullscreen, boolean debug) {
		this.mAppname = appName;
		this.mApiKey = apiKey;
		this.mSecretKey = secretKey;
		this.mEnv = env;
		this.mFullscreen = fullscreen;
		this.mIsDebug = debug;
	}
}
