/*
 * Converts the static state of UnitFlags into a byte array and back, passing it to and from
 * SaveStorage. serialize sizes the array from the two flag arrays, writes each int low byte first
 * and stores the result. deserialize reads the fields in the same order and overwrites UnitFlags
 * one field at a time, so the two methods must keep an identical field order for saves to load.
 */
package xlarge.dk.progressivemedia.rflib.storage;

import xlarge.dk.progressivemedia.game.UnitFlags;

/**
 * Serializes and deserializes the game state
 *
 */
public final class SaveStateSerializer {
    /**
     * Writes a savegame
     *
     * Bytes (integers little endian):
     * 0  - 3         = UnitFlags.lastIndex:       int
     * 4  - 7         = UnitFlags.cursor:          int
     * 8  - 11        = UnitFlags.total:           int
     * 12 - 15        = UnitFlags.turnCount:       int
     * 16 - 19        = UnitFlags.selectedUnit:    int
     * 20             = UnitFlags.changed:         boolean
     * 21             = UnitFlags.locked:          boolean
     * 22 - 25        = UnitFlags.slotFlags size:  int
     * 26             = slot flags:                bytes
     * 26 + size      = UnitFlags.unitFlags size:  int
     * 30 + size      = unit flags:                bytes
     */
    public static void serialize() {
        // Grab the current game state
        int size = 30;

        // 30 fixed bytes are five ints (20), two booleans (2) and two length prefixes (8); e.g. 3
        // slot flags and 5 unit flags give 38 bytes.
        if (UnitFlags.slotFlags != null) {
            size += UnitFlags.slotFlags.length;
        }

        if (UnitFlags.unitFlags != null) {
            size += UnitFlags.unitFlags.length;
        }

        byte[] serialized = new byte[size];
        int offset = 0;

        // Low byte first: 0x01020304 is stored as 04 03 02 01.
        serialized[offset + 0] = (byte) (UnitFlags.lastIndex & 0xff);
        serialized[offset + 1] = (byte) ((UnitFlags.lastIndex >> 8) & 0xff);
        serialized[offset + 2] = (byte) ((UnitFlags.lastIndex >> 16) & 0xff);
        serialized[offset + 3] = (byte) ((UnitFlags.lastIndex >> 24) & 0xff);

        serialized[offset + 4] = (byte) (UnitFlags.cursor & 0xff);
        serialized[offset + 5] = (byte) ((UnitFlags.cursor >> 8) & 0xff);
        serialized[offset + 6] = (byte) ((UnitFlags.cursor >> 16) & 0xff);
        serialized[offset + 7] = (byte) ((UnitFlags.cursor >> 24) & 0xff);

        serialized[offset + 8] = (byte) (UnitFlags.total & 0xff);
        serialized[offset + 9] = (byte) ((UnitFlags.total >> 8) & 0xff);
        serialized[offset + 10] = (byte) ((UnitFlags.total >> 16) & 0xff);
        serialized[offset + 11] = (byte) ((UnitFlags.total >> 24) & 0xff);

        serialized[offset + 12] = (byte) (UnitFlags.turnCount & 0xff);
        serialized[offset + 13] = (byte) ((UnitFlags.turnCount >> 8) & 0xff);
        serialized[offset + 14] = (byte) ((UnitFlags.turnCount >> 16) & 0xff);
        serialized[offset + 15] = (byte) ((UnitFlags.turnCount >> 24) & 0xff);

        serialized[offset + 16] = (byte) (UnitFlags.selectedUnit & 0xff);
        serialized[offset + 17] = (byte) ((UnitFlags.selectedUnit >> 8) & 0xff);
        serialized[offset + 18] = (byte) ((UnitFlags.selectedUnit >> 16) & 0xff);
        serialized[offset + 19] = (byte) ((UnitFlags.selectedUnit >> 24) & 0xff);

        // offset is now 20, the first boolean.
        offset += 4 + 4 + 4 + 4 + 4;

        serialized[offset] = (byte) (UnitFlags.changed ? 1 : 0);
        offset++;

        serialized[offset] = (byte) (UnitFlags.locked ? 1 : 0);
        offset++;

        // A null array is written with length 0, so it comes back as null after deserialize.
        int slotFlagsLen = UnitFlags.slotFlags == null ? 0 : UnitFlags.slotFlags.length;
        serialized[offset + 0] = (byte) (slotFlagsLen & 0xff);
        serialized[offset + 1] = (byte) ((slotFlagsLen >> 8) & 0xff);
        serialized[offset + 2] = (byte) ((slotFlagsLen >> 16) & 0xff);
        serialized[offset + 3] = (byte) ((slotFlagsLen >> 24) & 0xff);
        offset += 4;

        for (int i = 0; i < slotFlagsLen; ++i) {
            serialized[offset + i] = UnitFlags.slotFlags[i];
        }

        offset += slotFlagsLen;

        int unitFlagsLen = UnitFlags.unitFlags == null ? 0 : UnitFlags.unitFlags.length;

        // Post-increment leaves offset at the first unit flag byte, unlike the offset + i form
        // used above.
        serialized[offset++] = (byte) (unitFlagsLen & 0xff);
        serialized[offset++] = (byte) ((unitFlagsLen >> 8) & 0xff);
        serialized[offset++] = (byte) ((unitFlagsLen >> 16) & 0xff);
        serialized[offset++] = (byte) ((unitFlagsLen >> 24) & 0xff);

        for (int i = 0; i < unitFlagsLen; ++i) {
            serialized[offset + i] = UnitFlags.unitFlags[i];
        }

        // SaveStorage drops write errors, so this method gives the caller no failure signal.
        SaveStorage.write(serialized);
    }

    /**
     * Reads a savegame
     */
    public static boolean deserialize() {
        byte[] data = SaveStorage.read();

        if (data == null) {
        	return false;
        } else {
            try {
                // Each int is rebuilt from four bytes with masks that drop sign extension: a byte
                // 0xFF is -1, shifted by 8 it is 0xFFFFFF00, and & 0xff00 keeps 0xFF00.
                int offset = 0;

                // Integer fields
                UnitFlags.lastIndex = ((data[offset + 0] & 0xff) + (data[offset + 1] << 8 & 0xff00)
                            + (data[offset + 2] << 16 & 0xff0000) + (data[offset + 3] << 24 & 0xff000000));

                UnitFlags.cursor = ((data[offset + 4] & 0xff) + (data[offset + 5] << 8 & 0xff00)
                            + (data[offset + 6] << 16 & 0xff0000) + (data[offset + 7] << 24 & 0xff000000));

                UnitFlags.total = ((data[offset + 8] & 0xff) + (data[offset + 9] << 8 & 0xff00)
                            + (data[offset + 10] << 16 & 0xff0000) + (data[offset + 11] << 24 & 0xff000000));

                UnitFlags.turnCount = ((data[offset + 12] & 0xff) + (data[offset + 13] << 8 & 0xff00)
                            + (data[offset + 14] << 16 & 0xff0000) + (data[offset + 15] << 24 & 0xff000000));

                UnitFlags.selectedUnit = ((data[offset + 16] & 0xff) + (data[offset + 17] << 8 & 0xff00)
                            + (data[offset + 18] << 16 & 0xff0000) + (data[offset + 19] << 24 & 0xff000000));

                // offset is now 20, matching serialize.
                offset += 4 + 4 + 4 + 4 + 4;

                // Boolean flags
                UnitFlags.changed = (data[offset] == 1);
                offset++;

                // Only the byte value 1 reads as true for either boolean; any other value, such as
                // 2, reads false.
                UnitFlags.locked = (data[offset] == 1);
                offset++;

                int slotLen = ((data[offset + 0] & 0xff) + (data[offset + 1] << 8 & 0xff00)
                            + (data[offset + 2] << 16 & 0xff0000) + (data[offset + 3] << 24 & 0xff000000));

                offset += 4;

                // Reset to null first, so a zero or negative length gives null rather than an
                // empty array.
                UnitFlags.slotFlags = null;
                if (slotLen > 0) {
                    UnitFlags.slotFlags = new byte[slotLen];
                    for (int i = 0; i < slotLen; ++i) {
                        UnitFlags.slotFlags[i] = data[offset + i];
                    }

                    // offset only moves with a positive length; with zero there are no bytes to
                    // skip.
                    offset += slotLen;
                }

                int unitFlagsLen = ((data[offset + 0] & 0xff) + (data[offset + 1] << 8 & 0xff00)
                            + (data[offset + 2] << 16 & 0xff0000) + (data[offset + 3] << 24 & 0xff000000));

                offset += 4;

                UnitFlags.unitFlags = null;
                // Unit flags come last, so offset is not advanced and any bytes after them are
                // ignored.
                if (unitFlagsLen > 0) {
                    UnitFlags.unitFlags = new byte[unitFlagsLen];
                    for (int i = 0; i < unitFlagsLen; ++i) {
                        UnitFlags.unitFlags[i] = data[offset + i];
                    }
                }
                
                return true;
                
            } catch (Exception e) {
                return false;
            }
        }

    }

}
