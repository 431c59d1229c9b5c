/*
 * Builds the POST form for a tracking hit from HitData and adds a signature. Every field is put in
 * a map, then sign hashes the sorted key=value pairs plus the app id and stores the result under
 * sig.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * build parameter with signature
 */
final class HitParams {
	private static String baseUrl = "http://tracker.example";
	private static String hitPath = "/mzt/h";
	
	/**
	 * get hit url
	 * 
	 * @return hit url string
	 */
	protected static String getHitUrl() {
		return baseUrl+hitPath;
	}

	/**
	 * build params
	 * 
	 * @param appId
	 * @param hitData
	 * @return parameter map
	 */
	protected static Map<String, String> buildParams(String appId, HitData hitData) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mzt", hitData.installId);
		params.put("at", hitData.encryptedKey);
		params.put("act", hitData.action);
		params.put("appname", hitData.appName);
		params.put("platform", "android");
		params.put("ch", hitData.channel);
		params.put("ch1", hitData.channel1);
		params.put("ts", String.valueOf(hitData.timestamp));
		params.put("ver", "2.0");
		params.put("ir",hitData.ir);
		return sign(appId, params);
	}

	/**
	 * add signature with field "sig"
	 * @param appId
	 * @param params
	 * @return
	 */
	private static Map<String, String> sign(String appId, Map<String, String> params) {
		if(null == params) {
			return null;
		}
		
		// An old sig entry is dropped first so it is never hashed into the new signature.
		if (params.containsKey("sig")) {
			params.remove("sig");
		}

		// Keys are sorted so the signed string does not depend on HashMap iteration order; e.g.
		// {act=1, at=k} gives act=1at=k followed by the app id.
		Vector<String> key = new Vector<String>(params.keySet());
		Collections.sort(key);

		String data = "";
		for (int i = 0; i < key.size(); i++) {
			String titleKey = key.get(i);
			String value = params.get(titleKey).toString();
			data = data + titleKey + "=" + value;
		}
		data = data + appId;
		String sig = Hasher.hash(data);
		params.put("sig", sig);
		return params;
	}
}
