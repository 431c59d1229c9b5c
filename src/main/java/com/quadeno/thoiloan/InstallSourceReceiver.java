/*
 * Handles an install broadcast carrying a referrer extra. The referrer is stored in private
 * preferences under install_source, and the same intent is then handed to the analytics campaign
 * receiver, so both local code and campaign tracking see it.
 */
package com.quadeno.thoiloan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

public class InstallSourceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		Log.e("extra","ZZZZZZZZZ");
		if (extras != null)
		{
			String referrer = extras.getString("referrer");
			Log.e("extra",""+referrer);
	    	  SharedPreferences prefs = context.getSharedPreferences("thoiloanMobilezzz", Context.MODE_PRIVATE);
		      SharedPreferences.Editor prefsEditor = prefs.edit();
		      // Concatenating with an empty string stores the text "null" when the referrer extra
		      // is absent, rather than a null value.
		      prefsEditor.putString("install_source",""+referrer);
		      prefsEditor.commit();
		      CampaignTrackingReceiver campaignReceiver =new CampaignTrackingReceiver();
		      campaignReceiver.onReceive(context, intent);
		}
		else
			Log.e("extra","NULL");
	  	
	}
}
