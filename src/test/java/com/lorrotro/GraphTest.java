/*
 * Checks the SDK's graph calls against the local server that Runs.fresh() starts under
 * Robolectric. Before each test, logIn follows the server's authorize redirect to get a code and
 * waits until the SDK has traded that code for an access token, so the calls run as a logged-in
 * user. Each call reports to a Result listener, and its await polls until either callback has
 * fired; the test then reads data or error. The photo tests write seeded random bytes to the cache
 * directory and compare them byte for byte with what the server stored.
 */
package com.lorrotro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.android.zing.ZME_Error;
import com.android.zing.api.ZME_ASyncGraphAPI.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Runs;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
	private StandInServer server;
	private Context context;
	private LorroTroSDK sdk;

	/**
	 * Collects the one callback a request ends in: data on success, or the ZME_Error on failure.
	 */
	static class Result implements RequestListener {
		/**
		 * Volatile, and each callback writes it after data or error, so the test thread that sees
		 * done become true also sees the field set before it.
		 */
		volatile boolean done;
		Object data;
		ZME_Error error;

		public void onComplete(Object response) {
			data = response;
			done = true;
		}

		public void onZmeError(ZME_Error e) {
			error = e;
			done = true;
		}

		/**
		 * Blocks until either callback has run and returns this, so a call can be written as
		 * r.await().data.
		 */
		Result await() throws Exception {
			Runs.await(new Callable<Boolean>() {
				public Boolean call() {
					return done;
				}
			});
			return this;
		}
	}

	/** Logs in as the stand-in's login user: a code from the login page traded for a token. */
	@Before
	public void logIn() throws Throwable {
		// Each test gets a freshly started server, whose url() is the base for the authorize page
		// and the API.
		server = Runs.fresh();
		context = RuntimeEnvironment.getApplication();
		sdk = LorroTroSDK.getInstance();
		// Runs.redirectOf gives the URL the authorize page redirects to, and the code is read from
		// its query string.
		String code = Uri.parse(Runs.redirectOf(server.url() + "oauth2/authorize")).getQueryParameter("code");
		// The exchange runs asynchronously, so the poll below waits for the token instead of
		// reading it right after the call.
		sdk.getZME_Base().getAccessTokenFromCode(context, code, "");
		Runs.await(new Callable<Boolean>() {
			public Boolean call() {
				return sdk.getZME_Base().getAccessToken() != null;
			}
		});
	}

	@Test
	public void meInfoGivesTheAskedFieldsOfTheLoggedInUser() throws Exception {
		Result r = new Result();
		sdk.getMeInfo(context, "displayname,gender", r);
		// Only displayname and gender were asked for, so the reply holds those plus id and lacks
		// username.
		JSONObject me = (JSONObject) r.await().data;
		assertEquals(StandInServer.LOGIN_USER, me.getString("id"));
		assertEquals("Nguyễn Văn An", me.getString("displayname"));
		assertEquals("male", me.getString("gender"));
		assertFalse(me.has("username"));
	}

	@Test
	public void meFriendsListsTheFriends() throws Exception {
		Result r = new Result();
		sdk.getMeFriends(context, r);
		JSONArray friends = (JSONArray) r.await().data;
		// The expected order is 1002 then 1003, so the server's list order is part of what is
		// checked.
		assertEquals(2, friends.length());
		assertEquals("1002", friends.getJSONObject(0).getString("id"));
		assertEquals("1003", friends.getJSONObject(1).getString("id"));
	}

	@Test
	public void isFanOfTellsFanPagesApart() throws Exception {
		Result fan = new Result();
		Result notFan = new Result();
		// Both requests are in flight together, each with its own Result, so neither answer can be
		// mistaken for the other.
		sdk.isFanOf(context, "2001", fan);
		sdk.isFanOf(context, "2002", notFan);
		assertTrue(((JSONObject) fan.await().data).getBoolean("is_fan"));
		assertFalse(((JSONObject) notFan.await().data).getBoolean("is_fan"));
	}

	@Test
	public void userInfoGivesEachUserAndRefusesAnUnknownOne() throws Exception {
		Result r = new Result();
		sdk.getUserInfo(context, Arrays.asList(1002, 1003), "displayname", r);
		// The answer is keyed by each user id written as a string, not by the integer passed in.
		JSONObject users = (JSONObject) r.await().data;
		assertEquals("Trần Thị Bình", users.getJSONObject("1002").getString("displayname"));
		assertEquals("Lê Văn Cường", users.getJSONObject("1003").getString("displayname"));

		Result unknown = new Result();
		// One unknown id among known ones fails the whole request: onZmeError gets -100 and
		// onComplete never runs, so data stays null.
		sdk.getUserInfo(context, Arrays.asList(1002, 9999), "displayname", unknown);
		assertEquals(-100, unknown.await().error.getErrorCode());
		assertNull(unknown.data);
	}

	/**
	 * Seeding Random with size makes the content depend only on the size, so 150000 and 4321 bytes
	 * give different, repeatable files.
	 */
	private File photo(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/**
	 * Reads the file back in full and checks that the server's copy under the returned photo_id is
	 * identical, and that the description went along.
	 */
	private void assertArrivedWhole(File file, Result r) throws Exception {
		JSONObject data = (JSONObject) r.await().data;
		assertEquals("my photo", data.getString("description"));
		byte[] expected = new byte[(int) file.length()];
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file));
		in.readFully(expected);
		in.close();
		assertArrayEquals(expected, server.photo(data.getString("photo_id")));
	}

	@Test
	public void uploadPhotoFileArrivesWhole() throws Exception {
		// Same check as the path overload below but through the File overload, with a larger file.
		File file = photo("a.jpg", 150000);
		Result r = new Result();
		sdk.uploadPhoto(context, file, "my photo", r);
		assertArrivedWhole(file, r);
	}

	@Test
	public void uploadPhotoPathArrivesWhole() throws Exception {
		File file = photo("b.png", 4321);
		Result r = new Result();
		sdk.uploadPhoto(context, file.getAbsolutePath(), "my photo", r);
		assertArrivedWhole(file, r);
	}

	@Test
	public void inviteIsRecordedForAKnownReceiver() throws Exception {
		Result r = new Result();
		// The state string passed in is echoed back next to a non-empty invite_id.
		sdk.invite(context, 1002, "join me", "inv1", r);
		JSONObject data = (JSONObject) r.await().data;
		assertTrue(data.getString("invite_id").length() > 0);
		assertEquals("inv1", data.getString("state"));

		Result unknown = new Result();
		// Receiver 4242 is unknown to the server, so the invite ends in error -100.
		sdk.invite(context, 4242, "join me", "inv2", unknown);
		assertEquals(-100, unknown.await().error.getErrorCode());
	}

	@Test
	public void shareAndPostAreRecordedUnderNewIds() throws Exception {
		Result share = new Result();
		Result post = new Result();
		sdk.share(context, "msg", "title", "desc", "http://img", "http://link", "Play", "sh1", share);
		sdk.post(context, "msg", "title", "desc", "http://img", "http://link", "Play", "po1", true, post);
		JSONObject shared = (JSONObject) share.await().data;
		JSONObject posted = (JSONObject) post.await().data;
		assertEquals("sh1", shared.getString("state"));
		assertEquals("po1", posted.getString("state"));
		// Share and post each get their own post_id; equal ids would fail this test.
		assertFalse(shared.getString("post_id").equals(posted.getString("post_id")));
	}

	@Test
	public void anUnknownTokenEndsInTheListenersError() throws Exception {
		// Replaces the token from logIn with one the server never issued, so the next call is
		// refused and ends in onZmeError with -13.
		sdk.getZME_Base().setAccessToken(context, "ATforged");
		Result r = new Result();
		sdk.getMeInfo(context, "", r);
		assertEquals(-13, r.await().error.getErrorCode());
	}
}
