/*
 * Gives the downloader library the app's licensing public key, a salt, and the name of the
 * receiver its retry alarms are sent to.
 */
package com.quadeno.Downloader;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file downloader.
 */
public class SampleDownloaderService extends DownloaderService {
	private static final String BASE64_PUBLIC_KEY = "YOUR_LVL_KEY";
	private static final byte[] SALT = new byte[] { 7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		// This must name SampleAlarmReceiver so the retry alarm reaches it.
		return SampleAlarmReceiver.class.getName();
	}
}
