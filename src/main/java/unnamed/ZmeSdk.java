/*
 * Public entry point that records an incoming intent with ZME_IR, sends an immediate hit, and
 * builds and stores an install id. The install id is a JSON of device identifiers, build fields,
 * MAC address, package name and a system-property serial. It is encrypted with the current cipher
 * and prefixed with the version and a bar. It is cached in a static field and saved in shared
 * preferences so later calls reuse it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.zing.ZME_IR;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Top level object for ZME SDK.
 * 
 * It wraps for ServiceManager call tracking, intent handling and other miscellaneous functions.
 */
public final class ZmeSdk extends DeviceIdentifiers {

	/**
	 * track intent
	 * 
	 * @param context
	 * @param intent
	 */
	public static void trackIntent(Context context, Intent intent, String appId, String privateKey) {
		ZME_IR.passIR(context, intent);
		try {
			ServiceManager serviceManager = ServiceManager.getInstance(context);
			// The hit uses actionCode with isImmediate true, so the throttle never blocks it; any
			// exception is discarded.
			serviceManager.dispatchHit(context, appId, privateKey,ServiceManager.actionCode,true);
		} catch (Exception e) {
		}
	}

	private static String cachedId = "";

	/**
	 * read installation id. Use sharedPref to persist installation id
	 * 
	 * @param context
	 * @return
	 */
	public static String readInstallId(Context context) {
		// Lookup order is the static cache, then shared preferences, then a newly built id; only a
		// non-empty built id is written back.
		if(null == cachedId || "" == cachedId) {
			if(null == context) {
				return "";
			}
			else {
				SharedPreferences sharedPref = context.getSharedPreferences("zme-sdk-1.0", Context.MODE_PRIVATE);
				// read shared preference "zme-pi-1"
				String installId = sharedPref.getString("zme-pi-1", null);
				if(null == installId) {
					installId = buildInstallId(context);
					if(null != installId && "" != installId) {
						
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("zme-pi-1", installId);
						editor.commit();
					}
					return installId;
				}else {
					return installId;
				}
			}
		}
		else {
			return cachedId;
		}
	}
	
	private static String buildInstallId(Context context) {
		if(null == context) {
			return "";
		}
		else {
			if(null == cachedId || "" == cachedId) {

				String imei = getImei(context);
				String androidId = getAndroidId(context);

				JSONObject json = new JSONObject();
				try {
					json.put("ver", "2.0");
					json.put("imei",imei);
					json.put("id", androidId);
					json.put("pl", "android");

					try{
						json.put("br",android.os.Build.BRAND);
						json.put("de", android.os.Build.DEVICE);
						json.put("os",android.os.Build.VERSION.RELEASE);
						json.put("mac", getMacAddress(context));
						json.put("pkg", context.getPackageName());

						String serial = "null";
						try{
							Class<?> c = Class.forName("android.os.SystemProperties");
							Method get = c.getMethod("get", String.class);
							// Reads a system property through reflection; any failure leaves the
							// literal string null in the sr field.
							serial = (String) (get.invoke(c, "ril.serialnumber"));
						}
						catch (Exception e)
						{
						}
						json.put("sr", serial);
					}catch (Exception e)
					{
					}

					json.put("ts", (int)(System.currentTimeMillis() /1000));
					String jsonStr = json.toString();
					// The result has the form version|ciphertext, e.g. 1|<ciphertext> when version
					// is 1; if building the JSON or encrypting throws, cachedId keeps its previous
					// value.
					cachedId = CryptoProvider.version+"|"+CryptoProvider.cipherFor(CryptoProvider.version).encrypt("MZT", jsonStr);

				} catch (Exception e) {
				}
			}
			return cachedId;
		}
	}
}
