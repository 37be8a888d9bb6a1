/*
 * Maps the default locale's language to an index 0–4 (en, fr, de, es, it), with 0 as the default.
 * setLanguage points StringTable at the bundle key for an index.
 */
package qhd.dk.progressivemedia.rflib.util;

import java.util.Locale;

public final class Language
{
	public static int detectLanguage()
	{
		// Load the current locale.
		Locale deviceLocale = Locale.getDefault();

		// get the user designated location.
		String country = deviceLocale.getCountry();

		// Get the user designated language.
		String language = deviceLocale.getLanguage();

		String devLocale = language + "_" + country;
		devLocale = devLocale.toLowerCase();

		int retVal = -1;

		if (language.equals("en")) //$NON-NLS-1$
		{
			retVal = 0;
		}
		else if (language.equals("fr")) //$NON-NLS-1$
		{
			retVal = 1;
		}
		else if (language.equals("de")) //$NON-NLS-1$
		{
			retVal = 2;
		}
		else if (language.equals("es")) //$NON-NLS-1$
		{
			retVal = 3;
		}
		else if (language.equals("it")) //$NON-NLS-1$
		{
			retVal = 4;
		}

		// Second pass catches language codes longer than two letters that begin with one of the
		// five codes.
		if (retVal < 0)
		{
			if (language.startsWith("en".substring(0, 2))) //$NON-NLS-1$
			{
				retVal = 0;
			}
			else if (language.startsWith(("fr".substring(0, 2)))) //$NON-NLS-1$
			{
				retVal = 1;
			}
			else if (language.startsWith("de".substring(0, 2))) //$NON-NLS-1$
			{
				retVal = 2;
			}
			else if (language.startsWith("es".substring(0, 2))) //$NON-NLS-1$
			{
				retVal = 3;
			}
			else if (language.startsWith("it".substring(0, 2))) //$NON-NLS-1$
			{
				retVal = 4;
			}
		}

		// Any other language falls back to index 0.
		if (retVal < 0)
		{
			// default
			retVal = 0;
		}
		return retVal;
	}

	/**
	 * Starts at -1 so the first valid setLanguage call always sets the key.
	 */
	private static int currentLanguage = -1;

	public static void setLanguage(int language)
	{
		// Repeating the current index does nothing, so StringTable keeps its cached strings; an
		// index outside 0–4 returns without changing the key or currentLanguage.
		if(language != currentLanguage)
		{
			switch(language)
			{
				case 0:
					// Each index selects its own bundle key, and setKey clears the cached strings.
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
				default:
					return;
			}
			currentLanguage = language;
		}
	}
}
