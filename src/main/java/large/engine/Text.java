/*
 * Draws text through TextRenderer, truncating float positions and box sizes to whole pixels.
 */
package large.engine;

import large.dk.progressivemedia.rflib.texture.TextRenderer;

public final class Text {

    public static void draw(float x, float y, String text, int font) {
        TextRenderer.drawString((int) x, (int) y, text, font);
    }

    /**
     * Draws word-wrapped text in the box; returns the index where drawing stopped.
     */
    public static int draw(float x, float y, float width, float height, String text, int font, int maxLength, boolean centred) {
        // The fixed 0 is passed through to drawWrapped ahead of maxLength.
        return TextRenderer.drawWrapped((int) x, (int) y, (int) width, (int) height, text, font, 0, maxLength, centred);
    }
}
