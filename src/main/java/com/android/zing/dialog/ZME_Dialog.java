package com.android.zing.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.ZME_DialogListener;
import com.android.zing.ZME_Error;
import com.android.zing.lang.LanguageEnum;

import java.text.DecimalFormat;

import unnamed.UrlUtil;
import unnamed.WebViewDialog;

public class ZME_Dialog extends WebViewDialog {

	/**
	 * Null-checked at every use.
	 */
	private ZME_DialogListener listener;
	
	public ZME_Dialog(Context context, String url, ZME_DialogListener listener, boolean showActionBar, LanguageEnum language) {
		super(context, url, showActionBar, language);
		webViewClient = new ZmeWebViewClient(context);
		this.url = url;
		this.listener = listener;
	}

	public ZME_Dialog(Context context, String url, ZME_DialogListener listener, LanguageEnum language) {
		super(context, url, language);
		webViewClient = new ZmeWebViewClient(context);
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Reports onCancel after the inherited close, so the listener learns of the close even without
	 * a zmConnect cancel redirect.
	 */
	@Override
	public final void close(){
		super.close();
		if(null != listener) {
			listener.onCancel();
		}
	}
	
    /**
     * Like close, the back press is reported to the listener as a cancel.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
		if(null != listener) {
			listener.onCancel();
		}
    }

	final class ZmeWebViewClient extends WebViewClient {
		private long pageStartTime = 0;
		private Context context;
		
		public ZmeWebViewClient(Context cxt){
			this.context = cxt;
		}

		@Override
	     public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Log.d("ZME_BaseDialog", "shouldOverrideUrlLoading " + url);
			boolean overrideLoading = true;
			
			if (url.toLowerCase().startsWith("zmConnect://success".toLowerCase())) {
				Bundle values = UrlUtil.parseConnectUrl(url);
				Log.d("ZME_BaseDialog", "after parse URL : " + values.toString());
				String error = values.getString("error");
				String code = values.getString("code");
				// The presence of code decides the outcome; error is used only to build the
				// ZME_Error when code is absent.
				if (code != null) {
					if (null != listener) {
						listener.onComplete(values);
					}
				} else {
					if (null != listener) {
						listener.onZmeError(new ZME_Error(error));
					}
				}
				ZME_Dialog.this.dismiss();
				overrideLoading = true;
				
			} else if (url.toLowerCase().startsWith("zmConnect://cancel".toLowerCase())) {
				
				if (null != listener) {
					listener.onCancel();
				}
				ZME_Dialog.this.dismiss();
				overrideLoading = true;
				
			} else {
				if (url.contains("touch") ||
						url.startsWith("http://") || url.startsWith("https://")) {
					overrideLoading = false;
				} else if(url.startsWith("market://")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						if(null != context) {
							context.startActivity(i);
						}
					}
					catch(Exception e) {
						if (listener != null)
							listener.onZmeError(new ZME_Error("Can not call google playstore"));
					}
				} else {
					// Any other URL is handed back to the WebView to load.
					overrideLoading = false;
				}
			}
			return (overrideLoading);		
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			Log.d("ZME_BaseDialog", "onReceivedError with errorCode: " + errorCode);
			Log.d("ZME_BaseDialog", "onReceivedError with error description: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (listener != null)
				listener.onError(new ZME_DialogError(description, errorCode, failingUrl));            
			// The dialog closes after any load error, once the listener has been told.
			ZME_Dialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("ZME_BaseDialog", "Webview loading URL: " + url);
			pageStartTime = System.currentTimeMillis();
			super.onPageStarted(view, url, favicon);
			loadingDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			double elapsed = (System.currentTimeMillis() - pageStartTime) / 1000.0;
			Log.d("ZME_BaseDialog", "Webview finished URL: " + url + " in " + new DecimalFormat("#0.00000").format(elapsed) + " secs");
			super.onPageFinished(view, url);
			loadingDialog.dismiss();
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancels the load on any certificate error.
			handler.cancel();
		}
	}

}
