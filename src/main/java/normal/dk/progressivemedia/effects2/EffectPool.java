/*
 * Holds two sprite animations built from a fixed id table and draws one of them at a world point
 * through the camera. init must run before update, render or reset, and dispose undoes init.
 * render uses the second animation when the given flag equals LevelLoader.startFlag, and the first
 * one for any other flag.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.animation.SpriteAnimation;
import normal.dk.progressivemedia.world.Camera;

public final class EffectPool {
    private static short[] ids = {-24548, 16371};
    private static SpriteAnimation[] pool;

    public static void init() {
        pool = new SpriteAnimation[ids.length];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = SpriteAnimation.create(ids[i]);
            // applyBackward here is paired with the applyForward call that dispose makes on each
            // animation before dropping it.
            pool[i].applyBackward();
        }
    }

    public static void update(float dt) {
        for (int i = 0; i < pool.length; i++) {
            pool[i].update((int) dt);
        }
    }

    public static void render(int flag, int worldX, int worldY) {
        float screenX = Camera.toScreenXExact(worldX, worldY);
        float screenY = Camera.toScreenYExact(worldX, worldY);
        // Index 1 is used only on an exact match with startFlag, and every other flag value falls
        // back to index 0.
        int index = LevelLoader.startFlag == flag ? 1 : 0;
        pool[index].drawScaled(screenX, screenY, Camera.getRotation(), 1.0f, Camera.zoom);
    }

    public static void dispose() {
        if (pool != null) {
            for (int i = 0; i < pool.length; i++) {
                pool[i].applyForward();
                pool[i] = null;
            }
            pool = null;
        }
    }

    public static void reset() {
        for (int i = 0; i < pool.length; i++) {
            pool[i].reset(0);
        }
    }
}
