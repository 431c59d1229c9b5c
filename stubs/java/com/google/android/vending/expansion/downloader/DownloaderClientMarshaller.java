/*
 * Client binding that passes only state changes to the client; the library's progress messages
 * never reach onDownloadProgress here.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Replacement for the downloader library's client side (not served by a registry): the stub binds
 * to the download service and hands the state messages it sends to the client.
 */
public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

	public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
		return new Stub(client, downloaderService);
	}

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
	}

	/**
	 * For an alarm's restart: the notification goes back to the app's launch activity.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		// The passed intent is ignored; the library builds the pending intent from it, while this
		// stub always uses the app's launch intent.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
	}

	private static final class Stub implements IStub {
		private final IDownloaderClient client;
		private final Class<?> serviceClass;
		private boolean bound;

		private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
					client.onDownloadStateChanged(msg.arg1);
				}
			}
		});

		private final ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service != null) {
					client.onServiceConnected(new Messenger(service));
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};

		Stub(IDownloaderClient client, Class<?> serviceClass) {
			this.client = client;
			this.serviceClass = serviceClass;
		}

		public Messenger getMessenger() {
			return messenger;
		}

		public void connect(Context c) {
			bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
		}

		public void disconnect(Context c) {
			if (bound) {
				c.unbindService(connection);
				bound = false;
			}
		}
	}
}
