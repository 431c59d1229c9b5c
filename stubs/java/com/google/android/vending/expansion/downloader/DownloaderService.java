/*
 * Service that never downloads: the licence check always fails and the service stops, so no
 * expansion files or progress reports are produced, unlike the library.
 */
package com.google.android.vending.expansion.downloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Replacement for the downloader library's service (not served by a registry). A download needs
 * the licence server's answer, which names the files; the licence server can't be had, and its
 * stand-in here always refuses, so a started download ends in STATE_FAILED_UNLICENSED. The
 * connected client is told each state.
 */
public abstract class DownloaderService extends Service {
	static final String EXTRA_PENDING_INTENT = "EPI";

	private volatile int state = IDownloaderClient.STATE_IDLE;
	private volatile Messenger client;

	private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				client = (Messenger) msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
				sendState();
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		// Always starts the service and reports LVL_CHECK_REQUIRED, without first checking, as the
		// library does, whether a download is needed.
		return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		cancelRetryAlarm();
		new Thread("DownloaderService") {
			public void run() {
				setState(IDownloaderClient.STATE_FETCHING_URL);
				if (!licenceServerAllowsAccess(getPackageName(), getPublicKey(), getSALT())) {
					setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
				}
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * Stand-in for the licence server: it always refuses.
	 */
	private static boolean licenceServerAllowsAccess(String packageName, String publicKey, byte[] salt) {
		Log.d("DownloaderService", "licence server stand-in refuses " + packageName);
		return false;
	}

	private void cancelRetryAlarm() {
		Intent alarm = new Intent();
		alarm.setClassName(this, getAlarmReceiverClassName());
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarm,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pending);
	}

	private void setState(int newState) {
		state = newState;
		sendState();
	}

	private void sendState() {
		Messenger target = client;
		if (target == null) {
			return;
		}
		try {
			target.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
		} catch (RemoteException e) {
			Log.e("DownloaderService", "sendState", e);
		}
	}
}
