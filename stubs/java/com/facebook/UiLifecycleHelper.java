package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK 3.x activity helper: keeps the status callback on the active
 * session while the activity is resumed, and matches the Facebook app's result to the tracked
 * dialog call.
 */
public class UiLifecycleHelper {
	private static final String PENDING_CALL_KEY = "com.facebook.UiLifecycleHelper.pendingCall";

	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(PENDING_CALL_KEY)) {
			pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getInt(PENDING_CALL_KEY));
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(callback);
		}
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
	}

	public void onDestroy() {
		pendingCall = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		if (pendingCall != null) {
			outState.putInt(PENDING_CALL_KEY, pendingCall.getRequestCode());
		}
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	/**
	 * The Facebook app answers with extras: "completionGesture" ("post" or "cancel"),
	 * "didComplete", or "error" with its message.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		FacebookDialog.PendingCall call = pendingCall;
		if (call == null || call.getRequestCode() != requestCode) {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.onActivityResult(activity, requestCode, resultCode, data);
			}
			return;
		}
		pendingCall = null;
		Bundle results = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
		if (results.containsKey("error")) {
			dialogCallback.onError(call, new FacebookException(results.getString("error")), results);
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED && !results.containsKey("completionGesture")) {
			results.putString("completionGesture", "cancel");
		}
		dialogCallback.onComplete(call, results);
	}
}
