/*
 * Holds a billing environment choice, which defaults to DEVELOPMENT.
 */
package com.android.zing.directbill;

public class DB_Config {
	public DB_Environment mEnv = DB_Environment.DEVELOPMENT;
}
