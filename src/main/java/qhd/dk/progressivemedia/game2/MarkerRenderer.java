/*
 * Draws sprite 31 at the screen position of each listed body whose flags entry is nonzero,
 * skipping the body held in Bodies.targetIdB[28]; allocate must run before setEntry or
 * drawMarkers.
 */
package qhd.dk.progressivemedia.game2;

public final class MarkerRenderer {
    private static int[] markerIndices;

    public static void drawMarkers() {
        // Slots never set by setEntry hold 0, so they mark body 0.
        for (int k = 0; k < markerIndices.length; ++k) {
            int idx = markerIndices[k];
            if (idx != Bodies.targetIdB[28] && BodyState.flags[idx] != 0) {
                qhd.game.Renderer.drawSprite(31, qhd.dk.progressivemedia.camera.Camera.worldToScreenXf(BodyState.posX[idx], BodyState.posY[idx]), qhd.dk.progressivemedia.camera.Camera.worldToScreenYf(BodyState.posX[idx], BodyState.posY[idx]));
            }
        }
    }

    public static void allocate(int capacity) {
        markerIndices = new int[capacity];
    }

    public static void setEntry(int slot, int index) {
        markerIndices[slot] = index;
    }
}
