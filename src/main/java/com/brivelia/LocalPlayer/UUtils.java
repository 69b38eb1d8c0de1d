package com.brivelia.LocalPlayer;

import android.icu.text.Transliterator;

import java.util.Locale;

public class UUtils {

	/**
	 * Gives the Chinese text in the script of the device's language: Traditional where the locale
	 * is Traditional Chinese, else the text unchanged.
	 */
	public static String adapterLanguage(String text) {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		boolean traditional = "zh".equals(locale.getLanguage()) && ("Hant".equals(locale.getScript())
				|| "TW".equals(country) || "HK".equals(country) || "MO".equals(country));
		return traditional ? Transliterator.getInstance("Hans-Hant").transliterate(text) : text;
	}
}
