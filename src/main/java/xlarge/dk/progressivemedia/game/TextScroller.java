/*
 * Shows a dialog box that slides in over 400 clock ticks and then steps a word cursor through its
 * text every 150 ticks. The portrait alternates between two frames on each step. start sets the
 * text and style, and updateText draws and advances once per frame. isFinished reports when the
 * hold time after the last word has passed. reset clears the active state. All state is in
 * statics, and state 1 means a box is active.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;
import xlarge.dk.progressivemedia.rflib.texture.Renderer;
import xlarge.dk.progressivemedia.rflib.timing.FrameClock;

public final class TextScroller {
    private static int state;
    private static int styleIndex;
    private static int lineLength;
    private static int blinkPhase;
    private static long nextCharTime;
    private static int revealed;
    private static int scoreAccum;
    private static String text;
    private static boolean finished = true;
    private static int[][] portraitIds = {
        {17, 18}, {15, 16}, {19, 20}, {23, 24}, {25, 26}, {21, 22}, {-1, -1}
    };
    private static int[] sortOrder = {1, 5, 2, 8, 7, 9, 3, 6, 4};

    public static void reset() {
        state = 0;
        finished = true;
    }

    public static void start(String text, int styleIndex) {
        // The old extent must be read before lineLength is overwritten below.
        int oldExtent = lineLength * 35 + 30;
        TextScroller.styleIndex = styleIndex;
        // The text is wrapped at width 918 with font 2, and the box height is lines × 35 + 30;
        // three lines give 135.
        lineLength = BitmapFont.wrapText(918, text, 2).length;
        TextScroller.text = text;
        nextCharTime = FrameClock.now();
        scoreAccum = 0;
        if (state == 1) {
            // Shift the start time so a box already on screen does not slide in again from the top.
            int newExtent = lineLength * 35 + 30;
            // Old 135 and new 100 subtract 540 ticks, so elapsed is already past 400 and there is
            // no slide. Old 65 and new 135 subtract 192, so the slide resumes partway.
            nextCharTime -= (long)(oldExtent * 400 / newExtent);
        }
        state = 1;
        blinkPhase = 0;
        revealed = 0;
        finished = false;
    }

    public static boolean isFinished() {
        return finished;
    }

    public static void updateText() {
        if (state == 1) {
            long now = FrameClock.now();
            int elapsed = (int)(now - nextCharTime);
            // The height is at least 87.5, truncated to 87, so a one-line box (65) is drawn at 87.
            int boxHeight = (int)MathUtil.maxFloat(lineLength * 35 + 30, MathUtil.maxFloat(87.5F, 68.0F));
            // Once the cursor has moved, the box is drawn in place even if elapsed falls below 400
            // again.
            if (TextScroller.revealed != 0 || elapsed >= 400) {
                BackgroundTiler.drawNineSlice(sortOrder, 1.0F, 113.0F, 17.0F, 1054.0F, boxHeight);
                int x = 147;
                int portraitId;
                int width;
                // blinkPhase & 1 chooses between the style's two portrait ids. Style 6 holds -1,
                // so it has no portrait and uses the wider 986 text area at x 147.
                if (portraitIds[styleIndex] != null && (portraitId = portraitIds[styleIndex][blinkPhase & 1]) != -1) {
                    SpriteRenderer.drawSprite(portraitId, 164.0F, boxHeight / 2 + 17);
                    x = 215;
                    width = 918;
                } else {
                    width = 986;
                }
                int textHeight = boxHeight - 30;
                // The text block (lines × 35 + 4) is centred vertically within textHeight, offset
                // by 32.
                Renderer.drawTextBox(x, (textHeight - (lineLength * 35 - -4)) / 2 + 32, width, textHeight, text, 2, 0, 9999, false);
                if (now > nextCharTime) {
                    // The next word step is due 150 ticks later.
                    nextCharTime = 150L + now;
                    TextScroller.revealed++;
                    // Advance to the end of the current word.
                    while (TextScroller.revealed < text.length()) {
                        char c = text.charAt(TextScroller.revealed);
                        if (c == ' ' || c == '.') {
                            break;
                        }
                        TextScroller.revealed++;
                    }
                    if (TextScroller.revealed >= text.length()) {
                        blinkPhase = 0;
                        // After the last word, frame speed accumulates until it passes length × 4
                        // for texts longer than 35 characters, or 140 otherwise. A 50-character
                        // text needs more than 200.
                        scoreAccum += (int)FrameSpeed.getFrameSpeed();
                        if (scoreAccum > (text.length() > 35 ? text.length() * 4 : 140)) {
                            finished = true;
                        }
                    } else {
                        // Each word step moves to the other portrait frame, and reaching the end
                        // resets it to the first.
                        blinkPhase++;
                    }
                }
            } else {
                // The box top eases from 17 - boxHeight (fully above) to 17 over 400 ticks.
                int slideY = (int)Easing.ease(2, 17 - boxHeight, 17.0F, elapsed, 400.0F);
                BackgroundTiler.drawNineSlice(sortOrder, 1.0F, 113.0F, slideY, 1054.0F, boxHeight);
            }
        }
    }
}
