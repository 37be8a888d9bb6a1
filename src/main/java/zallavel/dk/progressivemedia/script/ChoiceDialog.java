/*
 * Dialog that lists string-table choices, optionally under a wrapped title, and reports which
 * choice's key mask is pressed. The constructor loads frame set 10, draw centres the layout within
 * a 480-pixel height at x 427, and dismiss unloads three texture entries starting at 628.
 */
package zallavel.dk.progressivemedia.script;

import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.render.SpriteDraw;
import zallavel.render.TextDraw;

public final class ChoiceDialog {
    /**
     * One key mask per choice slot, indexed by position, so a dialog can hold at most eight
     * choices.
     */
    private static int[] bitMasks = { -2147483647, -2147483646, -2147483644, -2147483640, -2147483632, -2147483616, -2147483584, -2147483520 };
    private String title;
    private int[] choiceIds;

    public ChoiceDialog(final String title, final int[] choiceIds) {
        GraphicsData.loadFrameSet(10);
        this.title = title;
        this.choiceIds = choiceIds;
    }

    public static void dismiss() {
        TextureBank.unloadRange(628, 3);
    }

    public final int getSelectedId() {
        int selectedId = -1;
        for (int i = 0; i < this.choiceIds.length; ++i) {
            // Masks are checked in order, so if several are pressed the earliest choice wins; -1
            // means none.
            if (KeyState.isPressed(ChoiceDialog.bitMasks[i])) {
                selectedId = this.choiceIds[i];
                break;
            }
        }
        return selectedId;
    }

    public final void draw() {
        SpriteDraw.drawSpriteScaledEx(421, 0.0f, 0.0f, false, 0.0f, 0.8f, 20.0f);
        // With a title and two choices the block is 102 + 235 = 337 high, so top = (480 - 337) / 2
        // = 71.5 and the choices start at 289.5.
        float top = (480 - (this.choiceIds.length * 51 + 218 + 17)) / 2.0f;
        float y;
        if (this.title != null) {
            SpriteDraw.drawSprite(630, 427.0f, top);
            TextDraw.drawWrappedText(242.5f, top + 141.7f + (65.4f - Font.breakLines(369, this.title, 3).length * 20 + 2.0f) / 2.0f, 369.0f, 65.4f, this.title, 3, 99999, true);
            y = top + 218.0f;
        }
        else {
            // Without a title, two choices give (480 - 136) / 2 = 172.
            y = (480 - (this.choiceIds.length * 51 + 34)) / 2.0f;
            SpriteDraw.drawSpriteRotated(628, 427.0f, y, 0.5f);
        }
        for (int i = 0; i < this.choiceIds.length; ++i) {
            GameUtil.drawSprite(629, 10, ChoiceDialog.bitMasks[i], 427.0f, y);
            final String string = StringTable.getString(this.choiceIds[i]);
            // Each label is centred on x 427 and drawn 13 pixels below its row top; rows are 51
            // apart.
            TextDraw.drawText(427.0f - Font.measureWidth(string, 2) / 2.0f, 31.0f + y - 18.0f, string, 2);
            y += 51.0f;
        }
        SpriteDraw.drawSprite(628, 427.0f, y);
    }
}
