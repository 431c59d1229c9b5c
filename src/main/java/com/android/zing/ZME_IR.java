package com.android.zing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.CryptoProvider;

/**
 * Provide IR referrer information for cp from market
 */
public class ZME_IR {
	
	/**
	 * Holds the stored form, cipher version plus '|' plus ciphertext. It is empty until passIR
	 * succeeds in this process.
	 */
	private static String irValue = "";
	
	/**
	 * Extract referrer from market and store it encrypted in shared preferences.
	 * 
	 * @param ctx Context used to store the IR.
	 * @param intent From market which contains 'referrer' attribute.
	 */
	public static void passIR(Context ctx, Intent intent){
		// Every failure is swallowed. Nothing is stored and no error reaches the caller.
		try {
			String ir = intent.getStringExtra("referrer");
			
			if (ir != null && !ir.isEmpty()) {
				// The stored value is the cipher version, a '|', then the encrypted referrer under
				// key "IR".
				irValue = CryptoProvider.version + "|" +
						  CryptoProvider.cipherFor(CryptoProvider.version).encrypt("IR", 
								  									          ir);
				
				SharedPreferences settings = ctx.getSharedPreferences("zme-sdk-1.0", 
																	   Context.MODE_PRIVATE);
						            
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("zme-ir", irValue);
		        editor.commit();
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Returns the stored IR, or an empty string if there is none.
	 * 
	 * @param ctx Context used to read the IR from shared preferences.
	 */
	public static String getir(Context ctx) {	
		// Returns the encrypted stored form, not the plain referrer. Returns "" when nothing is
		// stored or ctx is null. A value read from preferences is not copied into irValue.
		String ir = "";
		if (irValue != null && irValue != "") // get from local cache 
			ir = irValue;
		else {								 //get from shared preferences
			if (ctx == null)
				return ir;
			else {
				try{
					SharedPreferences prefs = ctx.getSharedPreferences("zme-sdk-1.0", 
																Context.MODE_PRIVATE);
					ir = prefs.getString("zme-ir", null);
					
					if (ir == null)
						return "";
				} catch(Exception ex) 
				{
					return ir;
				}
			}
		}
		
		return ir;
	}
	
}
