/*
 * Tests the FacebookMgr and SmsMgr static helpers against a running game activity: login and
 * session validity, the friend list, the toasts after an invite, logout clearing the saved
 * session, and SmsMgr's links and SMS. The mark is taken after setup, so awaitNative only sees
 * calls caused by the test itself. Toast texts are compared in exactly the escaped form they are
 * written in.
 */
package com.zaltatia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.telephony.SmsManager;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.quadeno.thoiloan.ThoiLoan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Runs;

@RunWith(RobolectricTestRunner.class)
public class SecondSocialTest {
	private ThoiLoan game;
	private int mark;

	@Before
	public void start() throws Exception {
		Runs.fresh();
		game = Robolectric.buildActivity(ThoiLoan.class).setup().get();
		// Taken after the activity is built, so start-up calls are skipped.
		mark = Runs.nativeMark();
	}

	private String logIn() throws Exception {
		// Returns the native call that carries the logged-in user's data once it arrives.
		FacebookMgr.login();
		return Runs.awaitNative(mark, "nativeLoadDataUserDone");
	}

	@Test
	public void loginOpensTheSessionAndHandsTheProfileToTheGame() throws Exception {
		// 0 before login and 1 after it, in the last assertion.
		assertEquals(0, FacebookMgr.checkSessionValid());
		assertEquals("nativeLoadDataUserDone(Stand-in User, 100000000000001, , https://www.facebook.com/100000000000001)", logIn());
		assertEquals("\u00c4\ufffd\u00c4\u0192ng nh\u00e1\u00ba\u00adp th\u0102\u00a0nh c\u0102\u00b4ng", ShadowToast.getTextOfLatestToast());
		assertEquals(1, FacebookMgr.checkSessionValid());
	}

	@Test
	public void getFriendHandsTheAppUsingFriendsIndexAligned() throws Exception {
		logIn();
		FacebookMgr.getFriend();
		String friends = Runs.awaitNative(mark, "nativeLoadDataFriendDone");
		// Names and ids come as two lists in the same order, so index i in one belongs to index i
		// in the other; only those lists and the start of the third are checked.
		assertTrue(friends, friends.startsWith("nativeLoadDataFriendDone([Friend One, Friend Two], [100000000000002, 100000000000003], ["));
	}

	private void inviteAndPick(int button) {
		FacebookMgr.inviteFriend();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		dialog.findViewById(button).performClick();
		// Either button must close the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void inviteFriendToastsSentCancelAndError() throws Exception {
		logIn();
		inviteAndPick(android.R.id.button1);
		assertEquals("Th\u00e1\u00bb\u00b1c hi\u00e1\u00bb\u2021n th\u0102\u00a0nh c\u0102\u00b4ng", ShadowToast.getTextOfLatestToast());
		inviteAndPick(android.R.id.button2);
		assertEquals("H\u00e1\u00bb\u00a7y ", ShadowToast.getTextOfLatestToast());

		FacebookMgr.inviteFriend();
		// The session is closed after the dialog opens but before the click, which turns the same
		// button into the third, different toast.
		Session.getActiveSession().closeAndClearTokenInformation();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertEquals("L\u00e1\u00bb\u2014i m\u00e1\u00ba\u00a1ng ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutClosesTheSessionAndClearsWhatIsKept() throws Exception {
		logIn();
		SharedPreferences kept = game.getSharedPreferences("facebook-session", 0);
		// An entry is written first, so the empty check after logout proves that logout clears
		// this file.
		kept.edit().putLong("expires_at", 123L).commit();
		FacebookMgr.logOut();
		assertEquals(0, FacebookMgr.checkSessionValid());
		assertEquals("\u00c4\ufffd\u0102\u00a3 \u00c4\u2018\u00c4\u0192ng xu\u00e1\u00ba\u00a5t kh\u00e1\u00bb\ufffdi facebook!", ShadowToast.getTextOfLatestToast());
		assertTrue(kept.getAll().isEmpty());
	}

	@Test
	public void smsMgrOpensLinksAndSendsSms() {
		SmsMgr.callHttpRequest("https://game.example/event");
		assertEquals("https://game.example/event", shadowOf(game).getNextStartedActivity().getDataString());

		SmsMgr.openLinkFacebook("an.nguyen", "1000123");
		// Without the Facebook app, the profile opens as a web URL built from the user name.
		assertEquals("http://www.facebook.com/an.nguyen", shadowOf(game).getNextStartedActivity().getDataString());
		PackageInfo facebookApp = new PackageInfo();
		facebookApp.packageName = "com.facebook.katana";
		shadowOf(game.getPackageManager()).installPackage(facebookApp);
		SmsMgr.openLinkFacebook("an.nguyen", "1000123");
		Intent app = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("fb://profile/1000123", app.getDataString());

		SmsMgr.sendSms("0909123456", "Ma xac nhan 1234");
		// sendSms sends through SmsManager directly, unlike the compose screen that
		// AndroidPlatform.sendSMS opens.
		assertEquals("0909123456", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Ma xac nhan 1234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
