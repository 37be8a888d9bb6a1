/*
 * Float wrappers over the rflib texture Renderer's drawing calls; the casts truncate toward zero,
 * so 2.9 draws at 2.
 */
package qhd.game;

import qhd.dk.progressivemedia.rflib.texture.Renderer;

/**
 * Primitive drawing helpers that convert float coordinates to int.
 */
public final class Primitives {

    public static void fillScreen() {
        // Fills a fixed 960x540 rectangle from the origin.
        Renderer.fillRect(0, 0, 960, 540);
    }

    public static void fillCircle(float x, float y, float radius) {
        Renderer.fillCircle((int) x, (int) y, (int) radius);
    }

    public static void drawLine(float x1, float y1, float x2, float y2) {
        Renderer.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
    }

    public static void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        Renderer.fillTriangle((int) x1, (int) y1, (int) x2, (int) y2, (int) x3, (int) y3);
    }

    public static void setColorPacked(int rgbPacked) {
        // Masks off the top byte, so 0x80FF0000 passes as 0xFF0000.
        Renderer.setColorPacked(0xFFFFFF & rgbPacked);
    }

    public static void setColor(int r, int g, int b) {
        Renderer.setColor(r, g, b);
    }
}
