/*
 * Share dialog that starts the Facebook app for a result and passes the builder's values to it as
 * plain intent extras.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK 3.x native share dialog: it is there only when the Facebook app's
 * package is installed; presenting it starts that app for a result, which UiLifecycleHelper reads.
 */
public class FacebookDialog {
	public static final String FACEBOOK_APP = "com.facebook.katana";
	static final String ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
	static final int REQUEST_CODE = 0xface;

	public enum ShareDialogFeature {
		SHARE_DIALOG, PHOTOS
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	private final Activity activity;
	private final Bundle arguments;

	FacebookDialog(Activity activity, Bundle arguments) {
		this.activity = activity;
		this.arguments = arguments;
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			// The features are ignored and only the app's presence is checked, whereas the SDK
			// also checks that the installed app supports the requested features.
			context.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean getNativeDialogDidComplete(Bundle result) {
		return result.getBoolean("didComplete", false);
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result.getString("completionGesture");
	}

	public PendingCall present() {
		Intent intent = new Intent(ACTION);
		intent.setPackage(FACEBOOK_APP);
		intent.putExtras(arguments);
		activity.startActivityForResult(intent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle arguments = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			arguments.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			arguments.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			arguments.putString("caption", caption);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			arguments.putString("description", description);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			arguments.putString("picture", picture);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, arguments);
		}
	}

	public static class PhotoShareDialogBuilder {
		private final Activity activity;
		private final ArrayList<Bitmap> photos = new ArrayList<Bitmap>();

		public PhotoShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public PhotoShareDialogBuilder addPhotos(Collection<Bitmap> bitmaps) {
			photos.addAll(bitmaps);
			return this;
		}

		public FacebookDialog build() {
			Bundle arguments = new Bundle();
			arguments.putParcelableArrayList("photos", photos);
			return new FacebookDialog(activity, arguments);
		}
	}
}
