/*
 * Draws sprite 31 at the screen position of each body listed through allocate and setIndex, which
 * must run before drawMarkers.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.render.SpriteDraw;

// Renders small sprite indicators over specific bodies.
public final class MarkerRenderer {
    private static int[] indices;

    public static void drawMarkers() {
        int slot = 0;
        while (slot < indices.length) {
            int bodyIndex = indices[slot];
            // Skips the body held in ObjectPhysics.targetB[28] and any body whose flags are zero.
            if (bodyIndex != ObjectPhysics.targetB[28] && BodyState.flags[bodyIndex] != 0) {
                float screenX = Camera.worldToScreenXFloat(BodyState.posX[bodyIndex], BodyState.posY[bodyIndex]);
                float screenY = Camera.worldToScreenYFloat(BodyState.posX[bodyIndex], BodyState.posY[bodyIndex]);
                SpriteDraw.drawSprite(31, screenX, screenY);
            }

            ++slot;
        }
    }

    public static void allocate(int size) {
        indices = new int[size];
    }

    public static void setIndex(int slot, int bodyIndex) {
        indices[slot] = bodyIndex;
    }
}
