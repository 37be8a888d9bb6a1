/*
 * Writes the static fields of EntityFlags to one byte array and reads them back in the same order.
 * saveState works out the total length, packs the ints little-endian and appends the two optional
 * arrays, each with a length in front. loadState reads the fields at the same offsets, so the two
 * methods must change together.
 */
package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.rflib.storage.SavedFile;

/**
 * Saves EntityFlags to PMDATA, little-endian: reserved, selected, lastIndex, count and current
 * as ints (bytes 0..19), ready and locked (bytes 20 and 21), then slotFlags and flags, each
 * preceded by a 4-byte length.
 */
public final class SaveState {

    /**
     * Packs the fields into one exact-size array and hands it to SavedFile.save.
     */
    public static void saveState() {
        // Five ints, two flags and two length fields take 30 bytes.
        int num = 30;
        if (EntityFlags.slotFlags != null) {
            num += EntityFlags.slotFlags.length;
        }
        if (EntityFlags.flags != null) {
            num += EntityFlags.flags.length;
        }
        byte[] b = new byte[num];
        int[] ints = { EntityFlags.reserved, EntityFlags.selected, EntityFlags.lastIndex, EntityFlags.count, EntityFlags.current };
        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < 4; k++) {
                // Lowest byte first: 513 is written as 01 02 00 00.
                b[i * 4 + k] = (byte) ((ints[i] >> (8 * k)) & 0xFF);
            }
        }
        b[20] = (byte) (EntityFlags.ready ? 1 : 0);
        b[21] = (byte) (EntityFlags.locked ? 1 : 0);
        int c = 22;
        // A null array is written with length 0 and loads back as null.
        for (int n = 0; n < 2; n++) {
            byte[] block = n == 0 ? EntityFlags.slotFlags : EntityFlags.flags;
            int size = block == null ? 0 : block.length;
            for (int k = 0; k < 4; k++) {
                // The length sits just before the array's bytes; in the example above, slotFlags'
                // length is at 22..25 and its bytes at 26..28.
                b[c++] = (byte) ((size >> (8 * k)) & 0xFF);
            }
            for (int i = 0; i < size; i++) {
                b[c++] = block[i];
            }
        }
        SavedFile.save(b);
    }

    /**
     * Returns false when nothing is saved or the data is cut short; fields read before that keep
     * their new values.
     */
    public static boolean loadState() {
        byte[] b = SavedFile.load();
        if (b == null) {
            return false;
        }
        try {
            EntityFlags.reserved = readInt(b, 0);
            EntityFlags.selected = readInt(b, 4);
            EntityFlags.lastIndex = readInt(b, 8);
            EntityFlags.count = readInt(b, 12);
            EntityFlags.current = readInt(b, 16);
            // Only a byte of exactly 1 counts as true.
            EntityFlags.ready = b[20] == 1;
            EntityFlags.locked = b[21] == 1;
            int c = 22;
            for (int n = 0; n < 2; n++) {
                int size = readInt(b, c);
                c += 4;
                byte[] block = null;
                // A zero or negative length leaves the array null and reads no bytes.
                if (size > 0) {
                    block = new byte[size];
                    for (int i = 0; i < size; i++) {
                        block[i] = b[c++];
                    }
                }
                if (n == 0) {
                    EntityFlags.slotFlags = block;
                } else {
                    EntityFlags.flags = block;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Joins four bytes, lowest first. Each mask drops the sign bits a negative byte brings in, so
     * 01 02 00 00 reads as 513.
     */
    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) + ((b[at + 1] << 8) & 0xFF00) + ((b[at + 2] << 16) & 0xFF0000) + ((b[at + 3] << 24) & 0xFF000000);
    }

}
