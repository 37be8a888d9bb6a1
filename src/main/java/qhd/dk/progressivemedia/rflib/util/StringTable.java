/*
 * Decodes one part of the string bundle selected by key and caches it. A fullID's upper 16 bits
 * pick the part and its lower 16 bits the entry, so 0x00020005 is entry 5 of part 2. setKey drops
 * the cache, so the next lookup reloads.
 */
package qhd.dk.progressivemedia.rflib.util;

import qhd.dk.progressivemedia.rflib.storage.BundleFile;

public final class StringTable
{
	private static String[] strings;
	private static short key;
	private static int cachedIndex = -1;

	public static String getString(int fullID)
	{
		int partID = fullID >> 16;
		if(cachedIndex != partID)
		{
			if(partID == cachedIndex)
			{
				return strings[fullID & 0xFFFF];
			}
			// BundleFile.enabled is switched off only while opening and restored afterwards.
			boolean userState = BundleFile.enabled;
			BundleFile.enabled = false;
			if(!BundleFile.openFile(key))
			{
				strings = null;
			}
			BundleFile.enabled = userState;
			// Layout: encoding byte, part count byte, a 2-byte offset per part, then at the part's
			// offset an entry count, a length and an ignored short per entry, then the characters.
			int encoding = BundleFile.readUnsignedByte();
			int parts = BundleFile.readUnsignedByte();
			// A partID not below parts leaves strings and cachedIndex unchanged.
			if(partID < parts)
			{
				BundleFile.skip(partID * 2);
				int offset = BundleFile.readUnsignedShort();
				// With 3 parts and partID 1, this skips 2 + offset bytes past the offset just
				// read.
				BundleFile.skip((parts - partID - 1) * 2 + offset);
				int numEntries = BundleFile.readUnsignedShort();
				int[] lengths = new int[numEntries];
				strings = new String[numEntries];
				cachedIndex = partID;
				for(int i = 0; i < numEntries; i++)
				{
					lengths[i] = BundleFile.readUnsignedShort();
					BundleFile.readUnsignedShort();
				}
				for(int i = 0; i < numEntries; i++)
				{
					char[] chars = new char[lengths[i]];
					// Encoding 1 stores one byte per char; any other value stores 16-bit units.
					if(encoding == 1)
					{
						for(int j = 0; j < lengths[i]; j++)
						{
							chars[j] = (char)BundleFile.readUnsignedByte();
						}
					}
					else
					{
						for(int j = 0; j < lengths[i]; j++)
						{
							chars[j] = (char)BundleFile.readUnsignedShort();
						}
					}
					String result = String.valueOf(chars);
					strings[i] = result;
				}
			}
		}
		return strings[fullID & 0xFFFF];
	}

	public static void setKey(short key)
	{
		strings = null;
		cachedIndex = -1;
		StringTable.key = key;
	}
}
