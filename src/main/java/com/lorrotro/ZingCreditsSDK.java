/*
 * Wraps the Zing Credits client around a shared ZME_Base. getInstance keeps one wrapper, and
 * getZC_ZCredits builds a single ZC_ZCredits on the development environment the first time it is
 * needed. The deposit, bill and history methods forward to that client, logging any exception
 * instead of throwing, and each needs the caller's appIdOfZingCredits.
 */
package com.lorrotro;

import android.app.Activity;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_ZC_BillingListener;
import com.android.zing.ZME_ZC_DepositListener;
import com.android.zing.ZME_ZC_HistoryListener;
import com.android.zingcredits.ZC_Environment;
import com.android.zingcredits.ZC_ZCredits;

public class ZingCreditsSDK {
	private static String TAG = "ZingCreditsSDK";
	private static ZingCreditsSDK mInstance = null;
	private ZME_Base mZme = null;	
	private ZC_ZCredits mAsyncZingCredits = null;
	/**
	 * Unlike DirectBillingSDK, which uses PRODUCTION, this client is built against DEVELOPMENT.
	 */
	private final ZC_Environment mEnv = ZC_Environment.DEVELOPMENT;
	
	public ZingCreditsSDK (ZME_Base zmeBase)
	{
		mZme = zmeBase;
	}
	
	/**
	 * Only the first zmeBase counts; later calls return the existing wrapper and ignore their
	 * argument.
	 */
	public static ZingCreditsSDK getInstance(ZME_Base zmeBase) {
		if(mInstance == null) {
			mInstance = new ZingCreditsSDK(zmeBase);
        }
		return mInstance;
	}
	
	public ZC_ZCredits getZC_ZCredits() {
		if(mAsyncZingCredits == null) {
			// Built on first use, so mZme is read here rather than when the wrapper is
			// constructed.
			mAsyncZingCredits = new ZC_ZCredits(mZme, mEnv);
        }
		return mAsyncZingCredits;
	}
	
	public void requestDeposit(Activity context, String appIdOfZingCredits, ZME_ZC_DepositListener listener)
	{
		try {
			getZC_ZCredits().requestDeposit(context, appIdOfZingCredits, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in requestDeposit", ex);
	    }
	}
		
	public void requestBill(
			Activity context, String appIdOfZingCredits, final String data,
			final String signature, ZME_ZC_BillingListener listener)
	{
		try {
			getZC_ZCredits().requestBill(context, appIdOfZingCredits, data, signature, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in requestBill", ex);
	    }		
	}	
	
	public void showTranxHistory(Activity context, String appIdOfZingCredits, ZME_ZC_HistoryListener listener)
	{
		try {
			getZC_ZCredits().showHistory(context, appIdOfZingCredits, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in requestBill", ex);
	    }			
	}
	
	public String genDataForTestOnly()
	{
		// An empty string, not null, comes back when the client throws.
		String ret = "";
		try {
			ret = getZC_ZCredits().genDataForTestOnly();
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in genDataForTestOnly", ex);
	    }	
		
		return ret;
	}
	
	public String getAppIdOfZingCreditsForTestOnly()
	{
		return "testgame";
	}	
	
}
