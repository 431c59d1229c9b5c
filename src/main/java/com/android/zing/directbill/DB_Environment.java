/*
 * Selects which base URLs DB_DirectBilling uses: the sandbox or the production hosts.
 */
package com.android.zing.directbill;

public enum DB_Environment {
	DEVELOPMENT,
	PRODUCTION
}
