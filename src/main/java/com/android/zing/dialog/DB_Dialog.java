package com.android.zing.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.directbill.DB_BillingListener;
import com.android.zing.directbill.DB_DirectBillChannel;
import com.android.zing.lang.LanguageEnum;

import java.text.DecimalFormat;

import unnamed.UrlUtil;
import unnamed.WebViewDialog;

public class DB_Dialog extends WebViewDialog {

	public static final String TAG = "ZME_ZC_Dialog";
	/**
	 * May be null; every callback site checks it before use.
	 */
	private DB_BillingListener billingListener;
	/**
	 * True only while the current page's title held the confirmation text; read by the back-key
	 * listener.
	 */
	private boolean pageReady = false;
	
	public DB_Dialog(Context context, String url, DB_BillingListener billingListener, boolean showActionBar, LanguageEnum language) {
		super(context, url, showActionBar, language);
		this.webViewClient = new BillingWebViewClient(context);
		this.url = url;
		this.billingListener = billingListener;
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {		
				boolean result = false;
				// Acts only on the key-up of an uncanceled back press. Returning true consumes it
				// and leaves the outcome to the page's callbackWhenBacked script, while false
				// keeps the dialog's default back handling.
				if(pageReady){
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
							&& !event.isCanceled()) {
						loadUrl("javascript:callbackWhenBacked();");
						result = true;
					}
				}
				return result;
			}
		});
	}

	public DB_Dialog(Context context, String url, DB_BillingListener billingListener, LanguageEnum language) {
		super(context, url, language);
		this.webViewClient = new BillingWebViewClient(context);
		this.url = url;
		this.billingListener = billingListener;
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {		
				boolean result = false;
				// Same back-key rule as the other constructor, so both ways of building the dialog
				// behave alike.
				if(pageReady){
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
							&& !event.isCanceled()) {
						loadUrl("javascript:callbackWhenBacked();");
						result = true;
					}
				}
				return result;
			}
		});
	}


	final class BillingWebViewClient extends WebViewClient {
		private long pageStartTime = 0;
		private Context context;
		
		public BillingWebViewClient(Context cxt){
			this.context = cxt;
		}

		@Override
	     public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Log.d(TAG, "shouldOverrideUrlLoading " + url);
			// Starts as true, so any URL matched by no branch below, such as another custom
			// scheme, is kept from loading.
			boolean overrideLoading = true;
			
			if (url.toLowerCase().startsWith("udbg://success".toLowerCase())) {
				Bundle values = UrlUtil.parseCallbackUrl(url);
				Log.d(TAG, "after parse URL : " + values.toString());
				String tranxId = values.getString("tranxid");
				String cpTranxId = values.getString("apptranxid");
				String netAmount = values.getString("netamount");
				String direct_channel = values.getString("channel");
				String grossAmount = values.getString("grossamount");
				// The channel string is turned into the enum before the callback.
				DB_DirectBillChannel channel = DB_DirectBillChannel.getValueOf(direct_channel);
				if (null != billingListener) {
					billingListener.onBillingComplete(tranxId, cpTranxId, channel, grossAmount, netAmount);
				}
				// Dismissed after the callback whether or not a listener is set.
				DB_Dialog.this.dismiss();
				overrideLoading = true;
			} else if (url.toLowerCase().startsWith("udbg://failed".toLowerCase())) {
				Bundle values = UrlUtil.parseCallbackUrl(url);
				Log.d(TAG, "after parse URL : " + values.toString());
				String errorCode = values.getString("error_code");
				String msg = values.getString("error_msg");
				String tranxid = values.getString("tranxid");
				String cpTranxId = values.getString("apptranxid");
				if (null != billingListener) {
					billingListener.onBillingError(errorCode, msg, tranxid, cpTranxId);
				}
				DB_Dialog.this.dismiss();
				overrideLoading = true;
			} else if (url.toLowerCase().startsWith("udbg://cancel".toLowerCase())) {
				if (null != billingListener) {
					billingListener.onBillingCancel();
				}
				DB_Dialog.this.dismiss();
				overrideLoading = true;
			} else {
				// URLs containing touch anywhere, or with an http or https scheme, return false so
				// the WebView loads them in place.
				if (url.contains("touch") ||
						url.startsWith("http://") || url.startsWith("https://")) {
					overrideLoading = false;
				}
			}
	
			return (overrideLoading);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			Log.d(TAG, "onReceivedError with errorCode: " + errorCode);
			Log.d(TAG, "onReceivedError with error description: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (billingListener != null)
				billingListener.onError(new ZME_DialogError(description, errorCode, failingUrl));            
			DB_Dialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Cleared at every page start, so a new page gets no back-key handling until its own
			// title is checked.
			pageReady = false;
			Log.d(TAG, "Webview loading URL: " + url);
			pageStartTime = System.currentTimeMillis();
			super.onPageStarted(view, url, favicon);
			// Shown on each page start and dismissed in onPageFinished.
			loadingDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(view.getTitle() != null &&
					view.getTitle().indexOf("Xác nhận thanh toán sản phẩm") >= 0){
				pageReady = true;
			}
			// Example: a start at 1000 ms and a finish at 2234 ms give 1.234, logged as 1.23400
			// secs.
			double elapsed = (System.currentTimeMillis() - pageStartTime) / 1000.0;
			Log.d(TAG, "Webview finished URL: " + url + " in " + new DecimalFormat("#0.00000").format(elapsed) + " secs");
			super.onPageFinished(view, url);
			loadingDialog.dismiss();
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancels the load on any certificate error instead of showing the page.
			handler.cancel();
		}
	}

}
