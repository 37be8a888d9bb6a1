/*
 * Picks one of five language indices (0 en, 1 fr, 2 de, 3 es, 4 it) from the default locale, and
 * in setLocale points StringTable at the matching asset key. The chosen index is remembered, so
 * passing the current locale again does nothing. Because StringTable.setKey drops the cached
 * table, the next lookup reloads it.
 */
package xlarge.dk.progressivemedia.rflib.core;

import java.util.Locale;

public final class LocaleSelector
{
    /**
     * Returns the index of the supported language matching the default locale.
     */
    public static int getLocaleIndex()
    {
        String localedetails0, localedetails1;
        Locale loc = Locale.getDefault();
        localedetails0 = loc.getCountry();
        localedetails1 = loc.getLanguage();

        String localename = localedetails1 + "_" + localedetails0;
        localename = localename.toLowerCase();

        // Only the language code decides and the country is ignored, so fr_CA gives 1 and an
        // unlisted language such as ja falls through to 0.
        if (localedetails1.equals("en")) return 0;
        if (localedetails1.equals("fr")) return 1;
        if (localedetails1.equals("de")) return 2;
        if (localedetails1.equals("es")) return 3;
        if (localedetails1.equals("it")) return 4;
        if (localedetails1.startsWith("en".substring(0, 2))) return 0;
        if (localedetails1.startsWith("fr".substring(0, 2))) return 1;
        if (localedetails1.startsWith("de".substring(0, 2))) return 2;
        if (localedetails1.startsWith("es".substring(0, 2))) return 3;
        if (localedetails1.startsWith("it".substring(0, 2))) return 4;

        // Default to english
        return 0;
    }

    private static int currentLocale = -1;
    public static void setLocale(int localeIndex)
    {
        if (localeIndex != currentLocale)
        {
            switch (localeIndex)
            {
                case 0:
                    StringTable.setKey((short)133);
                    break;
                case 1:
                    StringTable.setKey((short)-24943);
                    break;
                case 2:
                    StringTable.setKey((short)-9097);
                    break;
                case 3:
                    StringTable.setKey((short)3400);
                    break;
                case 4:
                    StringTable.setKey((short)20266);
                    break;
                // An index outside 0–4 leaves both the key and currentLocale unchanged.
                default:
                    return;
            }
            currentLocale = localeIndex;
        }
    }
}
