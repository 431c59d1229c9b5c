package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' auth error (the sign-in service is not rebuilt here).
 */
public class GoogleAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}
