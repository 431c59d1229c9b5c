/*
 * Callbacks for a direct-billing dialog: completion with channel and app data, cancellation, a
 * billing error, or a dialog error.
 */
package com.android.zing.directbill;

import com.android.zing.dialog.ZME_DialogError;

public interface DB_BillingListener {

	public void onBillingComplete(String appId,String transId, DB_DirectBillChannel channelId,
			String appData, String message);

	public void onBillingCancel();

	public void onBillingError(String appId,String transId, String message,String messageData);
	
	public void onError(ZME_DialogError e);

}
