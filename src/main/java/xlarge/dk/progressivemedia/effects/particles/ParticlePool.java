/*
 * Keeps a fixed pool of up to 20 particles anchored to sprite positions, stored as parallel arrays
 * that share one slot index. allocate must run before any other method, because every array starts
 * out null. spawn and spawnWithLife fill a free slot, ageAll advances the age of each live slot,
 * and updateAll draws each live slot through the camera transform and frees the slot when the
 * emitter reports it finished.
 */
package xlarge.dk.progressivemedia.effects.particles;

import xlarge.dk.progressivemedia.effects.motion.Camera;

public final class ParticlePool {
    private static int[] spriteIds;
    private static int[] subIds;
    private static float[] ages;
    private static int[] kinds;
    private static boolean[] alive;
    private static float[] speeds;
    private static float[] lifetimes;

    public static void updateAll() {
        for (int i = 0; i < alive.length; i++) {
            if (alive[i]) {
                // The anchor is converted to screen space each frame, so particles follow both the
                // sprite and the camera.
                float sx = Camera.toScreenXf(spriteIds[i], subIds[i]);
                float sy = Camera.toScreenYf(spriteIds[i], subIds[i]);
                // The value stored as lifetime is added to the camera rotation here, and the speed
                // is scaled by the camera scale on both axes; a true result from the emitter marks
                // the slot free for reuse.
                alive[i] = !ParticleEmitter.emitTransformed(kinds[i], ages[i], sx, sy, Camera.getRotation() + lifetimes[i], speeds[i] * Camera.scale, speeds[i] * Camera.scale);
            }
        }
    }

    public static void ageAll(float v) {
        for (int i = 0; i < alive.length; i++) {
            if (alive[i]) ages[i] += v;
        }
    }

    public static void spawn(int kind, int spriteId, int subId, float speed) {
        spawnWithLife(kind, spriteId, subId, speed, 0.0f);
    }

    public static void spawnWithLife(int kind, int spriteId, int subId, float speed, float lifetime) {
        // Takes the first free slot; when all 20 are live the request is dropped without any
        // signal.
        for (int i = 0; i < alive.length; i++) {
            if (!alive[i]) {
                spriteIds[i] = spriteId;
                subIds[i] = subId;
                ages[i] = 0.0f;
                kinds[i] = kind;
                speeds[i] = speed;
                lifetimes[i] = lifetime;
                alive[i] = true;
                break;
            }
        }
    }

    public static void allocate() {
        spriteIds = new int[20];
        subIds = new int[20];
        ages = new float[20];
        kinds = new int[20];
        alive = new boolean[20];
        speeds = new float[20];
        lifetimes = new float[20];
    }
}
