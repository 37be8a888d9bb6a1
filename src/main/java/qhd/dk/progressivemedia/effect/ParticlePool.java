/*
 * Keeps a fixed pool of twenty particle effects in parallel arrays indexed by slot. spawn or
 * spawnParticle fills a free slot, advanceTimers ages the active slots, and updateAll projects
 * each slot's world position through Camera and draws it with ParticleSystem.drawPreset. A slot is
 * freed when its preset reports completion. initPool must run before any other method, because
 * until then the arrays are null.
 */
package qhd.dk.progressivemedia.effect;

import qhd.dk.progressivemedia.camera.Camera;

public final class ParticlePool {
    private static int[] targetX;
    private static int[] targetY;
    private static int[] kind;
    private static boolean[] active;
    private static float[] age;
    private static float[] speed;
    /**
     * Holds the seed given to spawnParticle; updateAll adds it to the camera angle when drawing.
     */
    private static float[] lifetime;

    public static void updateAll() {
        for (int slot = 0; slot < active.length; slot++) {
            if (active[slot]) {
                // The stored world coordinates are projected again on every call, so a particle
                // stays fixed to its world spot while the camera moves.
                float screenX = Camera.worldToScreenXf(targetX[slot], targetY[slot]);
                float screenY = Camera.worldToScreenYf(targetX[slot], targetY[slot]);
                // a slot is freed once its preset reports it has finished
                active[slot] = !ParticleSystem.drawPreset(
                    kind[slot],
                    age[slot],
                    screenX,
                    screenY,
                    Camera.getAngle() + lifetime[slot],
                    speed[slot] * Camera.zoom,
                    speed[slot] * Camera.zoom
                );
            }
        }
    }

    public static void advanceTimers(float units) {
        for (int slot = 0; slot < active.length; slot++) {
            if (active[slot]) {
                age[slot] += units;
            }
        }
    }

    public static void spawn(int type, int x, int y, float particleSpeed) {
        spawnParticle(type, x, y, particleSpeed, 0.0f);
    }

    public static void spawnParticle(int type, int x, int y, float particleSpeed, float seed) {
        // Takes the lowest-numbered inactive slot; when all twenty are active the request is
        // dropped without any signal.
        for (int slot = 0; slot < active.length; slot++) {
            if (!active[slot]) {
                targetX[slot] = x;
                targetY[slot] = y;
                kind[slot] = type;
                age[slot] = 0.0f;
                speed[slot] = particleSpeed;
                lifetime[slot] = seed;
                active[slot] = true;
                return;
            }
        }
    }

    public static void initPool() {
        targetX = new int[20];
        targetY = new int[20];
        age = new float[20];
        kind = new int[20];
        active = new boolean[20];
        speed = new float[20];
        lifetime = new float[20];
    }
}
