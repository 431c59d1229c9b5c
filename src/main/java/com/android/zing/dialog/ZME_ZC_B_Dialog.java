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

import com.android.zing.ZME_ZC_BillingListener;
import com.android.zing.lang.LanguageEnum;
import com.android.zingcredits.ZC_ZCredits;

import java.text.DecimalFormat;

import unnamed.UrlUtil;
import unnamed.WebViewDialog;

public class ZME_ZC_B_Dialog extends WebViewDialog {

	public static final String TAG = "ZME_ZC_Dialog";
	private ZME_ZC_BillingListener listener;
	/**
	 * Set by onPageFinished on a title match and cleared by onPageStarted.
	 */
	private boolean pageReady = false;
	
	public ZME_ZC_B_Dialog(Context context, String url, ZME_ZC_BillingListener listener, boolean showActionBar, LanguageEnum language) {
		super(context, url, showActionBar, language);
		webViewClient = new ZcBillingWebViewClient(context);
		this.url = url;
		this.listener = listener;
		// Action when press Back button
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				// Consumes only the key-up of an uncanceled back press on a ready page; other
				// keys, and any key before the page is ready, fall through.
				if (pageReady) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						loadUrl("javascript:callbackWhenBacked();");
						result = true;
					}
				}
				return result;
			}
		});
	}

	public ZME_ZC_B_Dialog(Context context, String url, ZME_ZC_BillingListener listener, LanguageEnum language) {
		super(context, url, language);
		webViewClient = new ZcBillingWebViewClient(context);
		this.url = url;
		this.listener = listener;
		// Action when press Back button
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				if (pageReady) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						loadUrl("javascript:callbackWhenBacked();");
						result = true;
					}
				}
				return result;
			}
		});
	}

	@Override
	public final void close() {
		// Callback for backed
		if(pageReady) {
			loadUrl("javascript:callbackWhenBacked();");
		} else {
			dismiss();
		}
	}

	final class ZcBillingWebViewClient extends WebViewClient {

		private long pageStartTime = 0;
		private Context context;

		public ZcBillingWebViewClient(Context cxt) {
			this.context = cxt;
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			Log.d(TAG, "shouldOverrideUrlLoading " + url);
			boolean overrideLoading = true;

			if (url.toLowerCase().startsWith("zmCredits://success".toLowerCase())) {
				Bundle values = UrlUtil.parseCallbackUrl(url);
				Log.d(TAG, "after parse URL : " + values.toString());
				// ret carries the transaction status and state the transaction id; a missing ret
				// is passed on as an empty string rather than null.
				String tranx_status = values.getString("ret");
				String tranx_id = values.getString("state");
				if (tranx_status != null) {
					// call listener
					if (null != listener) {
						listener.onZingCreditsComplete(tranx_status, tranx_id);
					}
				} else {
					if (null != listener) {
						listener.onZingCreditsComplete("", tranx_id);
					}
				}
				ZME_ZC_B_Dialog.this.dismiss();
				overrideLoading = true;

			} else if (url.toLowerCase().startsWith("zmCredits://failed".toLowerCase())) {
				Bundle values = UrlUtil.parseCallbackUrl(url);
				Log.d(TAG, "after parse URL : " + values.toString());
				String tranx_id = values.getString("state");
				String code = values.getString("ret");
				// ret holds a negative code. -1 is a user cancel, -3 a lack of credits, and -2, -4
				// and -5 become errors with fixed messages. Any other value, including a missing
				// ret (null), ends in Unknown Error.
				if ("-1".equals(code)) { // User cancel transaction
					listener.onZingCreditsCancel(tranx_id);
				} else if ("-3".equals(code)) { // User don't have enough credits to commit transaction
					listener.onZingCreditsNoEnoughMoney("Not enough money in ZingCredits");
				}else if ("-2".equals(code)) { // Invalid code string
					listener.onZingCreditsError(code, "Data encoded not valid or was expired");
				}else if ("-4".equals(code)) { // User is not login when ZC transaction start
					listener.onZingCreditsError(code, "You are doing invalid transaction, you're not user login in sdk");
				}else if ("-5".equals(code)) { // This user has processed this transaction before
					listener.onZingCreditsError(code, "This transaction was processed");
				}else if("-2".equals(code)){
					listener.onZingCreditsError(code, "Data encoded not valid or was expired");
				}else {
					listener.onZingCreditsError(code, "Unknown Error");
				}
				ZME_ZC_B_Dialog.this.dismiss();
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

			}  else if (url.contains("touch")
					|| url.startsWith("http://")
					|| url.startsWith("https://")) {
				overrideLoading = false;
			}

			return (overrideLoading);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.d(TAG, "onReceivedError with errorCode: " + errorCode);
			Log.d(TAG, "onReceivedError with error description: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			listener.onError(new ZME_DialogError(description, errorCode, failingUrl));
			ZME_ZC_B_Dialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Cleared at each page start, so back and close fall back to plain behaviour until the
			// new title is checked.
			pageReady = false;
			Log.d(TAG, "Webview loading URL: " + url);
			pageStartTime = System.currentTimeMillis();
			super.onPageStarted(view, url, favicon);
			loadingDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(view.getTitle() != null &&
					view.getTitle().indexOf("Ví Zing Me") >= 0){
				pageReady = true;
			}
			// Example: 1500 ms between start and finish is logged as 1.50000 secs.
			double elapsed = (System.currentTimeMillis() - pageStartTime) / 1000.0;
			Log.d(TAG,
					"Webview finished URL: "
							+ url
							+ " in "
							+ new DecimalFormat("#0.00000").format(elapsed)
							+ " secs");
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
