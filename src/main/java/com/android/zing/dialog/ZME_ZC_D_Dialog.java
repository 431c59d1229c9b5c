package com.android.zing.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.ZME_ZC_DepositListener;
import com.android.zing.lang.LanguageEnum;
import com.android.zingcredits.ZC_ZCredits;

import java.text.DecimalFormat;

import unnamed.UrlUtil;
import unnamed.WebViewDialog;

public class ZME_ZC_D_Dialog extends WebViewDialog {

	
	public static final String TAG = "ZME_ZC_Dialog";
	private ZME_ZC_DepositListener listener;
	
	public ZME_ZC_D_Dialog(Context context, String url, ZME_ZC_DepositListener listener, boolean showActionBar, LanguageEnum language) {
		super(context, url, showActionBar, language);
		webViewClient = new ZcDepositWebViewClient(context);
		this.url = url;
		this.listener = listener;
	}

	public ZME_ZC_D_Dialog(Context context, String url, ZME_ZC_DepositListener listener, LanguageEnum language) {
		super(context, url, language);
		webViewClient = new ZcDepositWebViewClient(context);
		this.url = url;
		this.listener = listener;
	}

	
	final class ZcDepositWebViewClient extends WebViewClient {
		
		private long pageStartTime = 0;
		private Context context;
		
		public ZcDepositWebViewClient(Context context) {
			this.context = context;
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Log.d(TAG, "shouldOverrideUrlLoading " + url);
			boolean overrideLoading = true;
				
				// The comparison is lowercased on both sides; the deposit and smsdeposit prefixes
				// differ from the start, so neither branch catches the other.
				if (url.toLowerCase().startsWith("zmCredits://deposit".toLowerCase())) {
					if (null != listener) {
						listener.onDepositComplete();
					}
					ZME_ZC_D_Dialog.this.dismiss();
					overrideLoading = true;
				
				} else if (url.toLowerCase().startsWith("zmCredits://smsdeposit".toLowerCase())) {
					// handle SMS deposit
					Bundle values = UrlUtil.parseSmsUrl(url);
					String phoneNumber = values.getString("phone");
					if (phoneNumber == null) {
						phoneNumber = "";
					}
					String smsBody = values.getString("sms");
					if (smsBody == null) {
						smsBody = "";
					}
					ZC_ZCredits.composeSMS(context, phoneNumber, smsBody);
					overrideLoading = false;
					
				} else if (url.contains("touch")) {
					ZME_ZC_D_Dialog.this.dismiss();
					overrideLoading = false;
					
				} else if (url.startsWith("http://") || url.startsWith("https://")) {
					overrideLoading = false;
				}
				
				return (overrideLoading);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			Log.d(TAG, "onReceivedError with errorCode: " + errorCode);
			Log.d(TAG, "onReceivedError with error description: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			listener.onError(new ZME_DialogError(description, errorCode, failingUrl));            
			ZME_ZC_D_Dialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "Webview loading URL: " + url);
			pageStartTime = System.currentTimeMillis();
			super.onPageStarted(view, url, favicon);
			// Shown on each page start and dismissed in onPageFinished.
			loadingDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			double elapsed = (System.currentTimeMillis() - pageStartTime) / 1000.0;
			Log.d(TAG, "Webview finished URL: " + url + " in " + new DecimalFormat("#0.00000").format(elapsed) + " secs");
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
