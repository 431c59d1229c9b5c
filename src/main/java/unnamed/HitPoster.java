package unnamed;

import com.android.zing.ZME_RequestMethodEnum;

import java.util.Map;

/**
 * Send request internal
 */
final class HitPoster {
	private final static ZME_RequestMethodEnum httpMethod = ZME_RequestMethodEnum.POST;
	private final static boolean debugLog = ServiceManager.debugEnabled;
	
	/**
	 * send request with params
	 * 
	 * @param url
	 * @param params
	 */
	public static void send(String url, Map<String,String> params) {
		try {
			HttpRequester.getInstance().request(url, HitPoster.httpMethod, params, debugLog);
		} catch (Exception e) {
		}
	}

}
