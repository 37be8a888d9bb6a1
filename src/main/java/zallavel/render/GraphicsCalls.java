/*
 * Thin float-to-int adapters over TextRenderer's shape and colour calls; each cast truncates
 * toward zero, so -1.7 becomes -1.
 */
package zallavel.render;

import zallavel.dk.progressivemedia.rflib.texture.TextRenderer;

public final class GraphicsCalls {

    public static void fillScreen() {
        // Fills a fixed 854 by 480 area starting at the origin.
        TextRenderer.fillScreen(0, 0, 854, 480);
    }

    public static void fillCircle(float x, float y, float diameter) {
        TextRenderer.fillCircle((int) x, (int) y, (int) diameter);
    }

    public static void drawLine(float x1, float y1, float x2, float y2) {
        TextRenderer.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
    }

    public static void fillTriangle(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y) {
        TextRenderer.fillTriangle((int) p1x, (int) p1y, (int) p2x, (int) p2y, (int) p3x, (int) p3y);
    }

    public static void setColorHex(int rgb) {
        // Bits above the 24-bit RGB value are cleared, so 0xFF123456 becomes 0x123456.
        TextRenderer.setColorPacked(0x00FFFFFF & rgb);
    }

    public static void setColorComponents(int red, int green, int blue) {
        TextRenderer.setColor(red, green, blue);
    }

}
