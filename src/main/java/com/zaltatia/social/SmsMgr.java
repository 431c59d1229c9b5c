package com.zaltatia.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

public class SmsMgr {

	static Activity mActivity;
	
	public SmsMgr(Activity activity) {
		mActivity = activity;
	}

	public static void callHttpRequest(String address){
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void openLinkFacebook(String address, String id){
		try {
			// getPackageInfo throws when the Facebook app is not installed, which falls through to
			// the web profile. The app link uses id; the web link uses address.
			mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+id)));
		} catch (Exception e) {
			try {
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.facebook.com/"+address)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends without user confirmation and without sent or delivery intents, so no result is
	 * reported. It requires the SEND_SMS permission, and any failure is only printed.
	 */
	public static void sendSms(String address, String sms_body){
		try {
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(address, null, sms_body, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
