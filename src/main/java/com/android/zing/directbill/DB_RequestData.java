/*
 * Carries app id, transaction id and app data; each field starts as an empty string.
 */
package com.android.zing.directbill;

public class DB_RequestData {
	public String appId = "";
	public String transID = "";
	public String appData = "";
}
