package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' token call (the sign-in service is not rebuilt here): a
 * "com.google" account on the device gets a new token for the scope; any other name is refused.
 */
public final class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws java.io.IOException, UserRecoverableAuthException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return "ya29." + UUID.randomUUID().toString().replace("-", "");
			}
		}
		throw new GoogleAuthException("BadUsername");
	}
}
