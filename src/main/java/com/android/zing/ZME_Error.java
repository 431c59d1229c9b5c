/*
 * Carries a server or client failure code and a type string next to the message; request and
 * upload throw it.
 */
package com.android.zing;

/**
 * Extends Throwable rather than Exception, so catch (Exception) blocks do not catch it. Callers
 * must catch or declare it explicitly.
 */
public class ZME_Error extends Throwable {

	private static final long serialVersionUID = 1L;

	private int errorCode            = 0;
	private String errorType         = null;

	public static final int ZOAUTH_ERR_AUTHORIZED_CODE_INVALID = -1;
	public static final int ZOAUTH_ERR_AUTHORIZED_CODE_EXPIRED = -2;
	public static final int ZOAUTH_ERR_AUTHORIZED_CODE_MISSING = -3;
	public static final int ZOAUTH_ERR_UNKNOWN_APPLICATION     = -4;
	public static final int ZOAUTH_ERR_WRONG_VALIDATE_APLLICATION
	                                                           = -5;
	public static final int ZOAUTH_ERR_USER_HAD_LOGGED_OUT     = -6;
	public static final int ZOAUTH_ERR_ACCESSTOKEN_EXPIRED     = -13;

	public ZME_Error(String msg) {
		super(msg);
	}
	
	/**
	 * The type is set to "-1" when none is given, while the one-argument constructor leaves code 0
	 * and type null.
	 */
	public ZME_Error(String msg, int errCode) {
		super(msg);

		this.errorCode = errCode;
		this.errorType = "-1";
	}

	public ZME_Error(String msg, String errType, int errCode) {
		super(msg);

		this.errorType = errType;
		this.errorCode = errCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public String getErrorType() {
		return this.errorType;
	}
	
}
