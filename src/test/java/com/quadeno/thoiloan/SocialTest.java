/*
 * Exercises the game's social paths under Robolectric: Facebook and Google login handing a token
 * and an account name to the native side, Facebook sharing through the installed app or through a
 * feed WebDialog, and the install-referrer broadcast. Native calls are observed by taking
 * Runs.nativeMark() before an action and then calling Runs.awaitNative, which only searches calls
 * made after that mark. Share outcomes are read from the static ThoiLoan.shareResult, which setUp
 * resets along with the process singletons from Runs.fresh().
 */
package com.quadeno.thoiloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.platform.AndroidPlatform;
import com.torletor.SocialConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Runs;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Runs.fresh();
		app = RuntimeEnvironment.getApplication();
		// The tests expect 1 after a post and -1 otherwise, so the static is reset to -1 before
		// each test.
		ThoiLoan.shareResult = -1;
	}

	private void addGoogleAccount() {
		// Google login looks for an account of type com.google, so this decides whether login
		// proceeds at once or waits for one to be added.
		shadowOf(AccountManager.get(app)).addAccount(new Account("an.nguyen@gmail.com", "com.google"));
	}

	private void installFacebookApp() {
		// Reporting com.facebook.katana as installed switches sharing from the feed WebDialog to a
		// for-result intent aimed at that app.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.facebook.katana";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void facebookLoginHandsTheTokenAndTheNameToTheGame() throws Exception {
		Robolectric.buildActivity(ThoiLoan.class).setup();
		int mark = Runs.nativeMark();
		AndroidPlatform.getAccessToken(SocialConnector.FACEBOOK);
		// The token is read back from the session that the login just opened, so the expected
		// native call can be built from it.
		String token = Session.getActiveSession().getAccessToken();
		assertNotNull(token);
		assertEquals("responseAccessToken(" + token + ", 0)", Runs.awaitNative(mark, "responseAccessToken"));
		assertEquals("responseGetAccountName(Stand-in User)", Runs.awaitNative(mark, "responseGetAccountName"));
	}

	@Test
	public void googleLoginWithAnAccountReportsItsEmailAndAToken() throws Exception {
		addGoogleAccount();
		Robolectric.buildActivity(ThoiLoan.class).setup();
		int mark = Runs.nativeMark();
		AndroidPlatform.getAccessToken(SocialConnector.GOOGLE);
		assertEquals("responseGetAccountName(an.nguyen@gmail.com)", Runs.awaitNative(mark, "responseGetAccountName"));
		// The Google token differs per run, so only its shape is checked: a ya29. prefix, word
		// characters, then the 0 second argument.
		assertTrue(Runs.awaitNative(mark, "responseAccessToken").matches("responseAccessToken\\(ya29\\.\\w+, 0\\)"));
	}

	@Test
	public void googleLoginWithoutAnAccountAddsOneAndLogsInOnResume() throws Exception {
		ActivityController<ThoiLoan> controller = Robolectric.buildActivity(ThoiLoan.class).setup();
		int mark = Runs.nativeMark();
		AndroidPlatform.getAccessToken(SocialConnector.GOOGLE);
		// With no account, login should stall; after 200 ms the native call count must still equal
		// the mark.
		Thread.sleep(200);
		assertEquals(mark, Runs.nativeMark());

		addGoogleAccount();
		// Pausing and resuming after the account exists is what lets the pending login finish.
		controller.pause().resume();
		assertEquals("responseGetAccountName(an.nguyen@gmail.com)", Runs.awaitNative(mark, "responseGetAccountName"));
		Runs.awaitNative(mark, "responseAccessToken(ya29.");
	}

	private ShareFBActivity shareFromTheGame(boolean sharePhoto) {
		// Each share builds a fresh game activity, and shareFB must start ShareFBActivity from it.
		ThoiLoan game = Robolectric.buildActivity(ThoiLoan.class).setup().get();
		ThoiLoan.shareFB("Thời Loạn", "caption", "description", "https://game.example/thoiloan", "https://game.example/icon.png", sharePhoto);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(ShareFBActivity.class.getName(), started.getComponent().getClassName());
		// The share activity is built from the very intent the game started, so it receives the
		// share fields that shareFB put in it.
		return Robolectric.buildActivity(ShareFBActivity.class, started).setup().get();
	}

	/**
	 * Replays a share through the app: the share activity must start a for-result intent for
	 * com.facebook.katana, and appResult with resultCode is then delivered back as that app's
	 * answer.
	 */
	private ShareFBActivity shareThroughTheFacebookApp(boolean sharePhoto, Intent appResult, int resultCode) {
		installFacebookApp();
		ShareFBActivity share = shareFromTheGame(sharePhoto);
		ShadowActivity.IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
		assertEquals("com.facebook.katana", started.intent.getPackage());
		shadowOf(share).receiveResult(started.intent, resultCode, appResult);
		return share;
	}

	@Test
	public void nativeShareCountsOnlyThePostGesture() {
		// A completed share with the post gesture sets shareResult to 1 and finishes the share
		// activity.
		ShareFBActivity posted = shareThroughTheFacebookApp(false, new Intent().putExtra("didComplete", true).putExtra("completionGesture", "post"),
				Activity.RESULT_OK);
		assertEquals(1, ThoiLoan.shareResult);
		assertTrue(posted.isFinishing());

		// A cancel gesture brings shareResult from 1 back to -1, even with didComplete true and
		// RESULT_OK, so only post counts.
		shareThroughTheFacebookApp(true, new Intent().putExtra("didComplete", true).putExtra("completionGesture", "cancel"), Activity.RESULT_OK);
		assertEquals(-1, ThoiLoan.shareResult);
	}

	@Test
	public void nativeShareSendsTheLinkFields() {
		installFacebookApp();
		ShareFBActivity share = shareFromTheGame(false);
		Intent toApp = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals("https://game.example/thoiloan", toApp.getStringExtra("link"));
		assertEquals("Thời Loạn", toApp.getStringExtra("name"));
	}

	private void feedDialogChoice(int button) {
		// Without the app installed, the share shows a WebDialog, and clicking one of its buttons
		// stands for the user's choice.
		shareFromTheGame(false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		dialog.findViewById(button).performClick();
	}

	@Test
	public void feedShareWithoutTheAppPostsOrCancels() {
		feedDialogChoice(android.R.id.button1);
		assertEquals(1, ThoiLoan.shareResult);
		// The story id varies, so only the toast's prefix is compared.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Posted story, id: "));

		feedDialogChoice(android.R.id.button2);
		// The cancel button writes -1 over the 1 left by the post before it.
		assertEquals(-1, ThoiLoan.shareResult);
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installReferrerIsSavedAndHandedToAnalytics() {
		// The broadcast is limited to the app's own package so that only its receiver gets it.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=zalo"));
		// Idling the main looper is what runs the receiver before the preferences are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The same referrer must be saved under install_source for the game and under referrer for
		// analytics.
		assertEquals("utm_source=zalo", app.getSharedPreferences("thoiloanMobilezzz", 0).getString("install_source", null));
		assertEquals("utm_source=zalo", app.getSharedPreferences("gaInstallData", 0).getString("referrer", null));
	}
}
