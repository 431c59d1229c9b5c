/*
 * Checks the analytics hits the SDK posts to the server, each read back from server.hits() as a
 * map of parameters: the act codes, the once-per-session check, recovery after a failed post, the
 * encrypted token and referrer, and unregistering the connectivity receiver. Setup resets the
 * singletons, creates ServiceManager and broadcasts a connectivity change, then idles the main
 * looper so the SDK treats the device as connected before any hit is sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.webkit.WebView;

import com.android.zing.dialog.ZME_Dialog;
import com.lorrotro.LorroTroSDK;

import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.Runs;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private StandInServer server;
	private Application app;

	/** The device reports it is connected, as the platform broadcasts it. */
	@Before
	public void connected() throws Exception {
		server = Runs.fresh();
		app = RuntimeEnvironment.getApplication();
		// After this call, hasConnectivityReceiver is true, as the finalize test checks.
		ServiceManager.getInstance(app);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for at least count hits and returns the whole list, so it can hold more than count.
	 */
	private List<Map<String, String>> awaitHits(final int count) throws Exception {
		Runs.await(new Callable<Boolean>() {
			public Boolean call() {
				return server.hits().size() >= count;
			}
		});
		return server.hits();
	}

	/** Reads what the SDK encrypted, to show it is the value encrypted with that key. */
	private static String decrypt(String key, String text) throws Exception {
		byte[] all = Base64.decode(text, Base64.NO_WRAP);
		byte[] keyBytes = new byte[16];
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 0, keyBytes, 0, 16);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(all, 0, 16));
		return new String(aes.doFinal(all, 16, all.length - 16), "UTF-8");
	}

	@Test
	public void sessionCheckSendsOneSignedHitAnHour() throws Exception {
		// The first check sends act 1 with an empty token, and its mzt value, starting with "1|",
		// is also kept in the zme-sdk-1.0 preferences.
		LorroTroSDK.getInstance().isSessionValid(app);
		Map<String, String> hit = awaitHits(1).get(0);
		assertEquals("1", hit.get("act"));
		assertEquals("thoiloanm", hit.get("appname"));
		assertEquals("android", hit.get("platform"));
		assertEquals("", hit.get("at"));
		assertTrue(hit.get("mzt").startsWith("1|"));
		assertEquals(hit.get("mzt"), app.getSharedPreferences("zme-sdk-1.0", 0).getString("zme-pi-1", null));

		// The second check sends nothing new, so the hit at index 1 is the dispatched secondary
		// action with act 2.
		LorroTroSDK.getInstance().isSessionValid(app);
		ServiceManager.getInstance(app).dispatchHit(app, "thoiloanm", "", ServiceManager.secondaryAction, true);
		List<Map<String, String>> hits = awaitHits(2);
		assertEquals("2", hits.get(1).get("act"));
	}

	@Test
	public void aHitThatCannotConnectLeavesLaterHitsWorking() throws Exception {
		// Binding port 0 picks a free port, and closing it makes connections there get refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// The hit to the refused port fails, and the normal dispatch after it must still reach the
		// server.
		HitPoster.send("http://127.0.0.1:" + closed.getLocalPort() + "/mzt/h", new HashMap<String, String>());
		ServiceManager.getInstance(app).dispatchHit(app, "thoiloanm", "", ServiceManager.secondaryAction, true);
		awaitHits(1);
	}

	@Test
	public void loginSendsAHitWithTheTokenEncrypted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LorroTroSDK.getInstance().authorize(activity, "", new com.lorrotro.LoginTest.Outcome());
		Runs.await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof ZME_Dialog;
			}
		});
		WebView page = Runs.webView(ShadowDialog.getLatestDialog());
		// The login page is fetched without following redirects, and its Location is handed to the
		// client as the browser's next URL.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Runs.redirectOf(shadowOf(page).getLastLoadedUrl()));

		Map<String, String> hit = awaitHits(1).get(0);
		String token = LorroTroSDK.getInstance().getZME_Base().getAccessToken();
		assertEquals("2", hit.get("act"));
		// The token must not appear in clear text, yet must decrypt from the hit under the key
		// thoiloanm.
		assertFalse(hit.get("at").contains(token));
		assertEquals(token, decrypt("thoiloanm", hit.get("at")));
	}

	@Test
	public void referrerIsStoredEncryptedAndSentAtOnce() throws Exception {
		String referrer = "utm_source=facebook&utm_campaign=launch";
		// The referrer is passed straight to the SDK's receiver method rather than broadcast.
		LorroTroSDK.getInstance().ir_onreceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));

		Map<String, String> hit = awaitHits(1).get(0);
		assertEquals("69", hit.get("act"));
		String ir = hit.get("ir");
		assertEquals(ir, app.getSharedPreferences("zme-sdk-1.0", 0).getString("zme-ir", null));
		assertFalse(ir.contains("utm_source"));
		// The stored and sent value is "1|" followed by ciphertext, so two characters are stripped
		// before decrypting with the key IR.
		assertTrue(ir.startsWith("1|"));
		assertEquals(referrer, decrypt("IR", ir.substring(2)));
	}

	@Test
	public void finalizeUnregistersTheConnectivityReceiver() {
		ShadowApplication shadowApp = shadowOf(app);
		assertTrue(hasConnectivityReceiver(shadowApp));
		// finalize must remove the receiver that setup registered.
		LorroTroSDK.getInstance().finalize(app);
		assertFalse(hasConnectivityReceiver(shadowApp));
	}

	private static boolean hasConnectivityReceiver(ShadowApplication shadowApp) {
		// Scans every registered receiver for a ConnectivityReceiver instance.
		for (ShadowApplication.Wrapper wrapper : shadowApp.getRegisteredReceivers()) {
			BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
			if (receiver instanceof ConnectivityReceiver) {
				return true;
			}
		}
		return false;
	}
}
