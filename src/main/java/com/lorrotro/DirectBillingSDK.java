/*
 * Wraps the direct-billing client around a ZME_Base session so a bill needs one call. getInstance
 * keeps one shared wrapper, and getDB_DirectBilling builds a single DB_DirectBilling on the
 * production environment the first time it is needed. requestBill reads the session's mzt value
 * and passes it, with the caller's arguments, to that client; any exception is logged, not thrown.
 */
package com.lorrotro;

import android.app.Activity;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.directbill.DB_BillingListener;
import com.android.zing.directbill.DB_DirectBillChannel;
import com.android.zing.directbill.DB_DirectBilling;
import com.android.zing.directbill.DB_Environment;
import com.android.zing.directbill.DB_RequestData;

public class DirectBillingSDK {
	private static String TAG = "DirectBillingSDK";
	private static DirectBillingSDK mInstance = null;
	private ZME_Base mZme = null;	
	private DB_DirectBilling mAsyncDirectBilling = null;
	private final DB_Environment mEnv = DB_Environment.PRODUCTION;
	
	public DirectBillingSDK (ZME_Base zmeBase)
	{
		mZme = zmeBase;
	}
	
	/**
	 * Only the first call's zmeBase is kept; later calls return the existing wrapper and ignore
	 * their argument.
	 */
	public static DirectBillingSDK getInstance(ZME_Base zmeBase) {
		if(mInstance == null) {
			mInstance = new DirectBillingSDK(zmeBase);
        }
		return mInstance;
	}
	
	public DB_DirectBilling getDB_DirectBilling() {
		if(mAsyncDirectBilling == null) {
			mAsyncDirectBilling = new DB_DirectBilling(mZme, mEnv);
        }
		return mAsyncDirectBilling;
	}	
	
	public void requestBill(
			DB_DirectBillChannel directBillChannel, Activity relatedActivity, String itemname, String amount,
			String data, DB_BillingListener listener)
	{
		try {
			// With no ZME_Base, an empty mzt is sent instead of failing here.
			String mzt = "";
			if(mZme != null){
				mzt = mZme.getMzt();
			}			
			getDB_DirectBilling().requestBill(mzt, directBillChannel, relatedActivity, itemname, amount, data, listener);
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in requestBill", ex);
	    }		
	}
	
	/**
	 * Returns null when building the client or the data throws.
	 */
	public DB_RequestData genDataForTestOnly()
	{
		DB_RequestData requestData = null;
		try {
			requestData = getDB_DirectBilling().genDataForTestOnly();
	    } catch (Exception ex) {
	    	Log.e(TAG, "Exception in genDataForTestOnly", ex);
	    }
		return requestData;
	}	
}
