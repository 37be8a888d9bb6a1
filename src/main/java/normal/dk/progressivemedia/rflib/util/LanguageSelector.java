/*
 * Maps the device locale to a language index and switches the string table to that language's
 * archive key. getLanguageIndex tries exact codes first, then a two-letter prefix match, and falls
 * back to 0 (English).
 */
package normal.dk.progressivemedia.rflib.util;

import java.util.Locale;

public final class LanguageSelector {
	private static int currentLanguage = -1;

	public static int getLanguageIndex() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		String language = locale.getLanguage();
		String combined = (language + "_" + country).toLowerCase();
		int result = -1;
		String[] options = { "en", "fr", "de", "es", "it" };

		if (language.equals(options[0])) {
			result = 0;
		} else if (language.equals(options[1])) {
			result = 1;
		} else if (language.equals(options[2])) {
			result = 2;
		} else if (language.equals(options[3])) {
			result = 3;
		} else if (language.equals(options[4])) {
			result = 4;
		} else if (language.startsWith(options[0].substring(0, 2))) {
			result = 0;
		} else if (language.startsWith(options[1].substring(0, 2))) {
			result = 1;
		} else if (language.startsWith(options[2].substring(0, 2))) {
			result = 2;
		} else if (language.startsWith(options[3].substring(0, 2))) {
			result = 3;
		} else if (language.startsWith(options[4].substring(0, 2))) {
			result = 4;
		}

		if (result < 0) {
			result = 0;
		}
		return result;
	}

	public static void setLanguage(int id) {
		// Repeating the current id returns early, so the string cache is not flushed.
		if (id == currentLanguage) {
			return;
		}

		switch (id) {
			// Unknown ids return without touching the key or currentLanguage.
			default:
				return;
			case 0:
				StringTable.setKey((short) 133);
				break;
			case 1:
				StringTable.setKey((short) -24943);
				break;
			case 2:
				StringTable.setKey((short) -9097);
				break;
			case 3:
				StringTable.setKey((short) 3400);
				break;
			case 4:
				StringTable.setKey((short) 20266);
				break;
		}

		currentLanguage = id;
	}
}
