/*
 * Sprite drawing overloads that fill in defaults (no flip, no rotation, alpha 1, scale 1) and all
 * lead to the eight-argument form.
 */
package qhd.game;

import qhd.dk.progressivemedia.rflib.texture.TextureManager;

public final class Renderer {

    /**
     * Green and blue level applied to the four specially tinted sprites, used by the
     * eight-argument drawSprite.
     */
    public static float tint;

    public static void drawSprite(int id, float x, float y) {
        drawSprite(id, x, y, false, 0.0F, 1.0F, 1.0F, 1.0F);
    }

    public static void drawSprite(int id, float x, float y, float scale) {
        drawSprite(id, x, y, false, 0.0F, 1.0F, scale, scale);
    }

    public static void drawSprite(int id, float x, float y, boolean flipped, float rotation, float alpha, float scale) {
        drawSprite(id, x, y, flipped, rotation, alpha, scale, scale);
    }

    public static void drawSprite(int id, float x, float y, boolean flipped, float rotation, float alpha, float scaleX, float scaleY) {
        // These four ids are drawn with red kept at full and green and blue set to tint, and then
        // the tint is reset to white so later sprites draw untinted.
        if (id == 174 || id == 179 || id == 181 || id == 183) {
            Tint.setTint(1.0F, tint, tint);
            TextureManager.drawSprite(id, x, y, flipped, rotation, alpha, scaleX, scaleY);
            Tint.setTint(1.0F, 1.0F, 1.0F);
        } else {
            TextureManager.drawSprite(id, x, y, flipped, rotation, alpha, scaleX, scaleY);
        }
    }

    public static void drawRotated(int id, float x, float y, float angleRad) {
        drawSprite(id, x, y, false, angleRad, 1.0F, 1.0F, 1.0F);
    }
}
