/*
 * Places a wrapped text box from tile coordinates and draws it at an offset; the static 16.16
 * fixed-point helpers use no instance state.
 */
package large.dk.progressivemedia.gameui;

import large.engine.Text;
import large.dk.progressivemedia.rflib.tables.StringTable;
import large.dk.progressivemedia.rflib.texture.FontTable;

public final class Label {
    private int id;
    private String text;
    private float x;
    private float y;
    private float width;
    private float height;

    public Label() {
    }

    public Label(int id, int stringId, int leftTile, int topTile, int rightTile, int bottomTile,
                 float tileSize) {
        this.id = id;
        text = StringTable.getString(stringId);
        // Tile values scale by 32 * tileSize / 64, so leftTile 2 with tileSize 64 gives x 64.
        x = leftTile * 32.0f * tileSize / 64.0f;
        y = topTile * 32.0f * tileSize / 64.0f;
        width = (float) (rightTile - leftTile) * 32.0f * tileSize / 64.0f;
        height = (float) (bottomTile - topTile) * 32.0f * tileSize / 64.0f;
        // Centers the wrapped text, 20 per line plus 2, using the height before it is doubled, so
        // the drawn box is taller than the centering box.
        y += (height - (float) (FontTable.wrapLines((int) width, text, 3).length * 20 - -2)) / 2.0f;
        height *= 2.0f;
    }

    public final int getId() {
        return id;
    }

    public static int fixedMultiply(int a, int b) {
        // Widening to long before shifting keeps the product: 2.0 (131072) times 3.0 (196608)
        // gives 393216, which is 6.0.
        return (int) (((long) a * (long) b) >> 16);
    }

    public static int fixedDivide(int a, int b) {
        // A zero divisor yields Integer.MAX_VALUE whatever the sign of a.
        return (b == 0) ? Integer.MAX_VALUE : (int) (((long) a << 16) / (long) b);
    }

    /**
     * Fixed-point (16.16) length of the vector (a, b), using a digit-by-digit square root.
     */
    public static int fixedLength(int a, int b) {
        long x = (long) a * (long) a;
        long y = (long) b * (long) b;
        long val = (x >> 16) + (y >> 16);
        long div = 0;
        long compare = 1;
        long rest = val;
        // Finds the largest power of 100 not above val; a zero val skips both loops and returns 0.
        while (rest > 0) {
            div = compare;
            compare *= 100;
            rest = val / compare;
        }
        long result = 0;
        // Takes one root digit per two digits of val: for a and b of 3.0, val is 1179648 and
        // result goes 1, 10, 108, 1086.
        while (div > 0) {
            long val2 = val / div;
            long div2 = result * 10;
            long end = div2 + 10;
            for (; div2 < end; div2++) {
                if (div2 * div2 > val2) {
                    break;
                }
                result = div2;
            }
            div /= 100;
        }
        // The root of a 16.16 value is in 8.8, so shifting left 8 restores 16.16: 1086 << 8 is
        // 278016, about 4.243.
        return (int) (result << 8);
    }

    public final void draw(float offsetX, float offsetY) {
        Text.draw(x + offsetX, y + offsetY, width, height, text, 3, 9999, true);
    }
}
