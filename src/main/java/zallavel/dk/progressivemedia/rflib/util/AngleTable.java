/*
 * Holds 360-entry sine and cosine lookup tables indexed by whole degrees. They are filled once
 * from one archive file.
 */
package zallavel.dk.progressivemedia.rflib.util;

import zallavel.dk.progressivemedia.rflib.storage.BfcFile;

public final class AngleTable {
    private static int[] sinTable;
    private static int[] cosTable;

    /**
     * angle must be 0–359 and init must have run first.
     */
    public static int sin(int angle) {
        return sinTable[angle];
    }

    public static int cos(int angle) {
        return cosTable[angle];
    }

    public static void init() {
        if (sinTable == null) {
            cosTable = new int[360];
            sinTable = new int[360];
            BfcFile.openFile((short) 31687);
            for (int i = 0; i < 360; i++) {
                sinTable[i] = BfcFile.readShort() << 2;
                // The cos entry at index j copies the sin entry at j − 90, wrapping; e.g.
                // cosTable[90] = sinTable[0].
                cosTable[(i + 90) % 360] = sinTable[i];
            }
        }
    }
}
