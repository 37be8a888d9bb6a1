/*
 * Draws sprite 31 at the screen position of each stored body index. It skips the body held in
 * Projectiles.targetB[28] and any body whose Bodies.flags entry is zero. init sizes the list and
 * set fills its slots.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.world.Camera;
import normal.util.Sprite;

public final class Markers {
    private static int[] ids;

    public static void render() {
        for (int i = 0; i < ids.length; i++) {
            int body = ids[i];
            if (body == Projectiles.targetB[28] || Bodies.flags[body] == 0) {
                continue;
            }

            int x = Bodies.xs[body];
            int y = Bodies.ys[body];
            Sprite.drawSprite(31, Camera.toScreenXExact(x, y), Camera.toScreenYExact(x, y));
        }
    }

    public static void init(int s) {
        ids = new int[s];
    }

    public static void set(int idx, int object) {
        ids[idx] = object;
    }
}
