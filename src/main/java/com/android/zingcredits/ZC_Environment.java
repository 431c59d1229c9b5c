package com.android.zingcredits;

/**
 * DEVELOPMENT selects the sandbox URLs, and PRODUCTION selects the HTTPS ones.
 */
public enum ZC_Environment {
	DEVELOPMENT,
	PRODUCTION
}
