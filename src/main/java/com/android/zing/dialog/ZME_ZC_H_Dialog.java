package com.android.zing.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.ZME_ZC_HistoryListener;
import com.android.zing.lang.LanguageEnum;
import com.android.zingcredits.ZC_ZCredits;

import java.text.DecimalFormat;

import unnamed.UrlParams;
import unnamed.WebViewDialog;

/**
 * Dialog containing a history view for the user to see his charging history
 */
public class ZME_ZC_H_Dialog extends WebViewDialog {
    
    /**
     * Both constructors replace webViewClient with DialogWebClient, so history and SMS links reach
     * historyListener.
     */
    public static final String TAG = "ZME_ZC_H_Dialog";

    private ZME_ZC_HistoryListener historyListener; 

    /**
     * 
     * @param context
     *            The {@link Context} the dialog is to run in.
     * 
     * @param url
     *            The URL for the dialog to load into the webview
     */
    public ZME_ZC_H_Dialog(Context context, String url, ZME_ZC_HistoryListener listener, LanguageEnum ln) {
        super(context, url, ln);
        webViewClient = new DialogWebClient(context);
        this.url = url;
        historyListener = listener;
    }    

    public ZME_ZC_H_Dialog(Context context, String url, ZME_ZC_HistoryListener listener, boolean hasPadding, LanguageEnum ln) {
        super(context, url, hasPadding, ln);
        webViewClient = new DialogWebClient(context);
        this.url = url;
        historyListener = listener;
    }

    /**
     * Handles the WebView events, in particular page loading and the special URL schemes.
     *
     */
    final class DialogWebClient extends WebViewClient {

        private Context context;
        private long loadStartTime = 0;

        public DialogWebClient(Context context) {
            this.context = context;
        }

        /*
         * Callback for when the page is starting to load @see
         * android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,java.lang.String,
         * android.graphics.Bitmap)
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "Webview loading URL: " + url);
            loadStartTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);
            // Shown on every page start, including redirects, and dismissed again in
            // onPageFinished.
            loadingDialog.show();
        }

        /*
         * Callback for when the page is finished loading. Removes the loading
         * dialog. @see
         * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            // Milliseconds become seconds; for example, 1234 ms gives 1.234, logged as "1.23400".
            double loadTime = (System.currentTimeMillis() - loadStartTime) / 1000.0;
            Log.d(TAG, "Webview finished URL: " + url + " in " + new DecimalFormat("#0.00000").format(loadTime)
                    + " secs");
            super.onPageFinished(view, url);

            loadingDialog.dismiss();
        }

        /*
         * Intercept every request. Any URL that is neither a known scheme nor
         * http/https is blocked. @See
         * android.webkit.WebViewClient#shouldOverrideUrlLoading
         * (android.webkit.WebView, java.lang.String)
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading " + url);
            
            // the history view is done: notify the listener and close the dialog
            if (url.toLowerCase().startsWith("zmCredits://history".toLowerCase())) {
                if (historyListener != null) {
                    historyListener.onViewComplete();
                }
                
                dismiss();
                return true;
            } else if (url.toLowerCase().startsWith("zmCredits://smsdeposit".toLowerCase())) {
                // A missing phone or sms parameter becomes "", so composeSMS never gets null.
                // Returning false still lets the WebView load the URL.
                Bundle params = UrlParams.parseQuery(url);
                String phoneNumber = params.getString("phone");
                phoneNumber = phoneNumber == null ? "" : phoneNumber;

                String message = params.getString("sms");
                message = message == null ? "" : message;

                ZC_ZCredits.composeSMS(context, phoneNumber, message);

                return false;
            } else if (url.contains("touch")) {
                dismiss();
                return false;
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }

            // Every other scheme is swallowed: true keeps the WebView from loading it.
            return true;
        }

        /*
         * Report a final (non-recoverable) error. Might be a bad URL, no
         * connectivity, etc. @see
         * android.webkit.WebViewClient#onReceivedError(android
         * .webkit.WebView, int, java.lang.String, java.lang.String)
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "onReceivedError with errorCode: " + errorCode);
            Log.d(TAG, "onReceivedError with error description: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The listener is optional, but the dialog closes on every final error either way.
            if (historyListener != null) {
                historyListener.onError(new ZME_DialogError(description, errorCode, failingUrl));
            }
            dismiss();
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError e) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

    }

}
