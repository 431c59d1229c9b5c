/*
 * HTTP request methods as named constants: GET and POST.
 */
package com.android.zing;

public enum ZME_RequestMethodEnum {
	GET,
	POST
}
