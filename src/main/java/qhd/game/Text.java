/*
 * Forwards text drawing to the rflib Renderer with float coordinates truncated to int.
 */
package qhd.game;

import qhd.dk.progressivemedia.rflib.texture.Renderer;

public final class Text {

    public static int drawWrappedText(float x, float y, float maxWidth, float maxHeight, String text, int color, int blendMode, boolean drawOnScreen) {
        // Passes 0 for the extra renderer argument and returns the renderer's int result.
        return Renderer.drawWrappedText((int) x, (int) y, (int) maxWidth, (int) maxHeight, text, color, 0, blendMode, drawOnScreen);
    }

    public static void drawText(float x, float y, String text, int color) {
        Renderer.drawText((int) x, (int) y, text, color);
    }
}
