/*
 * Keeps the last texture id, bound through GLES10, and a colour packed as 0xRRGGBB in static
 * fields; resetStates zeroes only the texture and leaves the colour as set.
 */
package dk.torlatro.android;

import android.opengl.GLES10;

/**
 * Stand-in for the native 2D batcher in librflib, which is not here. It keeps what callers read
 * back (the bound texture and the colour) and binds textures, so that the loaders upload to the
 * right one; the drawing calls are accepted and draw nothing.
 */
public final class PMGraphics {
    private static int texture;
    private static int color;

    public static void init() {
    }

    public static void resetStates() {
        texture = 0;
    }

    public static void reset2DBuffers() {
    }

    public static void flushBuffer() {
    }

    public static void setTargetSize(int width, int height) {
    }

    public static void setTexture(int id) {
        texture = id;
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, id);
    }

    public static int getTexture() {
        return texture;
    }

    public static void setColor(int r, int g, int b) {
        color = (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    public static int getColor() {
        return color;
    }

    public static void setTint(int r, int g, int b) {
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    }

    public static void drawCircle(int cx, int cy, int r) {
    }

    public static void fillCircle(int cx, int cy, int r) {
    }

    public static void fillRect(int x, int y, int w, int h) {
    }

    public static void drawImage(int tex, int blend, short w, short h, short pivotX, short pivotY, int u0, int v0, int u1, int v1,
            int x, int y, boolean mirror, int angle, int alpha, int scaleX, int scaleY) {
    }

    public static void drawImagef(int tex, int blend, short w, short h, short pivotX, short pivotY, int u0, int v0, int u1, int v1,
            float x, float y, boolean mirror, float turns, float alpha, float scaleX, float scaleY) {
    }
}
