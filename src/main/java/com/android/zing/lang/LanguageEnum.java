/*
 * Languages the SDK can show; ZME_Config starts with VI.
 */
package com.android.zing.lang;

public enum LanguageEnum {
	VI,
	EN,
	CN
}
