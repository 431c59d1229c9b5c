/*
 * Outcomes of a credits deposit page: completed, or a page error.
 */
package com.android.zing;

import com.android.zing.dialog.ZME_DialogError;

public interface ZME_ZC_DepositListener {
	public void onDepositComplete();

	public void onError(ZME_DialogError error);
}
