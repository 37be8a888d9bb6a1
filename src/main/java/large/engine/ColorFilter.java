/*
 * Turns 0..1 colour components into the 0..255 tint that TextRenderer takes.
 */
package large.engine;

import large.dk.progressivemedia.rflib.texture.TextRenderer;

public final class ColorFilter {

    /**
     * Tints textured draws; 0..1 maps to 0..255.
     */
    public static void setColor(float r, float g, float b) {
        // The casts truncate, so 0.5 gives 127.
        TextRenderer.setTint((int) (255 * r), (int) (255 * g), (int) (255 * b));
    }
}
