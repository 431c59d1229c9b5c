/*
 * Carries a WebView load failure's description as message, plus its error code and failing URL.
 */
package com.android.zing.dialog;

public class ZME_DialogError extends Throwable{

	private static final long serialVersionUID = 1L;
	
	private int errorCode;
	
	private String failingUrl;
	
	public ZME_DialogError(String msg, int errcode, String failurl){
		super(msg);
		errorCode = errcode;
		failingUrl = failurl;
	}

}
