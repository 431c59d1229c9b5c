/*
 * Requests about the signed-in user (profile fields, friends, fan-page membership), each sent
 * through the inherited background request with the stored token.
 */
package com.android.zing.api;

import android.content.Context;

import com.android.zing.ZME_Base;

import java.util.HashMap;
import java.util.Map;

public class ZME_Me extends ZME_ASyncGraphAPI {

	public ZME_Me(ZME_Base zmeBase) {
		super(zmeBase);
	}

	public void getInfo(Context context, String fields, RequestListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		// A null field list is sent as an empty value, as is a null fan-page id below, so the key
		// is always present.
		params.put("fields", fields == null ? "" : fields);
		request(ZME_Base.GRAPH_BASE_URL + "me", params, listener);
	}

	public void getFriends(Context context, RequestListener listener) {
		request(ZME_Base.GRAPH_BASE_URL + "me/friends", new HashMap<String, String>(), listener);
	}

	public void isFanOf(Context context, String fanpageID, RequestListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fanpage_id", fanpageID == null ? "" : fanpageID);
		request(ZME_Base.GRAPH_BASE_URL + "me/isfanof", params, listener);
	}
}
