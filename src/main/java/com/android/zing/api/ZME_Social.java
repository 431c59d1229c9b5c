/*
 * Sends invites, shares and wall posts to the social endpoints through the inherited background
 * request. Share and post build the same seven feed fields in feedParams. Post adds only the
 * large-image flag, and every null text is sent as an empty value.
 */
package com.android.zing.api;

import android.content.Context;

import com.android.zing.ZME_Base;

import java.util.HashMap;
import java.util.Map;

public class ZME_Social extends ZME_ASyncGraphAPI {

	public ZME_Social(ZME_Base zmeBase) {
		super(zmeBase);
	}

	public void invite(Context context, int receiver, String message, String state, RequestListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		// The receiver id is sent as a decimal string, so 1024 becomes "1024".
		params.put("receiver", String.valueOf(receiver));
		params.put("message", nonNull(message));
		params.put("state", nonNull(state));
		request(ZME_Base.SOCIAL_BASE_URL + "social/invite", params, listener);
	}

	public void share(Context context, String userMessage, String title, String description,
			String thumbImageUrl, String sourceLink, String actionText, String state, RequestListener listener) {
		request(ZME_Base.SOCIAL_BASE_URL + "social/share",
				feedParams(userMessage, title, description, thumbImageUrl, sourceLink, actionText, state), listener);
	}

	public void post(Context context, String userMessage, String title, String description,
			String imageUrl, String sourceLink, String actionText, String state, boolean useLargeImage, RequestListener listener) {
		Map<String, String> params = feedParams(userMessage, title, description, imageUrl, sourceLink, actionText, state);
		// Worked case: useLargeImage true with a null title sends large_image "1" and title "".
		params.put("large_image", useLargeImage ? "1" : "0");
		request(ZME_Base.SOCIAL_BASE_URL + "social/post", params, listener);
	}

	private static Map<String, String> feedParams(String userMessage, String title, String description,
			String imageUrl, String sourceLink, String actionText, String state) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", nonNull(userMessage));
		params.put("title", nonNull(title));
		params.put("description", nonNull(description));
		// Share's thumbnail URL and post's image URL both go under the same key, image.
		params.put("image", nonNull(imageUrl));
		params.put("link", nonNull(sourceLink));
		params.put("action_text", nonNull(actionText));
		params.put("state", nonNull(state));
		return params;
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
