/*
 * Uploads a photo with a description as a multipart body through the inherited upload path, which
 * runs off the UI thread.
 */
package com.android.zing.api;

import android.content.Context;

import com.android.zing.ZME_Base;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ZME_Photo extends ZME_ASyncGraphAPI {

	public ZME_Photo(ZME_Base zmeBase) {
		super(zmeBase);
	}

	public void uploadPhoto(Context context, File photoFile, String description, RequestListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("description", description == null ? "" : description);
		upload(photoFile, ZME_Base.PHOTOUPLOAD_BASE_URL + "photo/upload", params, listener);
	}

	public void uploadPhoto(Context context, String filePath, String description, RequestListener listener) {
		// Path form: wraps the path in a File and sends it the same way, with the same listener.
		uploadPhoto(context, new File(filePath), description, listener);
	}
}
