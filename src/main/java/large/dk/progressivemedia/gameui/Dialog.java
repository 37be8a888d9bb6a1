/*
 * Shows a choice box: a framed, optional wrapped title, then one row per value, where each value
 * is both the string id of the row's label and the result returned when that row's key mask is
 * pressed. Row i always pairs with keys[i], so draw and selectedIndex share one order; callers
 * poll selectedIndex and call draw each frame.
 */
package large.dk.progressivemedia.gameui;

import large.engine.Sprite;
import large.engine.Text;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.tables.StringTable;
import large.dk.progressivemedia.rflib.texture.FontTable;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;

public final class Dialog {
    private String title;
    private int[] values;
    /**
     * Shared by every dialog; a dialog can use at most eight values, since row i reads keys[i].
     */
    private static int[] keys;

    static {
        // key masks, one per button
        int[] masks = new int[8];
        masks[0] = -2147483647;
        masks[1] = -2147483646;
        masks[2] = -2147483644;
        masks[3] = -2147483640;
        masks[4] = -2147483632;
        masks[5] = -2147483616;
        masks[6] = -2147483584;
        masks[7] = -2147483520;

        Dialog.keys = masks;
    }

    public Dialog(final String title, final int[] values) {
        super();
        SpriteTable.loadSprite(10);
        this.title = title;
        this.values = values;
    }

    public static void playClick() {
        SpriteSheet.unloadRange(628, 3);
    }

    /**
     * Returns the value, not the index, of the first row whose mask is pressed, or -1 when none
     * is; an empty values array always gives -1.
     */
    public final int selectedIndex() {
        int i = 0;
        int n;
        while (true) {
            if (i >= this.values.length) {
                n = -1;
                break;
            }
            if (KeyState.isPressed(Dialog.keys[i])) {
                n = this.values[i];
                break;
            }
            ++i;
        }
        return n;
    }

    public final void draw() {
        Sprite.draw(421, 0.0f, 0.0f, false, 0.0f, 0.8f, 20.0f);
        // Centers the block on a 480-high screen: two rows give 480 - (102 + 218 + 17) = 143, so
        // top is 71.5.
        final float top = (float) (480 - (this.values.length * 51 + 218 + 17)) / 2.0f;
        float n;
        if (this.title != null) {
            Sprite.draw(630, 400.0f, top);

            // Wraps the title to 369 wide in font 3 and centers its lines, 20 each plus 2, in a
            // 65.4-high band.
            Text.draw(215.5f, 141.7f + top + (65.4f - FontTable.wrapLines(369, this.title, 3).length * 20 - -2.0f) / 2.0f, 369.0f, 65.4f, this.title, 3, 99999, true);
            n = top + 218;
        } else {
            // Without a title the block is rows plus 34 high, so two rows give (480 - 136) / 2 =
            // 172.
            n = (float) (480 - (this.values.length * 51 + 34)) / 2.0f;
            Sprite.drawRotated(628, 400.0f, n, 0.5f);
        }
        int i = 0;
        while (true) {
            final float y = n;
            if (i >= this.values.length) {
                break;
            }
            OverlayPainter.drawSprite(629, 10, Dialog.keys[i], 400.0f, y);

            final String label = StringTable.getString(this.values[i]);
            Text.draw(400.0f - (float) FontTable.measureWidth(label, 2) / 2.0f, 31.0f + y - 18.0f, label, 2);
            n += 51;
            ++i;
        }
        // The closing sprite sits just below the last row, as n has advanced 51 per row.
        Sprite.draw(628, 400.0f, n);
    }
}
