/*
 * Loads one group of localized strings at a time from the archive file chosen by key and caches
 * it. A new group is read only when the requested group differs from the cached one, and setKey
 * drops the cache.
 */
package normal.dk.progressivemedia.rflib.util;

import normal.dk.progressivemedia.rflib.storage.AssetArchive;

public final class StringTable {
	private static String[] cache;
	private static int cacheKey = -1;
	private static short key;

	// The high 16 bits of the id select the string group, the low 16 bits the string within it.
	public static String getString(int id) {
		int index = id >> 16;

		if (cacheKey != index && index != cacheKey) {
			boolean loadedFlag = AssetArchive.loaded;
			// Clears the archive's loaded flag while the file opens and restores it afterwards.
			AssetArchive.loaded = false;

			if (!AssetArchive.openFile(key)) {
				cache = null;
			}

			AssetArchive.loaded = loadedFlag;
			int encoding = AssetArchive.readUnsignedByte();
			int groupCount = AssetArchive.readUnsignedByte();

			if (index < groupCount) {
				AssetArchive.skip(index * 2);
				// Offsets are relative to the end of the offset table: with 3 groups and index 1,
				// it skips 2 bytes, reads the entry, and then skips offset + 2.
				int remaining = (groupCount - index - 1) * 2;
				int skipBy = AssetArchive.readUnsignedShort4() + remaining;
				AssetArchive.skip(skipBy);

				int stringCount = AssetArchive.readUnsignedShort4();
				int[] lengths = new int[stringCount];
				cache = new String[stringCount];
				cacheKey = index;

				for (int i = 0; i < stringCount; i++) {
					lengths[i] = AssetArchive.readUnsignedShort4();
					// Each string header is a length followed by a short that is read and
					// discarded.
					AssetArchive.readUnsignedShort4();
				}

				for (int i = 0; i < stringCount; i++) {
					char[] chars = new char[lengths[i]];

					// Encoding 1 stores one byte per character; any other value stores two bytes.
					if (encoding == 1) {
						for (int j = 0; j < lengths[i]; j++) {
							chars[j] = (char) AssetArchive.readUnsignedByte();
						}
					} else {
						for (int j = 0; j < lengths[i]; j++) {
							chars[j] = (char) AssetArchive.readUnsignedShort4();
						}
					}

					String value = String.valueOf(chars);
					cache[i] = value;
				}
			}
		}

		int subIndex = 0xFFFF & id;
		return cache[subIndex];
	}

	public static void setKey(short newKey) {
		cache = null;
		cacheKey = -1;
		key = newKey;
	}
}
