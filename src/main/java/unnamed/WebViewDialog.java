/*
 * Shows a web page in a full-screen translucent dialog, optionally framed with a close button. The
 * constructors only store the URL, the language and the close-button flag. onCreate runs when the
 * dialog is first shown; it builds the loading ProgressDialog, the WebView, the optional button
 * and the layouts, then starts loading the URL. The button calls close through CloseListener, and
 * loadUrl works only once onCreate has created the WebView.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.android.zing.ScreenHelper;
import com.android.zing.lang.LanguageEnum;
import com.android.zing.lang.MultiLanguage;
import com.android.zing.utils.ImageLoader;

public class WebViewDialog extends Dialog {
	private WebView webView;
	protected String url;
	public ProgressDialog loadingDialog;
	/**
	 * Margins in dp, as {width, height}, subtracted from the screen size in onCreate when the
	 * close button is shown and scaled by screen density there.
	 */
	static final float[] landscapeMargins = new float[] { 5, 10 };
	static final float[] portraitMargins = new float[] { 10, 20 };
	/**
	 * Read only in onCreate, so a subclass must assign it before the dialog is first shown for it
	 * to reach the WebView.
	 */
	protected WebViewClient webViewClient;

	private ImageView closeButton = null;
	private boolean showCloseButton = false;
	protected RelativeLayout contentLayout;

	protected LanguageEnum language;

	public WebViewDialog(Context context, String url, LanguageEnum language) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Window features must be requested before any content is set, which happens later in
		// onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		this.url = url;
		this.language = language;
	}

	public WebViewDialog(Context context, String url, boolean showButtonClose, LanguageEnum language) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.showCloseButton = showButtonClose;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		this.url = url;
		this.language = language;
	}

	public void loadUrl(String url) {
		try {
			// Before onCreate has run, webView is null; the resulting exception is caught here and
			// only logged.
			this.webView.loadUrl(url);
		} catch (Exception e) {
			Log.e("ZME_BaseDialog", String.valueOf(e.getMessage()));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init loading dialog
		this.loadingDialog = new ProgressDialog(this.getContext());
		this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The loading dialog is only created and given its text here; nothing in this class shows
		// it.
		this.loadingDialog.setMessage(MultiLanguage.getInstance().lang_loading(this.language));

		// Init content view
		this.contentLayout = new RelativeLayout(this.getContext());
		contentLayout.setPadding(0, 0, 0, 0);

		// Init WebView
		this.webView = new WebView(this.getContext());
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setWebViewClient(this.webViewClient);
		WebSettings webViewSettings = this.webView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		Log.d("ZME_BaseDialog", "start load web view with URL: " + this.url);
		this.webView.loadUrl(this.url);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (this.showCloseButton) {
			// The button size is in raw pixels: 50, or 25 on small screens.
			int closeButtonSize = 50;
			ScreenHelper screenHelper = ScreenHelper.getInstance(this.getContext());
			if (screenHelper.screenType == ScreenHelper.ScreenType.SMALL) {
				closeButtonSize = 25;
			}
			// Insets the WebView by half the button size: 50/2 = 25 px, or 25/2 = 12 px by integer
			// division. The button has no layout rules, so it sits at the top-left corner and
			// overlaps the page's corner.
			layoutParams.setMargins(closeButtonSize / 2, closeButtonSize / 2, closeButtonSize / 2, closeButtonSize / 2);
			this.webView.setLayoutParams(layoutParams);
			this.webView.requestLayout();
			this.contentLayout.addView(this.webView);

			// Init close button
			this.closeButton = new ImageView(this.getContext());
			this.closeButton.setScaleType(ScaleType.FIT_XY);
			this.closeButton.setOnClickListener(new CloseListener(this));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
			this.closeButton.setLayoutParams(new LayoutParams(params));

			// The button is added after the WebView so RelativeLayout draws it on top.
			this.contentLayout.addView(this.closeButton);
			ImageLoader imageLoader = new ImageLoader(this.getContext());
			imageLoader.displayImage("http://static.example/images/button_close.png", this.closeButton);
		} else {
			this.webView.setLayoutParams(layoutParams);
			this.webView.requestLayout();
			this.contentLayout.addView(this.webView);
		}

		Log.d("ZME_BaseDialog", "end load web view with URL: " + this.url);

		// Size the content to the screen, minus margins when the close button is shown
		ScreenHelper screenHelper = ScreenHelper.getInstance(this.getContext());
		// Picks the {width, height} margins for the current orientation; only the close-button
		// branch below uses them.
		float[] dimensions = (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? landscapeMargins : portraitMargins;
		if (this.showCloseButton) {
			RelativeLayout backgroundLayout = new RelativeLayout(this.getContext());
			backgroundLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			backgroundLayout.setGravity(Gravity.CENTER);
			backgroundLayout.setPadding(0, 25, 0, 0);
			this.setContentView(backgroundLayout);

			// Converts dp to pixels with rounding. At density 2.0 in landscape, the width shrinks
			// by (int)(5*2+0.5) = 10 px and the height by (int)(10*2+0.5) = 20 px.
			RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(screenHelper.widthPixels - (int) (dimensions[0] * screenHelper.density + 0.5f), screenHelper.heightPixels
					- (int) (dimensions[1] * screenHelper.density + 0.5f));
			contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			backgroundLayout.addView(this.contentLayout, contentLayoutParams);
		} else {
			// Without the button, the content is sized to the full screen pixels reported by
			// ScreenHelper.
			this.addContentView(this.contentLayout, new RelativeLayout.LayoutParams(screenHelper.widthPixels, screenHelper.heightPixels));
		}
	}

	public void close() {
		// CloseListener calls this when the close button is tapped.
		this.dismiss();
	}
}
