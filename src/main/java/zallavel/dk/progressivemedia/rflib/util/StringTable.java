/*
 * Loads localized strings one block at a time from the archive file named by the current key, and
 * caches the last loaded block. An id carries the block number in its upper 16 bits and the index
 * in its lower 16. A request for another block rereads the file, and setKey drops the cache.
 */
package zallavel.dk.progressivemedia.rflib.util;

import zallavel.dk.progressivemedia.rflib.storage.BfcFile;

public final class StringTable {
    private static String[] strings;
    private static short key;
    /**
     * -1 means that no block is cached.
     */
    private static int blockIndex = -1;

    public static String getString(int id) {
        int i = id >> 16;
        if (blockIndex != i && (i != blockIndex)) {
            // The flag is cleared for the open and then restored, so the caller's archive state
            // stays as it was.
            boolean wasInitialized = BfcFile.initialized;
            BfcFile.initialized = false;
            if (!BfcFile.openFile(key)) {
                strings = null;
            }
            BfcFile.initialized = wasInitialized;
            // The header holds a mode byte, which chooses one byte or one readUnsignedShort3 per
            // character, followed by the block count.
            int decryptMode = BfcFile.readUnsignedByte();
            int totalBlocks = BfcFile.readUnsignedByte();
            if (i < totalBlocks) {
                // Skips two per earlier block and reads block i's value, then skips two per later
                // block plus that value to reach the block.
                BfcFile.skip(i * 2);
                BfcFile.skip((totalBlocks - i - 1) * 2 + BfcFile.readUnsignedShort3());
                int count = BfcFile.readUnsignedShort3();
                int[] lengths = new int[count];
                strings = new String[count];
                blockIndex = i;
                for (int n = 0; n < count; n++) {
                    lengths[n] = BfcFile.readUnsignedShort3();
                    // The second value of each pair is read only to move past it.
                    BfcFile.readUnsignedShort3();
                }
                for (int n = 0; n < count; n++) {
                    char[] buf = new char[lengths[n]];
                    if (decryptMode == 1) {
                        for (int k = 0; k < lengths[n]; k++) {
                            buf[k] = (char) BfcFile.readUnsignedByte();
                        }
                    } else {
                        for (int k = 0; k < lengths[n]; k++) {
                            buf[k] = (char) BfcFile.readUnsignedShort3();
                        }
                    }
                    String s = String.valueOf(buf);
                    strings[n] = s;
                }
            }
        }
        // For id 0x00020005 this returns string 5 of block 2.
        return strings[0xFFFF & id];
    }

    public static void setKey(short newKey) {
        strings = null;
        blockIndex = -1;
        key = newKey;
    }
}
