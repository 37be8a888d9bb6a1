/*
 * Shows one message box at a time. start wraps the text, and update, called each frame while state
 * is 1, slides the box in from above, then draws the text with an optional two-frame icon. A timer
 * steps charPos word by word every 150 time units. After the last word, frame ticks accumulate
 * until a length-based limit sets finished. The box keeps drawing after finished until reset sets
 * state back to 0.
 */
package large.dk.progressivemedia.game;

import large.engine.MathUtil;
import large.engine.Sprite;
import large.dk.progressivemedia.rflib.engine.TimeKeeper;
import large.dk.progressivemedia.rflib.texture.FontTable;
import large.dk.progressivemedia.rflib.texture.TextRenderer;

public final class TextScroller {
    private static int state;
    private static int level;
    private static int lineCount;
    private static int frame;
    private static long nextTime;
    private static int charPos;
    private static int idleTicks;
    private static String text;
    private static boolean finished = true;
    /**
     * Rows are chosen by level, so level must be 0 to 6. The two ids in a row alternate with
     * frame, and row 6 has no icon, which widens the text area to 578.
     */
    private static int[][] iconIds = {
        {17, 18}, {15, 16}, {19, 20},
        {23, 24}, {25, 26}, {21, 22},
        {-1, -1}
    };
    private static int[] layoutOrder = {1, 5, 2, 8, 7, 9, 3, 6, 4};

    public static void reset() {
        state = 0;
        finished = true;
    }

    public static void start(String text, int level) {
        // This height uses the previous lineCount, read before it is replaced.
        int oldHeight = lineCount * 20 + 18;
        TextScroller.level = level;
        lineCount = FontTable.wrapLines(526, text, 2).length;
        TextScroller.text = text;
        nextTime = TimeKeeper.now();
        idleTicks = 0;
        if (state == 1) {
            int newHeight = lineCount * 20 + 18;
            // When a box is already showing, nextTime moves back by oldHeight × 400 / newHeight,
            // which shortens or skips the slide-in. Replacing 3 lines (78) with 2 lines (58) moves
            // it back by 537, past the 400 slide.
            nextTime -= (oldHeight * 400) / newHeight;
        }
        state = 1;
        frame = 0;
        charPos = 0;
        finished = false;
    }

    public static boolean isFinished() {
        return finished;
    }

    public static void update() {
        if (state == 1) {
            long now = TimeKeeper.now();
            int elapsed = (int) (now - nextTime);
            // The box is at least 52 tall; a single line gives 38, so 52 is used.
            int height = (int) MathUtil.max(lineCount * 20 + 18, MathUtil.max(50.0f, 52.0f));
            if (charPos == 0 && elapsed < 400) {
                // y eases from 13 - height down to 13 over 400 units of elapsed time.
                int y = (int) large.dk.progressivemedia.gameui.ScriptRunner.easeInterpolate(2, 13 - height, 13.0f, elapsed, 400.0f);
                OverlayPainter.drawNineSlice(layoutOrder, 1.0f, 85.0f, y, 630.0f, height);
            } else {
                OverlayPainter.drawNineSlice(layoutOrder, 1.0f, 85.0f, 13.0f, 630.0f, height);
                int x = 111;
                int iconId;
                int width;
                if (iconIds[level] != null && (iconId = iconIds[level][frame & 1]) != -1) {
                    Sprite.draw(iconId, 124.0f, height / 2 + 13);
                    x = 163;
                    width = 526;
                } else {
                    width = 578;
                }
                int innerHeight = height - 18;
                // The text block, lineCount × 20 + 2 tall, is centred in the inner height and then
                // offset by 22.
                TextRenderer.drawWrapped(x, (innerHeight - (lineCount * 20 - -2)) / 2 + 22, width, innerHeight, text, 2, 0, 9999, false);
                if (now > nextTime) {
                    nextTime = 150L + now;
                    charPos++;
                    // Advances to the next space or period, so each timed step covers one word.
                    while (charPos < text.length()) {
                        char charAt = text.charAt(charPos);
                        if (charAt == ' ' || charAt == '.') {
                            break;
                        }
                        charPos++;
                    }
                    if (charPos >= text.length()) {
                        frame = 0;
                        idleTicks += (int) large.engine.FrameTimer.tick();
                        // The limit is 4 ticks per character for texts over 35 characters, and 140
                        // otherwise. A 50-character text needs more than 200. Ticks are added only
                        // on the timed steps.
                        if (idleTicks > (text.length() > 35 ? text.length() * 4 : 140)) {
                            finished = true;
                            return;
                        }
                        return;
                    }
                    frame++;
                }
            }
        }
    }
}
