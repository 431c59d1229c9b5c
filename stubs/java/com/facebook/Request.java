package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x graph request (the graph service is not rebuilt here). An open
 * session's requests are answered off the calling thread by a small stand-in graph: "me" is the
 * session's user, "/fql" the friends who use the app; anything else, or a session that is not
 * open, gets a response without a graph object.
 */
public class Request {
	static final String USER_ID = "100000000000001";

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		newMeRequest(session, callback).executeAsync();
	}

	public void executeAsync() {
		executeBatchAsync(this);
	}

	public static void executeBatchAsync(final Request... requests) {
		new Thread("FacebookRequest") {
			public void run() {
				for (Request request : requests) {
					Response response = new Response(request.answer());
					if (request.callback != null) {
						request.callback.onCompleted(response);
					}
				}
			}
		}.start();
	}

	private GraphObject answer() {
		if (session == null || !session.isOpened()) {
			return null;
		}
		try {
			if ("me".equals(graphPath) || "/me".equals(graphPath)) {
				return new User(user(USER_ID, "Stand-in User"));
			}
			if ("/fql".equals(graphPath)) {
				JSONArray friends = new JSONArray();
				friends.put(user("100000000000002", "Friend One"));
				friends.put(user("100000000000003", "Friend Two"));
				return new User(new JSONObject().put("data", friends.toString()));
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	private static JSONObject user(String id, String name) throws Exception {
		return new JSONObject().put("id", id).put("uid", id).put("name", name)
				.put("link", "https://www.facebook.com/" + id).put("pic_square", "https://graph.facebook.com/" + id + "/picture");
	}

	private static final class User implements GraphUser {
		private final JSONObject json;

		User(JSONObject json) {
			this.json = json;
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}

		public String getId() {
			return json.optString("id");
		}

		public String getName() {
			return json.optString("name");
		}

		public String getLink() {
			return json.optString("link");
		}
	}
}
