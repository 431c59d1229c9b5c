/*
 * Returns a user-facing string for a language from one of three string sets, all built when the
 * shared instance is first requested through getInstance. Each lang_ method switches on the
 * language and falls back to the Vietnamese set for any other value.
 */
package com.android.zing.lang;

import unnamed.CnStrings;
import unnamed.EnStrings;
import unnamed.ViStrings;

public class MultiLanguage {

	private static MultiLanguage instance = null;

	EnStrings enStrings;
	ViStrings viStrings;
	CnStrings cnStrings;

	/**
	 * Creates the shared instance on the first call; later calls return the same object.
	 */
	public static MultiLanguage getInstance() {
		if (instance == null) {
			instance = new MultiLanguage();
		}

		return instance;
	}

	public MultiLanguage() {
		enStrings = new EnStrings();
		viStrings = new ViStrings();
		cnStrings = new CnStrings();
	}

	public String lang_loading(LanguageEnum languageEnum) {
		switch (languageEnum) {
		case EN:
			return enStrings.loading;
		case VI:
			return viStrings.loading;
		case CN:
			return cnStrings.loading;
		default:
			return viStrings.loading;
		}
	}
	
	public String lang_connectingLorroTro(LanguageEnum languageEnum) {
		switch (languageEnum) {
		case EN:
			return enStrings.connectingLorroTro;
		case VI:
			return viStrings.connectingLorroTro;
		case CN:
			return cnStrings.connectingLorroTro;
		default:
			return viStrings.connectingLorroTro;
		}
	}

	public String lang_requireInternet(LanguageEnum languageEnum) {
		switch (languageEnum) {
		case EN:
			return enStrings.requireInternet;
		case VI:
			return viStrings.requireInternet;
		case CN:
			return cnStrings.requireInternet;
		default:
			return viStrings.requireInternet;
		}
	}
}
