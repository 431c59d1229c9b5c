/*
 * Builds one ZME_Base from a fixed app configuration, hangs the Me, User, Photo and Social API
 * objects off it, and exposes login, language and graph calls that forward to them. The
 * constructor creates all of these at once and sets Vietnamese, so every accessor returns a ready
 * object. The graph, photo, social and receive calls catch and log any exception; the language and
 * finalize calls swallow it silently; the session and auth calls let it reach the caller.
 * getZME_Base exposes the shared session, which can be passed to DirectBillingSDK and
 * ZingCreditsSDK getInstance.
 */
package com.lorrotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Config;
import com.android.zing.ZME_DialogListener;
import com.android.zing.ZME_Environment;
import com.android.zing.api.ZME_ASyncGraphAPI.RequestListener;
import com.android.zing.api.ZME_Me;
import com.android.zing.api.ZME_Photo;
import com.android.zing.api.ZME_Social;
import com.android.zing.api.ZME_User;
import com.android.zing.lang.LanguageEnum;

import java.io.File;
import java.util.List;

public class LorroTroSDK {
	private static String TAG = "LorroTroSDK";
	private static LorroTroSDK mInstance = null;
	private ZME_Config mConfig = null;
	private ZME_Base mZme = null;	
	private ZME_Me mAsyncMe = null;
	private ZME_User mAsyncUser = null;
	private ZME_Photo mAsyncPhoto = null;	
	private ZME_Social mAsyncSocial = null;
	/**
	 * These fixed values go into ZME_Config, so changing any of them changes what every API object
	 * built on mZme uses.
	 */
	private final String appName = "thoiloanm";
	private final String appId = "YOUR_APP_ID";
	private final String appSecret = "YOUR_APP_SECRET";
	private final boolean isFullScreen = true;
	private final ZME_Environment env = ZME_Environment.PRODUCTION;
	
	public LorroTroSDK ()
	{
		// Order matters: the config must exist before ZME_Base, and ZME_Base before the four API
		// objects that take it.
		mConfig = new ZME_Config(appName, appId, appSecret, env, isFullScreen,true);
		mZme = new ZME_Base(mConfig);
		mAsyncMe = new ZME_Me(mZme);
		mAsyncUser = new ZME_User(mZme);
		mAsyncPhoto = new ZME_Photo(mZme);
		mAsyncSocial = new ZME_Social(mZme);
		// Every new instance starts in Vietnamese; setLang can change this later.
		mZme.setLanguage(LanguageEnum.VI);
	}
	
	/**
	 * The first call constructs the whole SDK, including its ZME_Base; every later call returns
	 * that same object.
	 */
	public static LorroTroSDK getInstance() {
		if(mInstance == null) {
			mInstance = new LorroTroSDK();
        }
		return mInstance;
	}
	
	public ZME_Base getZME_Base() {
		return mZme;
	}	
	
	public ZME_Me getZME_Me() {
		return mAsyncMe;
	}	
	
	public ZME_User getZME_User() {
		return mAsyncUser;
	}
	
	public ZME_Photo getZME_Photo() {
		return mAsyncPhoto;
	}
	
	public ZME_Social getZME_Social() {
		return mAsyncSocial;
	}	
	
	/**
	 * Falls back to VI when the base throws, and the exception is dropped without logging.
	 */
	public LanguageEnum getCurrentLang() {
		LanguageEnum ret = LanguageEnum.VI;
		try {
			ret = this.getZME_Base().getCurrentLang();
			
	    } catch (Exception ex) {	    	
	    }
		return ret;
	}	
	
	/**
	 * A failing setLanguage is ignored silently, so the language may stay as it was.
	 */
	public void setLang(LanguageEnum lang)
	{
		try {
			this.getZME_Base().setLanguage(lang);
		} catch (Exception ex) {
			
	    }
	}
	
	/**
	 * These session and auth calls catch nothing, so anything the base throws reaches the caller.
	 */
	public boolean isSessionValid(Context context)
	{
		return mZme.isSessionValid(context);
	}
	
	public void authorize(Activity context, String state, final ZME_DialogListener listener)
	{
		mZme.authorize(context, state, listener);
	}
	
	public void authorizeWithSSO(Activity context, String state, final ZME_DialogListener listener)
	{
		mZme.authorizeWithSSO(context, state, listener);
	}
	
	/**
	 * Its parameters match Activity.onActivityResult, so an activity's result can be forwarded
	 * from there to complete authorization.
	 */
	public void authorizeCallback(Activity context, int requestCode, int resultCode, Intent data)
	{
		mZme.authorizeCallback(context, requestCode, resultCode, data);
	}
	
	public void logout(Context context)
	{
		mZme.logout(context);
	}
	
	public void getMeInfo(Context context, String fields, RequestListener listener)
	{
		try {
			getZME_Me().getInfo(context, fields, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in getMeInfo", ex);
	    }		
	}
	
	public void getMeFriends(Context context, RequestListener listener)
	{
		try {
			getZME_Me().getFriends(context, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in getMeFriends", ex);
	    }		
	}
	
	public void isFanOf(Context context, String fanpageID, RequestListener listener)
	{
		try {
			getZME_Me().isFanOf(context, fanpageID, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in isFanOf", ex);
	    }		
	}
	
	public void getUserInfo(Context context, List<Integer> userIds, String fields, RequestListener listener)
	{
		try {
			getZME_User().getInfo(context, userIds, fields, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in getUserInfo", ex);
	    }		
	}
	
	/**
	 * This overload uses the field directly, while the path overload goes through getZME_Photo;
	 * both reach the same ZME_Photo.
	 */
	public void uploadPhoto(Context context, File photofile, String description, RequestListener listener)
	{
		try {
			mAsyncPhoto.uploadPhoto(context, photofile, description, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in uploadPhoto with file", ex);
	    }
	}
	
	public void uploadPhoto(Context context, String filePath, String description, RequestListener listener)
	{
		try {
			getZME_Photo().uploadPhoto(context, filePath, description, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in uploadPhoto with filePath", ex);
	    }		
	}
	
	public void invite(Context context, int receiver, String message, String state, RequestListener listener)
	{
		try {
			getZME_Social().invite(context, receiver, message, state, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in invite", ex);
	    }		
	}
	
	public void share(
			Context context, String userMessage, String title, String description,
			String thumbImageUrl, String sourceLink, String actionText, String state,
			RequestListener listener)
	{
		try {
			getZME_Social().share(context, userMessage, title, description, thumbImageUrl, sourceLink, actionText, state, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in invite", ex);
	    }		
	}
	
	public void post(
			Context context, String userMessage, String title, String description,
			String imageUrl, String sourceLink, String actionText, String state,
			boolean useLargeImage, RequestListener listener)
	{
		try {
			getZME_Social().post(
					context, userMessage, title, description, imageUrl,
					sourceLink, actionText, state, useLargeImage, listener);
		} catch (Exception ex) {
	    	Log.e(TAG, "Exception in invite", ex);
	    }
	}
	
	public void ir_onreceive(Context context, Intent intent) 
	{
		try {
			getZME_Base().ir_onreceive(context, intent);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in ir_onreceive", ex);
	    }	
	}
	
	/**
	 * Taking a Context makes this an overload, not an override of Object.finalize, so the garbage
	 * collector never calls it and callers must. It calls the static ZME_Base.finalize rather than
	 * anything on mZme, and swallows exceptions; the singleton and its fields stay in place.
	 */
	public void finalize(Context context) 
	{
		try {
			ZME_Base.finalize(context);
	    } catch (Exception ex) {
	    	
		}
	}
}
