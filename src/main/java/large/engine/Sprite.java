/*
 * Draws sprites by id through one full overload, which the shorter overloads fill in with no flip,
 * no rotation and full alpha. Four ids are drawn under a tint set from the static tint field.
 */
package large.engine;

import large.dk.progressivemedia.rflib.texture.SpriteSheet;

public final class Sprite {

    /**
     * Green and blue tint, 0..1, for sprites 174, 179, 181 and 183.
     */
    public static float tint;

    public static void draw(int id, float x, float y) {
        draw(id, x, y, false, 0.0F, 1.0F, 1.0F, 1.0F);
    }

    public static void draw(int id, float x, float y, float s) {
        // One scale s is used for both axes.
        draw(id, x, y, false, 0.0F, 1.0F, s, s);
    }

    public static void drawRotated(int id, float x, float y, float turns) {
        // Rotation is in turns, like MathUtil.
        draw(id, x, y, false, turns, 1.0F, 1.0F, 1.0F);
    }

    public static void draw(int id, float x, float y, boolean flip, float rotation, float alpha, float s) {
        draw(id, x, y, flip, rotation, alpha, s, s);
    }

    public static void draw(int id, float x, float y, boolean flip, float rotation, float alpha, float scaleX, float scaleY) {
        // these sprites keep full red; the tint is reset to white afterwards
        if (id == 174 || id == 179 || id == 181 || id == 183) {
            // With tint 0.5, these sprites are drawn in colour (1, 0.5, 0.5).
            ColorFilter.setColor(1.0F, tint, tint);
            SpriteSheet.drawSpriteScaled(id, x, y, flip, rotation, alpha, scaleX, scaleY);
            ColorFilter.setColor(1.0F, 1.0F, 1.0F);
        } else {
            SpriteSheet.drawSpriteScaled(id, x, y, flip, rotation, alpha, scaleX, scaleY);
        }
    }
}
