/*
 * Outcomes of a credits history page: viewed, or a page error.
 */
package com.android.zing;

import com.android.zing.dialog.ZME_DialogError;

public interface ZME_ZC_HistoryListener {
	public void onViewComplete();

	public void onError(ZME_DialogError error);
}
