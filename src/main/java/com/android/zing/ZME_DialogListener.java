package com.android.zing;

import android.os.Bundle;

import com.android.zing.dialog.ZME_DialogError;

/**
 * Outcome of a login: completed with its values, a page error, a server error, or cancelled.
 */
public interface ZME_DialogListener {
	public void onComplete(Bundle values);

	public void onError(ZME_DialogError error);

	public void onZmeError(ZME_Error error);

	public void onCancel();
}
