/*
 * Checks the ThoiLoan activity's platform bridge under Robolectric: start-up wiring into
 * Connector, the download service, install-source hand-off, SMS, links, direct billing, toasts,
 * calls and the network-type code. Each AndroidPlatform call here posts work rather than acting at
 * once, so results are read through Runs.await, which idles the main looper until a condition
 * holds. startMark is taken before the activity is built so native calls from start-up can be
 * searched.
 */
package com.quadeno.thoiloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.android.zing.dialog.DB_Dialog;
import com.dravelix.Connector;
import com.platform.AndroidPlatform;
import com.quadeno.Downloader.SampleDownloaderService;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.Runs;

@RunWith(RobolectricTestRunner.class)
public class ThoiLoanTest {
	private ThoiLoan game;
	private int startMark;

	@Before
	public void start() throws Exception {
		Runs.fresh();
		// The mark is taken before setup, so awaitNative(startMark, ...) can find calls made while
		// the activity starts.
		startMark = Runs.nativeMark();
		game = Robolectric.buildActivity(ThoiLoan.class).setup().get();
	}

	/**
	 * Polls for the next started activity; the one-element array lets the anonymous Callable hand
	 * its result back out.
	 */
	private Intent awaitStartedActivity() throws Exception {
		final Intent[] started = new Intent[1];
		Runs.await(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(game).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	@Test
	public void startSetsThePartsGoingAndHandsTheSavedInstallSourceToTheGame() throws Exception {
		assertSame(game, Connector.instance().mainActivity);
		assertNotNull(Connector.instance().glSurface);
		Intent download = shadowOf(game).getNextStartedService();
		assertEquals(SampleDownloaderService.class.getName(), download.getComponent().getClassName());
		// With no saved install source, the native call carries an empty argument.
		assertEquals("responseReferrerDownloadSource()", Runs.awaitNative(startMark, "responseReferrerDownloadSource"));

		game.getSharedPreferences("thoiloanMobilezzz", 0).edit().putString("install_source", "utm_source=store").commit();
		int mark = Runs.nativeMark();
		// A second activity built after the preference is saved reads it during start-up and
		// passes it on, so the value survives a new launch.
		Robolectric.buildActivity(ThoiLoan.class).setup();
		assertEquals("responseReferrerDownloadSource(utm_source=store)", Runs.awaitNative(mark, "responseReferrerDownloadSource"));
	}

	@Test
	public void sendSmsOpensTheComposeScreen() throws Exception {
		// The text before the colon becomes the address extra and the text after it becomes
		// sms_body.
		AndroidPlatform.sendSMS("0909123456:Nap the 50k");
		Intent sms = awaitStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("0909123456", sms.getStringExtra("address"));
		assertEquals("Nap the 50k", sms.getStringExtra("sms_body"));
	}

	@Test
	public void openLinkShowsThePageInTheWebview() throws Exception {
		AndroidPlatform.openLink("https://forum.example/thoiloan");
		Intent web = awaitStartedActivity();
		assertEquals(ZingPlayWebview.class.getName(), web.getComponent().getClassName());
		ZingPlayWebview page = Robolectric.buildActivity(ZingPlayWebview.class, web).setup().get();
		WebView webView = Runs.find(page.getWindow().getDecorView(), WebView.class);
		assertEquals("https://forum.example/thoiloan", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void directBillingGuiOpensTheBillForTheChosenChannel() throws Exception {
		// The first argument reaches the bill URL as pmcid, the second as transid.
		AndroidPlatform.showDirectBillingGui("3", "T500", "gem=50", "AT500");
		Runs.await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof DB_Dialog;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = Runs.webView(dialog);
		Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals("3", url.getQueryParameter("pmcid"));
		assertEquals(Connector.DBG_APP_ID, url.getQueryParameter("appid"));
		assertEquals("T500", url.getQueryParameter("transid"));

		// Hands the success URL straight to the page's WebViewClient, as if the bill page had
		// navigated there; the toast shows the channel 3 from that URL as TELCO_VINA.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"udbg://success?tranxid=X5&apptranxid=T500&channel=3&grossamount=50000&netamount=45000");
		assertEquals("Payment success with transid=X5-appTransid=T500-channel=TELCO_VINA-grossAmount=50000-netAmount=45000",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void directBillingGuiInDebugOpensThePaymentPage() throws Exception {
		// With isDebug set, the bill opens as a started activity carrying a web_url extra instead
		// of a dialog, and the fourth argument appears as apptransid.
		game.isDebug = true;
		AndroidPlatform.showDirectBillingGui("6", "T501", "gem=5", "AT501");
		Intent web = awaitStartedActivity();
		Uri url = Uri.parse(web.getStringExtra("web_url"));
		assertEquals("6", url.getQueryParameter("pmcid"));
		assertEquals("T501", url.getQueryParameter("transid"));
		assertEquals("AT501", url.getQueryParameter("apptransid"));
	}

	@Test
	public void toastAndCallReachTheScreen() throws Exception {
		AndroidPlatform.makeToast("Chào mừng");
		assertEquals("Chào mừng", ShadowToast.getTextOfLatestToast());
		AndroidPlatform.call("19001234");
		Intent call = awaitStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:19001234", call.getDataString());
	}

	@Test
	public void networkTypeIsMobileWifiOrNone() {
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Under Robolectric's default connectivity the code is 1.
		assertEquals(1, Connector.instance().getNetworkConnectin());

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// Wi-Fi connected and active with mobile disconnected gives 2.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertEquals(2, Connector.instance().getNetworkConnectin());
		// Removing the mobile info entirely still gives 2, so a missing mobile entry is tolerated.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(2, Connector.instance().getNetworkConnectin());

		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the result is -1.
		assertEquals(-1, Connector.instance().getNetworkConnectin());
	}
}
