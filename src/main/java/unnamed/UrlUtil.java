package unnamed;

import android.os.Bundle;

/**
 * Parsers of the dialogs' callback URLs; all read the query the same way.
 */
public final class UrlUtil {

	public static Bundle parseConnectUrl(String url) {
		return UrlParams.parseQuery(url);
	}

	public static Bundle parseCallbackUrl(String url) {
		return UrlParams.parseQuery(url);
	}

	public static Bundle parseSmsUrl(String url) {
		return UrlParams.parseQuery(url);
	}
}
