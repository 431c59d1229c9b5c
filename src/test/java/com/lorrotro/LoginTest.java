/*
 * Drives the SDK's login flows under Robolectric against the local server that Runs.fresh()
 * starts: the web login dialog, login through the installed SSO app, and their fallbacks and
 * failures. An Outcome listener records which one of its four callbacks ran, and await polls until
 * one has. The login page is played by reading the URL the dialog's WebView loaded and handing the
 * redirect straight to its WebViewClient; the SSO app is simulated by installing its package and
 * calling authorizeCallback with a chosen result. Results are checked in the SDK's shared
 * preferences, its toasts and dialogs, and by waiting for the SDK's own threads to end.
 */
package com.lorrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_DialogListener;
import com.android.zing.ZME_Error;
import com.android.zing.dialog.ZME_Dialog;
import com.android.zing.dialog.ZME_DialogError;
import com.android.zing.lang.LanguageEnum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Runs;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private StandInServer server;
	private Activity activity;
	private final Outcome outcome = new Outcome();

	/**
	 * Records which callback ended a login; result is written last in each callback, and being
	 * volatile it publishes values or error to the polling test thread.
	 */
	public static class Outcome implements ZME_DialogListener {
		volatile String result;
		Bundle values;
		ZME_Error error;

		public void onComplete(Bundle values) {
			this.values = values;
			result = "complete";
		}

		/**
		 * Only the kind of ending is kept here; the dialog error itself is not stored.
		 */
		public void onError(ZME_DialogError error) {
			result = "error";
		}

		public void onZmeError(ZME_Error error) {
			this.error = error;
			result = "zmeError";
		}

		public void onCancel() {
			result = "cancel";
		}

		void await() throws Exception {
			Runs.await(new Callable<Boolean>() {
				public Boolean call() {
					return result != null;
				}
			});
		}
	}

	@Before
	public void setUp() throws Exception {
		server = Runs.fresh();
		// A fully set up activity is needed because the SDK shows dialogs and starts activities
		// from it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private SharedPreferences prefs() {
		// The SDK keeps the authorization code under zme-ac, the access token under zme-at and its
		// expiry time in milliseconds under zme-ate.
		return activity.getSharedPreferences("zme-sdk-1.0", 0);
	}

	/**
	 * A progress dialog can show first, so this waits until the latest dialog is the login dialog
	 * itself and is showing.
	 */
	private ZME_Dialog awaitLoginDialog() throws Exception {
		Runs.await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof ZME_Dialog && d.isShowing();
			}
		});
		return (ZME_Dialog) ShadowDialog.getLatestDialog();
	}

	/** Plays the login page: it redirects to the callback URL with a code, or to the given one. */
	private void playLoginPage(ZME_Dialog dialog, String callbackUrl) throws Exception {
		WebView webView = Runs.webView(dialog);
		String page = shadowOf(webView).getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.url() + "oauth2/authorize?"));
		String redirect = callbackUrl != null ? callbackUrl : Runs.redirectOf(page);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}

	private void installSsoApp() {
		PackageInfo info = new PackageInfo();
		// Registers the package the SDK looks for, so it takes the SSO app path instead of the web
		// dialog.
		info.packageName = "me.zing.vn";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	private ShadowActivity.IntentForResult awaitSsoAppStarted() throws Exception {
		// A one-element array lets the anonymous Callable hand the intent out; each poll consumes
		// one started intent, so it must not be read again later.
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		Runs.await(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivityForResult();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Waits until every thread the SDK started has ended. */
	private static void awaitSdkThreadsEnded() throws Exception {
		Runs.await(new Callable<Boolean>() {
			public Boolean call() {
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					// Only threads whose class is declared in com.android.zing count; the SDK's
					// work running on a plain java.lang.Thread would not be seen here.
					if (thread.getClass().getName().startsWith("com.android.zing.")) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** Points the SDK at a server whose replies carry no data. */
	private static void pointAtAServerWithoutData() throws Exception {
		// Port 0 picks a free port; every path answers 200 with error_code 0 and nothing else.
		HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		blank.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "{\"error_code\":0}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		blank.start();
		// DIALOG_BASE_URL is static, so every SDK request after this goes to the blank server
		// until it is assigned again.
		ZME_Base.DIALOG_BASE_URL = "http://127.0.0.1:" + blank.getAddress().getPort() + "/";
	}

	@Test
	public void webLoginStoresTheSessionAndCompletes() throws Exception {
		// The state passed here must come back in the completed Bundle, and the stored code and
		// token carry the AC and AT prefixes of the server's values.
		LorroTroSDK.getInstance().authorize(activity, "st1", outcome);
		ZME_Dialog dialog = awaitLoginDialog();
		playLoginPage(dialog, null);
		outcome.await();

		assertEquals("complete", outcome.result);
		assertEquals("st1", outcome.values.getString("state"));
		assertTrue(prefs().getString("zme-ac", "").startsWith("AC"));
		assertTrue(prefs().getString("zme-at", "").startsWith("AT"));
		// The expiry is stored as an absolute time, so a fresh login puts it after now.
		assertTrue(prefs().getLong("zme-ate", 0) > System.currentTimeMillis());
		assertFalse(dialog.isShowing());
		awaitSdkThreadsEnded();
	}

	@Test
	public void aCodeTheServerDoesNotKnowEndsInZmeError() throws Exception {
		LorroTroSDK.getInstance().authorize(activity, "", outcome);
		// The callback URL carries a code the server never issued, so the exchange fails with
		// error -1 of type oauth and no token is stored.
		playLoginPage(awaitLoginDialog(), "zmConnect://success?code=FORGED");
		outcome.await();

		assertEquals("zmeError", outcome.result);
		assertEquals(-1, outcome.error.getErrorCode());
		assertEquals("oauth", outcome.error.getErrorType());
		assertEquals("invalid authorization code", outcome.error.getMessage());
		assertNull(prefs().getString("zme-at", null));
	}

	@Test
	public void loginPageCancelEndsInOnCancel() throws Exception {
		LorroTroSDK.getInstance().authorize(activity, "", outcome);
		// A cancel callback URL ends the login in onCancel rather than an error.
		playLoginPage(awaitLoginDialog(), "zmConnect://cancel");
		outcome.await();
		assertEquals("cancel", outcome.result);
	}

	@Test
	public void ssoLoginLaunchesTheSsoAppAndTradesItsSession() throws Exception {
		installSsoApp();
		LorroTroSDK.getInstance().authorizeWithSSO(activity, "st2", outcome);
		ShadowActivity.IntentForResult started = awaitSsoAppStarted();
		// The SDK starts the SSO app's delegate activity for a result under request code 9876, and
		// authorizeCallback is then called with that same code.
		assertEquals(9876, started.requestCode);
		assertEquals("me.zing.vn.activity.DelegateApplicationActivity", started.intent.getComponent().getClassName());

		// The uid and session extras returned by the SSO app are traded with the server for a code
		// and a token.
		Intent result = new Intent().putExtra("uid", "1002").putExtra("session", "sso-session");
		LorroTroSDK.getInstance().authorizeCallback(activity, 9876, Activity.RESULT_OK, result);
		outcome.await();

		assertEquals("complete", outcome.result);
		assertEquals("st2", outcome.values.getString("state"));
		assertTrue(prefs().getString("zme-at", "").startsWith("AT"));
		assertTrue(prefs().getString("zme-ac", "").startsWith("AC"));
		awaitSdkThreadsEnded();
	}

	@Test
	public void ssoFailuresEndInOneOutcome() throws Exception {
		// First case: no SSO app and a server whose replies carry no data, so the login fails with
		// onZmeError and no login dialog is shown.
		pointAtAServerWithoutData();
		LorroTroSDK.getInstance().authorizeWithSSO(activity, "", outcome);
		outcome.await();
		awaitSdkThreadsEnded();
		assertEquals("zmeError", outcome.result);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ZME_Dialog);

		Runs.fresh();
		installSsoApp();
		Outcome traded = new Outcome();
		LorroTroSDK.getInstance().authorizeWithSSO(activity, "", traded);
		awaitSsoAppStarted();
		// Second case: the SSO app returns a session, but the server is swapped for the blank one
		// just before the callback, so the trade fails with -10001.
		pointAtAServerWithoutData();
		LorroTroSDK.getInstance().authorizeCallback(activity, 9876, Activity.RESULT_OK, new Intent().putExtra("uid", "1002").putExtra("session", "s"));
		traded.await();
		assertEquals(-10001, traded.error.getErrorCode());

		server = Runs.fresh();
		// Third case: with activity checking on, starting the SSO activity fails because the
		// installed package declares no activities, and the SDK falls back to the web login, which
		// completes.
		shadowOf(activity.getApplication()).checkActivities(true);
		Outcome web = new Outcome();
		LorroTroSDK.getInstance().authorizeWithSSO(activity, "", web);
		playLoginPage(awaitLoginDialog(), null);
		web.await();
		assertEquals("complete", web.result);
	}

	@Test
	public void authorizeReportsAFailedCheckAndAFinishingActivity() throws Exception {
		// With the server stopped, the check made before showing the login fails and is reported
		// through onZmeError.
		server.stop();
		LorroTroSDK.getInstance().authorize(activity, "", outcome);
		outcome.await();
		assertEquals("zmeError", outcome.result);

		Runs.fresh();
		// A finishing activity cannot host the dialog, so authorize ends in onError and no login
		// dialog appears.
		activity.finish();
		Outcome finishing = new Outcome();
		LorroTroSDK.getInstance().authorize(activity, "", finishing);
		finishing.await();
		assertEquals("error", finishing.result);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ZME_Dialog);
	}

	@Test
	public void ssoWithoutTheAppOrCancelledFallsBackToWebLogin() throws Exception {
		LorroTroSDK.getInstance().authorizeWithSSO(activity, "", outcome);
		// Without the SSO app the web login dialog opens at once; it is dismissed before the
		// second case reuses the same outcome.
		awaitLoginDialog().dismiss();

		installSsoApp();
		LorroTroSDK.getInstance().authorizeWithSSO(activity, "", outcome);
		awaitSsoAppStarted();
		// A cancelled SSO result does not end the login; the SDK opens the web login dialog
		// instead.
		LorroTroSDK.getInstance().authorizeCallback(activity, 9876, Activity.RESULT_CANCELED, null);
		playLoginPage(awaitLoginDialog(), null);
		outcome.await();
		assertEquals("complete", outcome.result);
	}

	@Test
	public void ssoWithAStoredSessionCompletesAtOnceAndWithoutNetworkToasts() throws Exception {
		// A stored token still valid for a minute lets authorizeWithSSO complete synchronously,
		// which is why outcome is checked without await.
		prefs().edit().putString("zme-at", "ATstored").putLong("zme-ate", System.currentTimeMillis() + 60000).commit();
		LorroTroSDK.getInstance().authorizeWithSSO(activity, "st3", outcome);
		assertEquals("complete", outcome.result);
		assertEquals("st3", outcome.values.getString("state"));

		Runs.fresh();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and no stored session, the SDK shows its no-connection toast in
		// the default Vietnamese instead of starting a login.
		shadowOf(cm).setActiveNetworkInfo(null);
		prefs().edit().clear().commit();
		LorroTroSDK.getInstance().authorizeWithSSO(activity, "", new Outcome());
		assertEquals("Cần có kết nối Internet.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sessionCheckRenewsAnExpiredTokenFromTheStoredCode() throws Exception {
		String code = Uri.parse(Runs.redirectOf(server.url() + "oauth2/authorize")).getQueryParameter("code");
		// An expiry of 1000 ms after the epoch is long past, so isSessionValid has to use the
		// stored code to get a new token before it can return true.
		prefs().edit().putString("zme-at", "ATold").putLong("zme-ate", 1000L).putString("zme-ac", code).commit();
		assertTrue(LorroTroSDK.getInstance().isSessionValid(activity));
		assertFalse("ATold".equals(prefs().getString("zme-at", "")));
	}

	@Test
	public void logoutClearsTheStoredAndTheWebSession() throws Exception {
		prefs().edit().putString("zme-at", "ATx").putLong("zme-ate", System.currentTimeMillis() + 60000).putString("zme-ac", "ACx").commit();
		// A web-login cookie is set so that logout can be checked for clearing it as well.
		CookieManager.getInstance().setCookie(server.url(), "sid=web-login");
		assertTrue(LorroTroSDK.getInstance().isSessionValid(activity));

		LorroTroSDK.getInstance().logout(activity);
		assertNull(prefs().getString("zme-at", null));
		assertNull(prefs().getString("zme-ac", null));
		// Logout writes -2 as the expiry rather than removing the key.
		assertEquals(-2L, prefs().getLong("zme-ate", 0));
		assertNull(CookieManager.getInstance().getCookie(server.url()));
		assertFalse(LorroTroSDK.getInstance().isSessionValid(activity));
	}

	@Test
	public void languageSetsTheTexts() throws Exception {
		LorroTroSDK sdk = LorroTroSDK.getInstance();
		// The texts start in Vietnamese; after setLang(EN) the progress dialog shown by authorize
		// uses the English message.
		assertEquals(LanguageEnum.VI, sdk.getCurrentLang());
		sdk.setLang(LanguageEnum.EN);
		assertEquals(LanguageEnum.EN, sdk.getCurrentLang());
		sdk.authorize(activity, "", outcome);
		assertEquals("Connecting to LorroTro...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

		// Switching to Chinese changes the no-connection toast that authorizeWithSSO shows when
		// there is no network.
		sdk.setLang(LanguageEnum.CN);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		sdk.authorizeWithSSO(activity, "", outcome);
		assertEquals("需要连接互联网。", ShadowToast.getTextOfLatestToast());
	}
}
