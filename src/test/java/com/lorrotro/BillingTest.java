/*
 * Robolectric tests of the direct-bill and credits flows. Each test opens a page dialog through
 * the SDK singletons, checks the loaded URL's query, then feeds the dialog's WebViewClient a
 * callback URL and checks the listener calls and that the dialog closed. Calls implements all four
 * listener interfaces and records each callback as one line, so one list assertion checks both the
 * values and their order. Each test gets a fresh server from Runs.fresh(), and the test-data cases
 * stop it to reach the failure path.
 */
package com.lorrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.android.zing.ZME_ZC_BillingListener;
import com.android.zing.ZME_ZC_DepositListener;
import com.android.zing.ZME_ZC_HistoryListener;
import com.android.zing.dialog.DB_Dialog;
import com.android.zing.dialog.ZME_DialogError;
import com.android.zing.dialog.ZME_ZC_B_Dialog;
import com.android.zing.dialog.ZME_ZC_D_Dialog;
import com.android.zing.dialog.ZME_ZC_H_Dialog;
import com.android.zing.directbill.DB_BillingListener;
import com.android.zing.directbill.DB_DirectBillChannel;
import com.android.zing.directbill.DB_RequestData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Runs;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private StandInServer server;
	private Activity activity;
	private final Calls calls = new Calls();

	/**
	 * Each callback appends one readable line; onError is shared by the interfaces that declare it
	 * and records only "page error".
	 */
	static class Calls implements DB_BillingListener, ZME_ZC_BillingListener, ZME_ZC_DepositListener, ZME_ZC_HistoryListener {
		final List<String> list = new ArrayList<String>();

		public void onBillingComplete(String tranxId, String appTranxId, DB_DirectBillChannel channel, String gross, String net) {
			list.add("billed " + tranxId + " " + appTranxId + " " + channel + " " + gross + " " + net);
		}

		public void onBillingCancel() {
			list.add("bill cancelled");
		}

		public void onBillingError(String code, String message, String tranxId, String appTranxId) {
			list.add("bill error " + code + " " + message + " " + tranxId + " " + appTranxId);
		}

		public void onError(ZME_DialogError e) {
			list.add("page error");
		}

		public void onZingCreditsComplete(String status, String tranxId) {
			list.add("credits " + status + " " + tranxId);
		}

		public void onZingCreditsCancel(String tranxId) {
			list.add("credits cancel " + tranxId);
		}

		public void onZingCreditsNoEnoughMoney(String message) {
			list.add("credits no money");
		}

		public void onZingCreditsError(String code, String message) {
			list.add("credits error " + code + " " + message);
		}

		public void onDepositComplete() {
			list.add("deposited");
		}

		public void onViewComplete() {
			list.add("history viewed");
		}
	}

	@Before
	public void setUp() throws Exception {
		server = Runs.fresh();
		// setup() drives the activity to the resumed state, so dialogs can be shown on it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Both SDK facades wrap the ZME_Base of the shared SDK singleton, so every test uses its
	 * settings.
	 */
	private DirectBillingSDK directBilling() {
		return DirectBillingSDK.getInstance(LorroTroSDK.getInstance().getZME_Base());
	}

	private ZingCreditsSDK credits() {
		return ZingCreditsSDK.getInstance(LorroTroSDK.getInstance().getZME_Base());
	}

	/** Plays the page the dialog shows: it ends at the callback URL. */
	private void pageEndsAt(Dialog dialog, String callbackUrl) {
		WebView webView = Runs.webView(dialog);
		// Calls shouldOverrideUrlLoading directly, as the WebView would when navigating to the
		// callback; no page is actually loaded.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callbackUrl);
	}

	private Uri pageOf(Dialog dialog) {
		// The last URL the dialog's WebView was asked to load, parsed so its query parameters can
		// be read.
		return Uri.parse(shadowOf(Runs.webView(dialog)).getLastLoadedUrl());
	}

	@Test
	public void directBillOpensThePageAndReportsSuccess() {
		directBilling().requestBill(DB_DirectBillChannel.TELCO_VINA, activity, "9", "T77", "gem=5", calls);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DB_Dialog);
		Uri page = pageOf(dialog);
		assertTrue(page.toString().startsWith(server.url() + "chonkenhthanhtoan?"));
		// TELCO_VINA is sent as payment channel id 3, the same id the success callback below maps
		// back to TELCO_VINA.
		assertEquals("3", page.getQueryParameter("pmcid"));
		assertEquals("9", page.getQueryParameter("appid"));
		assertEquals("T77", page.getQueryParameter("transid"));
		assertEquals("gem=5", page.getQueryParameter("appdata"));
		assertEquals("udbg://", page.getQueryParameter("url_redirect"));
		assertEquals("thoiloanm", page.getQueryParameter("appname"));

		// The query values reach the listener as strings, and the dialog must be dismissed once
		// the callback is handled.
		pageEndsAt(dialog, "udbg://success?tranxid=X1&apptranxid=T77&channel=3&grossamount=20000&netamount=18000");
		assertFalse(dialog.isShowing());
		directBilling().requestBill(DB_DirectBillChannel.ATM, activity, "9", "T81", "", calls);
		// A second bill in the same test shows channel 6 mapping to ATM and that calls accumulate
		// in order.
		pageEndsAt(ShadowDialog.getLatestDialog(), "udbg://success?tranxid=X3&apptranxid=T81&channel=6&grossamount=50000&netamount=45000");
		assertEquals("[billed X1 T77 TELCO_VINA 20000 18000, billed X3 T81 ATM 50000 45000]", calls.list.toString());
	}

	@Test
	public void directBillReportsFailureAndCancel() {
		directBilling().requestBill(DB_DirectBillChannel.ZINGCARD, activity, "9", "T78", "", calls);
		Dialog failed = ShadowDialog.getLatestDialog();
		// The percent-encoded error message reaches the listener decoded, as the expected "Thẻ
		// sai" shows.
		pageEndsAt(failed, "udbg://failed?error_code=-7&error_msg=Th%E1%BA%BB%20sai&tranxid=X2&apptranxid=T78");
		directBilling().requestBill(DB_DirectBillChannel.ATM, activity, "9", "T79", "", calls);
		Dialog cancelled = ShadowDialog.getLatestDialog();
		// A cancel callback carries no parameters and reports only the cancellation.
		pageEndsAt(cancelled, "udbg://cancel");

		assertEquals("[bill error -7 Thẻ sai X2 T78, bill cancelled]", calls.list.toString());
		assertFalse(failed.isShowing());
		assertFalse(cancelled.isShowing());
	}

	@Test
	public void directBillWithoutInternetPermissionShowsAnAlert() {
		// With INTERNET denied, the latest dialog is an alert showing the Vietnamese no-connection
		// text.
		shadowOf(activity.getApplication()).denyPermissions("android.permission.INTERNET");
		directBilling().requestBill(DB_DirectBillChannel.TELCO_MOBI, activity, "9", "T80", "", calls);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog);
		assertEquals("Cần có kết nối Internet.", shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	@Test
	public void directBillTestDataIsGeneratedAndEmptyWithoutTheServer() {
		DB_RequestData first = directBilling().genDataForTestOnly();
		DB_RequestData second = directBilling().genDataForTestOnly();
		assertEquals("9", first.appId);
		assertTrue(first.transID.startsWith("T"));
		// Each call gets a new transaction id from the server.
		assertFalse(first.transID.equals(second.transID));
		assertTrue(first.appData.length() > 0);

		server.stop();
		DB_RequestData none = directBilling().genDataForTestOnly();
		// Concatenation checks all three fields at once; a null field would appear as "null", so
		// each must be the empty string.
		assertEquals("", none.appId + none.transID + none.appData);
	}

	@Test
	public void creditsDepositCompletesAndComposesTheSms() {
		credits().requestDeposit(activity, "testgame", calls);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ZME_ZC_D_Dialog);
		Uri page = pageOf(dialog);
		assertTrue(page.toString().startsWith(server.url() + "zingcredits/deposit?"));
		assertEquals("testgame", page.getQueryParameter("appid"));

		// The smsdeposit callback opens the SMS composer with the decoded body and does not call
		// the listener, as the later list shows.
		pageEndsAt(dialog, "zmCredits://smsdeposit?phone=8777&sms=NAP%20ZC%20123");
		Intent sms = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:8777", sms.getDataString());
		assertEquals("NAP ZC 123", sms.getStringExtra("sms_body"));

		// Only the deposit callback completes the flow and closes the dialog.
		pageEndsAt(dialog, "zmCredits://deposit");
		assertEquals("[deposited]", calls.list.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void creditsBillCompletesWithItsValues() {
		credits().requestBill(activity, "testgame", "d4t4", "s1g", calls);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ZME_ZC_B_Dialog);
		Uri page = pageOf(dialog);
		assertEquals("d4t4", page.getQueryParameter("data"));
		assertEquals("s1g", page.getQueryParameter("signature"));

		// ret becomes the status and state becomes the transaction id, here "1" and "ZC9".
		pageEndsAt(dialog, "zmCredits://success?ret=1&state=ZC9");
		assertEquals("[credits 1 ZC9]", calls.list.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void creditsBillMapsEachFailureCode() {
		credits().requestBill(activity, "testgame", "d", "s", calls);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// All six callbacks go to one dialog, so a failure callback does not stop later ones from
		// being handled.
		for (String code : new String[] { "-1", "-2", "-3", "-4", "-5", "-9" }) {
			pageEndsAt(dialog, "zmCredits://failed?ret=" + code + "&state=ZC" + code);
		}
		// As the expected list shows, -1 reports a cancel with the state, -3 reports too little
		// money, and the other codes report an error with their messages.
		assertEquals("[credits cancel ZC-1, credits error -2 Data encoded not valid or was expired, credits no money, "
				+ "credits error -4 You are doing invalid transaction, you're not user login in sdk, "
				+ "credits error -5 This transaction was processed, credits error -9 Unknown Error]", calls.list.toString());
	}

	@Test
	public void creditsHistoryCompletes() {
		credits().showTranxHistory(activity, "testgame", calls);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ZME_ZC_H_Dialog);
		assertTrue(pageOf(dialog).toString().startsWith(server.url() + "zingcredits/history?"));
		pageEndsAt(dialog, "zmCredits://history");
		// The history callback carries no values.
		assertEquals("[history viewed]", calls.list.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void creditsTestDataIsGeneratedAndEmptyWithoutTheServer() {
		String first = credits().genDataForTestOnly();
		// Generated data starts with the app id and an item id; the message argument prints the
		// whole text if the check fails.
		assertTrue(first, first.startsWith("appid=testgame&itemid=ITEM"));
		assertFalse(first.equals(credits().genDataForTestOnly()));
		server.stop();
		// With the server stopped, the failure comes back as "" rather than as an exception.
		assertEquals("", credits().genDataForTestOnly());
	}
}
