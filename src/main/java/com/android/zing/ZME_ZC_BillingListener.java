/*
 * Outcomes of a credits bill page: completed, cancelled, too little money, a coded server error,
 * or a page error.
 */
package com.android.zing;

import com.android.zing.dialog.ZME_DialogError;

public interface ZME_ZC_BillingListener {
	public void onZingCreditsComplete(String status, String tranxId);

	public void onZingCreditsCancel(String tranxId);

	public void onZingCreditsNoEnoughMoney(String message);

	public void onZingCreditsError(String code, String message);

	public void onError(ZME_DialogError error);
}
