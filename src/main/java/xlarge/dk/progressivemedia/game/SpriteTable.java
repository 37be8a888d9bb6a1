/*
 * Holds the touch-control layouts as flat int arrays made of seven-int entries, and passes one at
 * a time to TouchController. loadLayout switches the active layout and clears touch and key state.
 * setTouchBounds rewrites one entry's bounds in place from pixel values, so a later loadLayout of
 * that layout uses the new bounds.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.input.TouchController;

public final class SpriteTable
{
    // Each layout is a run of seven-int entries; bounds are normalised to 0..65535 and the sixth value is the key mask.
    private static int[][] layouts;
    
    public static void loadLayout(final int layout) {
        TouchController.setLayout(layout, SpriteTable.layouts[layout]);
        // Clearing slot state and releasing keys under the Integer.MAX_VALUE mask keeps input held
        // under the old layout from carrying into the new one.
        TouchController.clearSlotState();
        KeyState.release(Integer.MAX_VALUE);
    }
    
    /**
     * layout must index an existing layout. Index 9 is empty, so the loop never runs for it.
     * Values 0 and 6 of the matched entry are left as they are.
     */
    public static void setTouchBounds(final int layout, final int key, final int x, final int y, final int width, final int height) {
        // Only the first entry whose key mask equals key is updated; if none matches, nothing
        // changes. Pixels map to 0..65535: x 640 → 32767, y 376 → 32767. x and width scale by 1280,
        // y and height by 752.
        for (int i = 0; i < SpriteTable.layouts[layout].length; i += 7) {
            if (SpriteTable.layouts[layout][i + 5] == key) {
                final int entry = i / 7;
                SpriteTable.layouts[layout][1 + entry * 7] = x * 65535 / 1280;
                SpriteTable.layouts[layout][2 + entry * 7] = y * 65535 / 752;
                SpriteTable.layouts[layout][3 + entry * 7] = width * 65535 / 1280;
                SpriteTable.layouts[layout][4 + entry * 7] = height * 65535 / 752;
                break;
            }
        }
    }
    
    static {
        // There are twelve layouts, indexed 0 to 11. Bounds of 0, 0, 1, 1 cover almost no area,
        // while 0, 0, 65535, 65535 span the whole screen. setTouchBounds can overwrite either
        // kind.
        SpriteTable.layouts = new int[][] { { 0, 0, 0, 1, 1, 8, 0, 0, 0, 0, 1, 1, 16, 0, 3, 0, 0, 1, 1, 1, 0, 3, 0, 0, 1, 1, -2146435072, 0, 3, 0, 0, 1, 1, -2147221504, 0 }, { 2, 0, 0, 65535, 65535, 1, 0, 3, 0, 56797, 8738, 8738, 2048, 0, 3, 56797, 56797, 8738, 8738, 4096, 0 }, { 3, 0, 0, 65535, 65535, 1, 0 }, { 0, 16384, 24576, 32768, 36864, -2147483647, 0, 3, 0, 53248, 12288, 12288, 4, 0, 2, 0, 0, 65535, 65535, 1, 0 }, { 3, 0, 0, 1, 1, 4, 0, 3, 0, 0, 1, 1, -2146959360, 0, 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0, 3, 0, 0, 1, 1, -2147483616, 0, 3, 0, 0, 1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0, 3, 0, 0, 1, 1, -2147483392, 0, 3, 0, 0, 1, 1, -2147483136, 0 }, { 3, 0, 0, 1, 1, 1, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0, 3, 0, 0, 1, 1, -2147483616, 0, 3, 0, 0, 1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0, 3, 0, 0, 1, 1, -2147483392, 0, 3, 0, 0, 1, 1, -2147483136, 0, 3, 16384, 0, 32768, 45056, 1, 0 }, { 3, 0, 0, 1, 1, 4, 0, 2, 0, 0, 65535, 65535, 1, 0 }, { 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0 }, { 3, 0, 0, 1, 1, -2146435072, 0, 2, 0, 0, 65535, 65535, 1, 0 }, new int[0], { 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0, 3, 0, 0, 1, 1, -2147483616, 0, 3, 0, 0, 1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0 }, { 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0 } };
    }
}
