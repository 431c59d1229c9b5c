/*
 * The two targets a ZME_Config can be built for: development or production.
 */
package com.android.zing;

public enum ZME_Environment {
	DEVELOPMENT,
	PRODUCTION
}
