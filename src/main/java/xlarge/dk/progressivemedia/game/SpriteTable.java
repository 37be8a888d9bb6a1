package xlarge.dk.progressivemedia.game;

import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.input.TouchController;

public final class SpriteTable
{
    // Each layout is a run of seven-int entries; bounds are normalised to 0..65535 and the sixth value is the key mask.
    private static int[][] spriteData;
    
    /**
     * Clears slot state and releases keys with mask Integer.MAX_VALUE, so no key stays held across
     * the layout switch.
     */
    public static void loadSprite(final int n) {
        TouchController.setLayout(n, SpriteTable.spriteData[n]);
        TouchController.clearSlotState();
        KeyState.release(Integer.MAX_VALUE);
    }
    
    public static void setSpriteBounds(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Only the first entry whose key mask equals n2 is updated; if none matches, nothing
        // changes. Pixels map to 0..65535: x 640 → 32767, y 376 → 32767. n3 and n5 scale by 1280,
        // n4 and n6 by 752.
        for (int i = 0; i < SpriteTable.spriteData[n].length; i += 7) {
            if (SpriteTable.spriteData[n][i + 5] == n2) {
                final int entry = i / 7;
                SpriteTable.spriteData[n][1 + entry * 7] = n3 * 65535 / 1280;
                SpriteTable.spriteData[n][2 + entry * 7] = n4 * 65535 / 752;
                SpriteTable.spriteData[n][3 + entry * 7] = n5 * 65535 / 1280;
                SpriteTable.spriteData[n][4 + entry * 7] = n6 * 65535 / 752;
                break;
            }
        }
    }
    
    static {
        SpriteTable.spriteData = new int[][] { { 0, 0, 0, 1, 1, 8, 0, 0, 0, 0, 1, 1, 16, 0, 3, 0, 0, 1, 1, 1, 0, 3, 0, 0, 1, 1, -2146435072, 0, 3, 0, 0, 1, 1, -2147221504, 0 }, { 2, 0, 0, 65535, 65535, 1, 0, 3, 0, 56797, 8738, 8738, 2048, 0, 3, 56797, 56797, 8738, 8738, 4096, 0 }, { 3, 0, 0, 65535, 65535, 1, 0 }, { 0, 16384, 24576, 32768, 36864, -2147483647, 0, 3, 0, 53248, 12288, 12288, 4, 0, 2, 0, 0, 65535, 65535, 1, 0 }, { 3, 0, 0, 1, 1, 4, 0, 3, 0, 0, 1, 1, -2146959360, 0, 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0, 3, 0, 0, 1, 1, -2147483616, 0, 3, 0, 0, 1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0, 3, 0, 0, 1, 1, -2147483392, 0, 3, 0, 0, 1, 1, -2147483136, 0 }, { 3, 0, 0, 1, 1, 1, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0, 3, 0, 0, 1, 1, -2147483616, 0, 3, 0, 0, 1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0, 3, 0, 0, 1, 1, -2147483392, 0, 3, 0, 0, 1, 1, -2147483136, 0, 3, 16384, 0, 32768, 45056, 1, 0 }, { 3, 0, 0, 1, 1, 4, 0, 2, 0, 0, 65535, 65535, 1, 0 }, { 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0 }, { 3, 0, 0, 1, 1, -2146435072, 0, 2, 0, 0, 65535, 65535, 1, 0 }, new int[0], { 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0, 3, 0, 0, 1, 1, -2147483616, 0, 3, 0, 0, 1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0 }, { 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0 } };
    }
}
