/*
 * Reads device identifiers for subclasses such as ZmeSdk: the IMEI from the telephony service, the
 * secure Android ID setting, and the Wi-Fi MAC address. Each getter catches exceptions, so a
 * missing service or permission does not propagate to the caller. On failure the IMEI and Android
 * ID getters return an empty string, while the MAC getter returns null.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * read device's ids
 */
class DeviceIdentifiers {

	private static String logTag = "ZME";
	
	/**
	 * get device's imei
	 * 
	 * @param context
	 * @return
	 */
	protected static String getImei(Context context) {
		String imei = "";
		try {
			imei = readImei(context);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
		return imei;
	}

	private static String readImei(Context context) {
		String deviceId = "";
		// load from telephoneManager
		try {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// If getDeviceId returns null, that null is returned as is; only a thrown exception
			// leaves the empty default.
			deviceId = manager.getDeviceId();
		} catch (Exception e) {

		}
		return deviceId;
	}

	/**
	 * get device's android id
	 * @param context
	 * @return
	 */
	protected static String getAndroidId(Context context) {
		String deviceId = "";
		try {
			ContentResolver resolver = context.getContentResolver();
			deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
		return deviceId;
	}

	/**
	 * Get Mac address
	 * @param context
	 * @return
	 */
	protected static String getMacAddress(Context context) {
		String deviceId = null;
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			deviceId = info.getMacAddress();
		} catch (Exception e) {
		}
		return deviceId;
	}
}
