/*
 * Scales each 0..1 float channel to a 0..255 integer and sets the result as the text renderer's
 * tint.
 */
package zallavel.render;

import zallavel.dk.progressivemedia.rflib.texture.TextRenderer;

public final class Tint {

    /**
     * The range 0..1 maps to 0..255 and is truncated, so 0.5 gives 127.
     */
    public static void setColor(float r, float g, float b) {
        TextRenderer.setTint((int) (255 * r), (int) (255 * g), (int) (255 * b));
    }

}
