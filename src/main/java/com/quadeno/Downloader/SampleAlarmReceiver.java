/*
 * When the downloader's retry alarm fires, asks the expansion downloader library to start
 * SampleDownloaderService if a download is still needed.
 */
package com.quadeno.Downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Restarts the download when the downloader's retry alarm fires.
 */
public class SampleAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, SampleDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// The error is only logged, and the broadcast ends without restarting the download.
			Log.e("LVLDownloader", "Cannot find own package", e);
		}
	}
}
