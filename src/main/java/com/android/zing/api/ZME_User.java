/*
 * Requests profile fields for several users at once through the inherited background request.
 */
package com.android.zing.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.zing.ZME_Base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZME_User extends ZME_ASyncGraphAPI {

	public ZME_User(ZME_Base zmeBase) {
		super(zmeBase);
	}

	public void getInfo(Context context, List<Integer> userIds, String fields, RequestListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		// Ids are joined with commas, so [12, 34] becomes "12,34" and an empty list sends an empty
		// value.
		params.put("uids", TextUtils.join(",", userIds));
		params.put("fields", fields == null ? "" : fields);
		request(ZME_Base.GRAPH_BASE_URL + "user/info", params, listener);
	}
}
