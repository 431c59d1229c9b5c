package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Replacement for the downloader library's service interface (not served by a registry).
 */
public interface IDownloaderService {
	void onClientUpdated(Messenger clientMessenger);
}
