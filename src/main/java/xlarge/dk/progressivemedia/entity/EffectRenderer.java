/*
 * Draws sprite 31 at the camera-projected position of each listed body whose PhysicsWorld flag is
 * nonzero, skipping the body that matches Bodies.spriteB[28]. allocate must run before setIndex or
 * drawEffects.
 */
package xlarge.dk.progressivemedia.entity;

import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.effects.motion.Camera;

public final class EffectRenderer {

    /**
     * Holds one PhysicsWorld body index per slot and is sized by allocate.
     */
    private static int[] spriteIndex;

    public static void drawEffects() {
        for (int i = 0; i < spriteIndex.length; i++) {
            int idx = spriteIndex[i];
            if (idx == Bodies.spriteB[28]) {
                continue;
            }
            if (PhysicsWorld.flags[idx] != 0) {
                SpriteRenderer.drawSprite(31, Camera.toScreenXf(PhysicsWorld.posX[idx], PhysicsWorld.posY[idx]), Camera.toScreenYf(PhysicsWorld.posX[idx], PhysicsWorld.posY[idx]));
            }
        }
    }

    public static void allocate(int slots) {
        spriteIndex = new int[slots];
    }

    public static void setIndex(int slot, int index) {
        spriteIndex[slot] = index;
    }
}
