/*
 * Plain dialog with a text and Post or Send and Cancel buttons, whereas the SDK's web dialog loads
 * Facebook's dialog page in a web view.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Facebook SDK 3.x web dialogs (the web pages are not rebuilt here): a plain
 * dialog whose outcome the user picks. Post (feed) or Send (requests) answers with a new post_id or
 * request id, or with an error when the session is no longer open; Cancel answers with
 * FacebookOperationCanceledException.
 */
public class WebDialog extends Dialog {
	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final String action;
	private final Session session;
	private final OnCompleteListener listener;

	WebDialog(Context context, String action, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.session = session;
		this.listener = listener;
		setTitle(action);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(parameters.getString("feed".equals(action) ? "name" : "message"));
		layout.addView(text);
		Button confirm = new Button(context);
		confirm.setId(android.R.id.button1);
		confirm.setText("feed".equals(action) ? "Post" : "Send");
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm();
			}
		});
		layout.addView(confirm);
		Button cancel = new Button(context);
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
		layout.addView(cancel);
		setContentView(layout);
	}

	private void confirm() {
		if (session == null || !session.isOpened()) {
			finish(null, new FacebookException("The session is not open"));
			return;
		}
		Bundle values = new Bundle();
		// The id is the next value of a local counter seeded with the current time, not an id
		// issued by Facebook.
		values.putString("feed".equals(action) ? "post_id" : "request", String.valueOf(ids.incrementAndGet()));
		finish(values, null);
	}

	private void finish(Bundle values, FacebookException error) {
		dismiss();
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}

	private abstract static class Builder<T extends Builder<T>> {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		Builder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		WebDialog build(String action) {
			return new WebDialog(context, action, session, parameters, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters);
		}

		public WebDialog build() {
			return build("feed");
		}
	}

	public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters);
		}

		public WebDialog build() {
			return build("apprequests");
		}
	}
}
