/*
 * Splits the text after the first '?' on '&', and each pair at its first '='; a later duplicate
 * key overwrites an earlier one.
 */
package unnamed;

import android.os.Bundle;

import java.net.URLDecoder;

/**
 * Reads the query parameters of a callback URL into a Bundle, decoded.
 */
public final class UrlParams {

	public static Bundle parseQuery(String url) {
		Bundle values = new Bundle();
		int start = url.indexOf('?');
		if (start < 0) {
			return values;
		}
		String[] pairs = url.substring(start + 1).split("&");
		for (String pair : pairs) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			// A key with no '=' gets "", and "a=b=c" gives a the value "b=c".
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				values.putString(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (Exception e) {
				// A bad escape such as "%zz" keeps the raw key and value.
				values.putString(key, value);
			}
		}
		return values;
	}
}
