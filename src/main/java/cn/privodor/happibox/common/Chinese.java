package cn.privodor.happibox.common;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Adapts recognised speech, which comes back in Simplified Chinese, to the script of the device:
 * on a Traditional Chinese locale (Taiwan, Hong Kong, Macau or the Hant script) it is converted to
 * Traditional characters, otherwise it is returned as it is.
 */
public class Chinese {
	private static Chinese sChinese;
	private Transliterator mToTraditional;

	public static synchronized Chinese getInstance() {
		if (sChinese == null) {
			sChinese = new Chinese();
		}
		return sChinese;
	}

	private Chinese() {
	}

	public String chinese(String s) {
		// Null becomes "", so callers can append the result without a check.
		if (s == null) {
			return "";
		}
		// The locale is read on every call, so a change of language applies at once.
		if (!isTraditionalLocale(Locale.getDefault())) {
			return s;
		}
		synchronized (this) {
			if (mToTraditional == null) {
				// Created only the first time a Traditional locale is seen, and always used under
				// this lock.
				mToTraditional = Transliterator.getInstance("Hans-Hant");
			}
			return mToTraditional.transliterate(s);
		}
	}

	private static boolean isTraditionalLocale(Locale locale) {
		if (!"zh".equals(locale.getLanguage())) {
			return false;
		}
		String country = locale.getCountry();
		return "Hant".equals(locale.getScript()) || "TW".equals(country)
				|| "HK".equals(country) || "MO".equals(country);
	}
}
