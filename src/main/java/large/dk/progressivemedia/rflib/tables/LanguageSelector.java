/*
 * Maps the device's default locale to a language index from 0 to 4 and switches StringTable to
 * that language's file key. detectLanguage tries exact codes first, then codes that only start
 * with them, and falls back to 0. applyLanguage passes the matching key to StringTable.setKey only
 * when the index changes.
 */
package large.dk.progressivemedia.rflib.tables;

import java.util.Locale;

public final class LanguageSelector {

    /**
     * -1 means no language has been applied yet, so the first valid applyLanguage call always sets
     * a key.
     */
    private static int currentLanguage = -1;

    public static int detectLanguage() {
        Locale locale = Locale.getDefault();
        String regionCode = locale.getCountry();
        String languageCode = locale.getLanguage();
        String languageKey = (languageCode + "_" + regionCode).toLowerCase();

        int languageFileId = -1;

        if (languageCode.equals("en")) {
            languageFileId = 0;
        } else if (languageCode.equals("fr")) {
            languageFileId = 1;
        } else if (languageCode.equals("de")) {
            languageFileId = 2;
        } else if (languageCode.equals("es")) {
            languageFileId = 3;
        } else if (languageCode.equals("it")) {
            languageFileId = 4;
        } else if (languageCode.startsWith("en".substring(0, 2))) {
            languageFileId = 0;
        } else if (languageCode.startsWith("fr".substring(0, 2))) {
            languageFileId = 1;
        } else if (languageCode.startsWith("de".substring(0, 2))) {
            languageFileId = 2;
        } else if (languageCode.startsWith("es".substring(0, 2))) {
            languageFileId = 3;
        } else if (languageCode.startsWith("it".substring(0, 2))) {
            languageFileId = 4;
        }

        if (languageFileId < 0) {
            languageFileId = 0;
        }
        return languageFileId;
    }

    public static void applyLanguage(int languageFileId) {
        // Repeating the current index does nothing, so StringTable keeps its cached block.
        if (languageFileId != currentLanguage) {
            switch (languageFileId) {
                case 0:
                    StringTable.setKey((short) (97 + 36));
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
                default:
                    // An index outside 0 to 4 leaves both the key and currentLanguage unchanged.
                    return;
            }

            currentLanguage = languageFileId;
        }
    }
}
