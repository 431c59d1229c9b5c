/*
 * displayImage shows a generated placeholder at once, then fetches and decodes the image on a new
 * thread. It posts the bitmap to the main-thread handler, because views may only be changed there.
 * If two calls target one view, whichever fetch finishes last is shown.
 */
package com.android.zing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image off the UI thread and shows it; until it is there the view shows a plain
 * placeholder: a dark square with the word "Close".
 */
public class ImageLoader {
	private final Handler handler;

	public ImageLoader(Context context) {
		this.handler = new Handler(Looper.getMainLooper());
	}

	public void displayImage(final String url, final ImageView imageView) {
		// This runs on the calling thread, so displayImage must be called from the UI thread.
		imageView.setImageBitmap(placeholder());
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					InputStream in = conn.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// A null decode, like any failure below, leaves the placeholder in place;
					// failures are only logged.
					if (bitmap != null) {
						handler.post(new Runnable() {
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					Log.d("ImageLoader", "displayImage " + url + ": " + e.getMessage());
				}
			}
		}.start();
	}

	private static Bitmap placeholder() {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.DKGRAY);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(28);
		paint.setTextAlign(Paint.Align.CENTER);
		// Centred horizontally at x 50 of the 100-pixel square, with the text baseline at y 60.
		canvas.drawText("Close", 50, 60, paint);
		return bitmap;
	}
}
