/*
 * Reads strings from a BFC file selected by key, caching one block at a time. An id packs the
 * block into its upper 16 bits and the entry into its lower 16, so 0x00020005 is entry 5 of block
 * 2. Requesting another block reloads the cache, and setKey clears it.
 */
package large.dk.progressivemedia.rflib.tables;

import large.dk.progressivemedia.rflib.storage.BfcFile;

public final class StringTable {

    private static String[] strings;
    private static int currentBlock = -1;
    private static short key;

    public static String getString(int id) {
        int blockIndex = id >> 16;
        int entryIndex = 65535 & id;

        // Load the whole block of strings when a different block is requested
        if (currentBlock != blockIndex && blockIndex != currentBlock) {
            // BfcFile.initialized is cleared only around the open call and then restored.
            boolean prev = BfcFile.initialized;
            BfcFile.initialized = false;
            if (!BfcFile.openFile(key)) {
                strings = null;
            }
            BfcFile.initialized = prev;
            // The header holds the character width in bytes, the block count, and then one 16-bit
            // offset per block.
            int charSize = BfcFile.readUnsignedByte();
            int numBlocks = BfcFile.readUnsignedByte();
            if (blockIndex < numBlocks) {
                BfcFile.skip(blockIndex * 2);
                // After this block's offset is read, the rest of the table plus that offset is
                // skipped. With 3 blocks and block 1, that is a 2-byte skip, then a read of offset
                // O, then a skip of 2 + O bytes, so offsets count from the end of the table.
                BfcFile.skip((numBlocks - blockIndex - 1) * 2 + BfcFile.readUnsignedShort2());
                int numStrings = BfcFile.readUnsignedShort2();
                int[] lengths = new int[numStrings];
                strings = new String[numStrings];
                currentBlock = blockIndex;

                // Each entry stores a length followed by a second 16-bit value that is read and
                // dropped.
                for (int i = 0; i < numStrings; i++) {
                    lengths[i] = BfcFile.readUnsignedShort2();
                    BfcFile.readUnsignedShort2();
                }

                for (int i = 0; i < numStrings; i++) {
                    char[] chars = new char[lengths[i]];
                    if (charSize == 1) {
                        for (int j = 0; j < lengths[i]; j++) {
                            chars[j] = (char) BfcFile.readUnsignedByte();
                        }
                    } else {
                        for (int j = 0; j < lengths[i]; j++) {
                            chars[j] = (char) BfcFile.readUnsignedShort2();
                        }
                    }

                    String string = String.valueOf(chars);
                    strings[i] = string;
                }
            }
        }
        return strings[entryIndex];
    }

    public static void setKey(short k) {
        // Resetting currentBlock makes the next getString reopen the file with the new key.
        strings = null;
        currentBlock = -1;
        key = k;
    }

}
