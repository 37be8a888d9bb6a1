/*
 * Float-coordinate front end to TextRenderer for plain and wrapped text.
 */
package zallavel.render;

import zallavel.dk.progressivemedia.rflib.texture.TextRenderer;

public final class TextDraw {

    /**
     * Coordinates are truncated to int; the text is drawn from its first character.
     */
    public static int drawWrappedText(float x, float y, float width, float height, String text, int font, int last, boolean center) {
        // Passes 0 as the start index and returns TextRenderer's result unchanged.
        return TextRenderer.drawWrapped((int) x, (int) y, (int) width, (int) height, text, font, 0, last, center);
    }

    public static void drawText(float x, float y, String text, int font) {
        // Truncates the coordinates to int and draws the text in one piece, with no wrapping.
        TextRenderer.drawText((int) x, (int) y, text, font);
    }

}
