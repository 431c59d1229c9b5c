package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the analytics library's install-campaign receiver (the analytics service is not
 * rebuilt here): it keeps the campaign's referrer in prefs "gaInstallData".
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			context.getSharedPreferences("gaInstallData", Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
		}
	}
}
