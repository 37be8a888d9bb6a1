/*
 * Float-to-int wrappers over TextRenderer's fill and shape calls for the 800x480 screen, plus two
 * ways to set the draw colour.
 */
package large.engine;

import large.dk.progressivemedia.rflib.texture.TextRenderer;

public final class ScreenFill {

    public static void fill() {
        // covers the 800x480 logical screen
        TextRenderer.fillScreen(0, 0, 800, 480);
    }

    public static void setColor(int rgb) {
        // The mask drops the top byte, so 0xFF336699 passes on as 0x336699.
        TextRenderer.setColorPacked(rgb & 0xFFFFFF);
    }

    public static void setRgb(int r, int g, int b) {
        TextRenderer.setColorRgb(r, g, b);
    }

    public static void drawLine(float x1, float y1, float x2, float y2) {
        // The casts truncate toward zero, so 10.9 draws at 10 and -0.5 at 0.
        TextRenderer.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
    }

    public static void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        TextRenderer.fillTriangle((int) x1, (int) y1, (int) x2, (int) y2, (int) x3, (int) y3);
    }

    public static void fillCircle(float x, float y, float radius) {
        // The radius is truncated too, so 2.9 draws as 2.
        TextRenderer.fillCircle((int) x, (int) y, (int) radius);
    }
}
