/*
 * Loads a 360-entry integer sine table once from a BFC file, each value shifted left by 2 bits,
 * and indexes it by whole degrees from 0 to 359; init must run before sin or cos.
 */
package large.dk.progressivemedia.rflib.tables;

import large.dk.progressivemedia.rflib.storage.BfcFile;

public final class TrigTable {

    private static int[] sines;
    private static int[] cosines;

    public static int sin(int angle) {
        return sines[angle];
    }

    public static void init() {
        if (sines == null) {
            cosines = new int[360];
            sines = new int[360];
            BfcFile.openFile((short) 31687);

            for (int angle = 0; angle < 360; angle++) {
                sines[angle] = BfcFile.readShort() << 2;
                // As a result, cosines[a] equals sines[(a + 270) % 360].
                cosines[(angle + 90) % 360] = sines[angle];
            }
        }
    }

    public static int cos(int angle) {
        return cosines[angle];
    }
}
