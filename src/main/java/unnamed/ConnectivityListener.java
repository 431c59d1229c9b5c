/*
 * Told by ConnectivityReceiver whether the device is connected after each change.
 */
package unnamed;

interface ConnectivityListener {
	void onConnectivityChanged(boolean connected);
}
