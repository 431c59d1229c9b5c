package standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.zing.ZME_Base;
import com.lorrotro.LorroTroSDK;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * What a run does around the program: a fresh process's singletons, the stand-in server the SDK's
 * base-URL settings point at, the platform's install-time permissions, and waiting for work.
 */
public final class Runs {
	public static StandInServer server;

	/** Clears the singletons a new process would not have, and points the SDK at a new stand-in server. */
	public static StandInServer fresh() throws Exception {
		for (String singleton : new String[] { "com.lorrotro.LorroTroSDK.mInstance", "com.lorrotro.DirectBillingSDK.mInstance",
				"com.lorrotro.ZingCreditsSDK.mInstance", "com.dravelix.Connector._inst", "com.torletor.SocialConnector._inst",
				"unnamed.ServiceManager.instance", "unnamed.HitDispatcher.instance", "unnamed.ZmeSdk.cachedId", "com.android.zing.ZME_IR.irValue", "com.facebook.Session.activeSession" }) {
			set(singleton, null);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS",
				"android.permission.CALL_PHONE", "android.permission.SEND_SMS", "android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if (server != null) {
			try {
				server.stop();
			} catch (IllegalStateException alreadyStopped) {
			}
		}
		server = StandInServer.start();
		String base = server.url().substring(0, server.url().length() - 1);
		LorroTroSDK.getInstance();
		ZME_Base.DIALOG_BASE_URL = ZME_Base.GRAPH_BASE_URL = ZME_Base.PHOTOUPLOAD_BASE_URL = ZME_Base.SOCIAL_BASE_URL = server.url();
		for (String name : new String[] { "sandboxBaseUrl", "sandboxTestBaseUrl", "productionBaseUrl", "productionTestBaseUrl" }) {
			set("com.android.zing.directbill.DB_DirectBilling." + name, base);
			set("com.android.zingcredits.ZC_ZCredits." + name, base + "/zingcredits");
		}
		set("unnamed.HitParams.baseUrl", base);
		return server;
	}

	public static void set(String staticField, Object value) throws Exception {
		int dot = staticField.lastIndexOf('.');
		Field field = Class.forName(staticField.substring(0, dot)).getDeclaredField(staticField.substring(dot + 1));
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper's work until the condition holds, at most 20 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** Waits for the native stand-in to print a call starting with prefix after the first `from` calls. */
	public static String awaitNative(final int from, final String prefix) throws Exception {
		final String[] found = new String[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				List<String> calls = NativeSide.calls();
				for (int i = from; i < calls.size(); i++) {
					if (calls.get(i).startsWith(prefix)) {
						found[0] = calls.get(i);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	public static int nativeMark() {
		return NativeSide.calls().size();
	}

	/** The WebView a dialog shows. */
	public static WebView webView(Dialog dialog) {
		return find(dialog.getWindow().getDecorView(), WebView.class);
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Plays a page that redirects: the URL it sends the browser to. */
	public static String redirectOf(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		return conn.getHeaderField("Location");
	}
}
