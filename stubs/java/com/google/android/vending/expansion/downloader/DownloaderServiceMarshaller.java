/*
 * Proxy that supports only the client update, not the library's pause, continue, abort or flag
 * requests.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Replacement for the downloader library's proxy to the service (not served by a registry).
 */
public class DownloaderServiceMarshaller {
	static final int MSG_REQUEST_CLIENT_UPDATE = 1;
	static final String PARAM_MESSENGER = "EMH";

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				Bundle params = new Bundle();
				params.putParcelable(PARAM_MESSENGER, clientMessenger);
				msg.setData(params);
				try {
					service.send(msg);
				} catch (RemoteException e) {
					Log.e("DownloaderService", "onClientUpdated", e);
				}
			}
		};
	}
}
