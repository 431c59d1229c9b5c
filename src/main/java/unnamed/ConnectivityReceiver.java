/*
 * Holds one listener and turns each connectivity broadcast into a single connected flag, read from
 * the active network.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener, on each connectivity broadcast, whether the device is connected now.
 */
final class ConnectivityReceiver extends BroadcastReceiver {
	private final ConnectivityListener listener;

	ConnectivityReceiver(ConnectivityListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// No connectivity service, no active network, or a network that is not yet connected all
		// count as disconnected.
		listener.onConnectivityChanged(info != null && info.isConnected());
	}
}
