/*
 * Front end for drawing sprites through TextureBank. The shorter methods fill in the defaults (no
 * flip, rotation 0, brightness 1, scale 1) and then call drawSpriteFull. Four sprite indices are
 * drawn with a tint of red 1 and green and blue set to shade, and the tint is then set back to (1,
 * 1, 1).
 */
package zallavel.render;

import zallavel.dk.progressivemedia.rflib.texture.TextureBank;

public final class SpriteDraw {

    /**
     * Green and blue tint for the four shaded sprites; at the default of 0 their tint is (1, 0,
     * 0).
     */
    public static float shade = 0.0F;

    public static void drawSprite(int spriteIndex, float x, float y) {
        drawSpriteFull(spriteIndex, x, y, false, 0.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * A single scale is used for both axes.
     */
    public static void drawSpriteScaled(int spriteIndex, float x, float y, float scale) {
        drawSpriteFull(spriteIndex, x, y, false, 0.0F, 1.0F, scale, scale);
    }

    public static void drawSpriteScaledEx(int spriteIndex, float x, float y, boolean flipped, float rotation, float brightness, float scale) {
        drawSpriteFull(spriteIndex, x, y, flipped, rotation, brightness, scale, scale);
    }

    public static void drawSpriteFull(int spriteIndex, float x, float y, boolean flipped, float rotation, float brightness, float scaleX, float scaleY) {
        // Indices 174, 179, 181 and 183 take the tinted path; all other indices draw with whatever
        // tint is already set.
        if (spriteIndex != 174 && spriteIndex != 179 && spriteIndex != 181 && spriteIndex != 183) {
            TextureBank.drawEntry(spriteIndex, x, y, flipped, rotation, brightness, scaleX, scaleY);
        } else {
            // These sprites are tinted by the current shade
            Tint.setColor(1.0F, shade, shade);
            TextureBank.drawEntry(spriteIndex, x, y, flipped, rotation, brightness, scaleX, scaleY);
            // Resetting the tint to (1, 1, 1) keeps it from carrying into later draws.
            Tint.setColor(1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * The rotation is passed straight through in turns.
     */
    public static void drawSpriteRotated(int spriteIndex, float x, float y, float turns) {
        drawSpriteFull(spriteIndex, x, y, false, turns, 1.0F, 1.0F, 1.0F);
    }

}
