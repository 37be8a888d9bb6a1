/*
 * Shows a message in a box that slides open, then steps through it word by word and reports when
 * it has stayed long enough. start stores the text and its wrapped line count and restarts the
 * timing. update, called each frame, draws the box, icon and full text and advances the word
 * index. isFinished tells the caller when the message is done, and reset returns to idle. All
 * state is static, so only one message shows at a time.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.tween.Easing;
import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.dk.progressivemedia.rflib.engine.FrameTimer;
import qhd.game.FrameTimeClamp;
import qhd.game.MathUtil;
import qhd.game.Renderer;

public final class TextScroller {

    /**
     * 0 is idle and 1 is showing; update draws nothing unless it is 1.
     */
    private static int state;
    private static long nextCharTime;
    private static int charIndex;
    private static String text;
    private static int lineLength;
    private static int lineStyle;
    private static boolean finished = true;

    /**
     * Sprite id pairs per style, alternated by blinkFrame. Index 6 holds -1 and draws no icon,
     * which keeps the default font and width; lineStyle must stay in 0 to 6.
     */
    private static int[][] textIcons = {
        {17, 18}, {15, 16}, {19, 20}, {23, 24}, {25, 26}, {21, 22}, {-1, -1}
    };
    private static int[] fontOrder = {
        1, 5, 2, 8, 7, 9, 3, 6, 4
    };

    private static int blinkFrame;
    private static int pauseScore;

    public static void reset() {
        state = 0;
        finished = true;
    }

    public static void start(String text, int style) {
        final int lineHeightTotal = 20;
        final int padding = 20;
        final int animDuration = 400;

        // Box size of the previous message, read before lineLength is replaced.
        int prevWidth = lineLength * lineHeightTotal + padding;
        lineStyle = style;
        lineLength = Font.wrapText(686, text, 2).length;
        TextScroller.text = text;
        nextCharTime = FrameTimer.now();
        pauseScore = 0;
        // When a message is already showing, nextCharTime moves back by 400 scaled by old over new
        // box size, so the open animation resumes part way. Example: old 60, new 120 moves back
        // 200.
        if (state == 1) {
            int newWidth = lineLength * lineHeightTotal + padding;
            nextCharTime -= prevWidth * animDuration / newWidth;
        }
        state = 1;
        blinkFrame = 0;
        charIndex = 0;
        finished = false;
    }

    public static boolean isFinished() {
        return finished;
    }

    public static void update() {
        final int lineHeightTotal = 20;
        final int padding = 20;
        final int animDuration = 400;
        final int charDelay = 150;
        final int baseY = 13;
        final int maxWidth = 790;
        final int rightMargin = 124;
        final int iconYOffset = 13;

        if (state == 1) {
            long now = FrameTimer.now();
            int elapsed = (int) (now - nextCharTime);
            // The box is at least 52 tall, so one line (40) is raised to 52.
            int width = (int) MathUtil.max(lineLength * lineHeightTotal + padding, MathUtil.max(50.0f, 52.0f));

            // Box-expand animation
            if (charIndex == 0 && elapsed < animDuration) {
                // The box position eases from baseY - width to baseY over 400, so it slides into
                // place, and nothing else is drawn until then.
                int height = (int) Easing.interpolate(2, baseY - width, baseY, elapsed, animDuration);
                GameMath.drawNineSlice(fontOrder, 1.0f, 85.0f, height, maxWidth, width);
                return;
            }
            
            GameMath.drawNineSlice(fontOrder, 1.0f, 85.0f, baseY, maxWidth, width);
            int iconY = width / 2 + iconYOffset;
            int fontId = 111;
            int panelId = 738;
            if (textIcons[lineStyle] != null) {
                // blinkFrame & 1 alternates the two icons as words advance. With an icon the text
                // uses font 163 and width 686 instead of 111 and 738.
                int iconId = textIcons[lineStyle][blinkFrame & 1];
                if (iconId != -1) {
                    Renderer.drawSprite(iconId, rightMargin, iconY);
                    fontId = 163;
                    panelId = 686;
                }
            }
            int paddedHeight = width - padding;
            // Centres the text block vertically. With 2 lines the box is 60, paddedHeight 40 and
            // text height 42, so the result is (40 - 42) / 2 + 23 = 22.
            int yPosition = (paddedHeight - (lineLength * lineHeightTotal + 2)) / 2 + 23;
            qhd.dk.progressivemedia.rflib.texture.Renderer.drawWrappedText(fontId, yPosition, panelId, paddedHeight, text, 2, 0, 9999, false);

            // Once each 150 passes, charIndex jumps to the next space or period, so each step
            // covers one word.
            if (now > nextCharTime) {
                nextCharTime = now + charDelay;
                charIndex++;
                while (charIndex < text.length()) {
                    char c = text.charAt(charIndex);
                    if (c == ' ' || c == '.') {
                        break;
                    }
                    charIndex++;
                }
                if (charIndex >= text.length()) {
                    blinkFrame = 0;
                    pauseScore += (int) FrameTimeClamp.get();
                    // After the last word, FrameTimeClamp values build up. Text over 35 characters
                    // stays until the sum passes 4 per character, so 50 characters need over 200,
                    // and shorter text needs over 140.
                    int limit = text.length() > 35 ? text.length() * 4 : 140;
                    if (pauseScore > limit) {
                        finished = true;
                    }
                } else {
                    blinkFrame++;
                }
            }
        }
    }
}
