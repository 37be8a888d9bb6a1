/*
 * Maps the device's default locale to one of five language codes and switches StringTable to that
 * language's key. detect falls back to English when nothing matches. setLanguage acts only on a
 * known code that differs from the current one.
 */
package zallavel.dk.progressivemedia.rflib.util;

import java.util.Locale;

public final class LanguageDetector {
    private static final int LANG_EN = 0;
    private static final int LANG_FR = 1;
    private static final int LANG_DE = 2;
    private static final int LANG_ES = 3;
    private static final int LANG_IT = 4;
    private static final int UNSET = -1;
    /**
     * Language last applied by setLanguage; UNSET until the first valid call.
     */
    private static int current = UNSET;

    public static int detect() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();
        int result = UNSET;


        String identifier = (language + "_" + country).toLowerCase();

        String langPrefix = "en".substring(0, 2);
        String frPrefix = "fr".substring(0, 2);
        String dePrefix = "de".substring(0, 2);
        String esPrefix = "es".substring(0, 2);
        String itPrefix = "it".substring(0, 2);

        // Exact two-letter matches are checked first; e.g. a "de" locale gives LANG_DE.
        if (language.equals("en")) {
            result = LANG_EN;
        } else if (language.equals("fr")) {
            result = LANG_FR;
        } else if (language.equals("de")) {
            result = LANG_DE;
        } else if (language.equals("es")) {
            result = LANG_ES;
        } else if (language.equals("it")) {
            result = LANG_IT;
        } else if (language.startsWith(langPrefix)) {
            result = LANG_EN;
        } else if (language.startsWith(frPrefix)) {
            result = LANG_FR;
        } else if (language.startsWith(dePrefix)) {
            result = LANG_DE;
        } else if (language.startsWith(esPrefix)) {
            result = LANG_ES;
        } else if (language.startsWith(itPrefix)) {
            result = LANG_IT;
        }

        // Any other language ends up as English, so detect always returns 0–4.
        if (result < 0) {
            result = LANG_EN;
        }
        return result;
    }

    public static void setLanguage(int languageCode) {
        // Skipping a repeat keeps StringTable's cached block loaded.
        if (languageCode == current) {
            return;
        }
        switch(languageCode) {
            case LANG_EN:
                StringTable.setKey((short) 133);
                break;
            case LANG_FR:
                StringTable.setKey((short) -24943);
                break;
            case LANG_DE:
                StringTable.setKey((short) -9097);
                break;
            case LANG_ES:
                StringTable.setKey((short) 3400);
                break;
            case LANG_IT:
                StringTable.setKey((short) 20266);
                break;
            // Unknown codes leave both the key and current untouched.
            default:
                return;
        }
        current = languageCode;
    }
}
