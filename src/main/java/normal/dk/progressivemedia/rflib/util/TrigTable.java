/*
 * Loads a 360-entry sine table once from the archive, scaling each value by 4, and fills cosTable
 * as sinTable rotated by 90 indices.
 */
package normal.dk.progressivemedia.rflib.util;

import normal.dk.progressivemedia.rflib.storage.AssetArchive;

public final class TrigTable {
    private static int[] sinTable;
    private static int[] cosTable;

    public static int getSin(int degrees) {
        // degrees must be within 0..359, since lookups do not wrap.
        return sinTable[degrees];
    }

    public static void init() {
        // The null check makes repeated init calls free.
        if (sinTable == null) {
            cosTable = new int[360];
            sinTable = new int[360];
            AssetArchive.openFile((short) 31687);

            for (int i = 0; i < 360; i++) {
                int shifted = AssetArchive.readShort() << 2;
                sinTable[i] = shifted;
                cosTable[(i + 90) % 360] = shifted;
            }
        }
    }

    public static int getCos(int degrees) {
        return cosTable[degrees];
    }
}
