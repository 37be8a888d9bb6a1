/*
 * Converts 0..1 channels to 0..255; 1.0 becomes 255 and 0.5 becomes 127.
 */
package qhd.game;

import qhd.dk.progressivemedia.rflib.texture.Renderer;

public final class Tint {

    public static void setTint(float red, float green, float blue) {
        Renderer.setTint((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F));
    }
}
