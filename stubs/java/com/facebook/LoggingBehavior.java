package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x logging switches.
 */
public enum LoggingBehavior {
	REQUESTS, INCLUDE_ACCESS_TOKENS
}
