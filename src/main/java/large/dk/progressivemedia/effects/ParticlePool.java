/*
 * Holds up to 20 running effects in parallel static arrays indexed by slot, with alive marking
 * which slots are in use. allocate must run before any other method, since each one reads these
 * arrays. spawn and spawnDelayed claim the lowest free slot, and advanceAll adds elapsed time to
 * every live age. updateAll draws each live slot through Emitter.playScaled at its
 * camera-converted position, and frees the slot once the emitter reports that nothing was drawn.
 */
package large.dk.progressivemedia.effects;

import large.dk.progressivemedia.scene.Camera;

public final class ParticlePool {
    private static int[] layers;
    private static int[] emitterIds;
    private static float[] ages;
    private static int[] kinds;
    private static boolean[] alive;
    private static float[] scales;
    private static float[] delays;

    public static void updateAll() {
        for (int i = 0; i < ParticlePool.alive.length; ++i) {
            if (ParticlePool.alive[i]) {
                final float worldToScreenXExact = Camera.worldToScreenXExact(ParticlePool.emitterIds[i], ParticlePool.layers[i]);
                final float worldToScreenYExact = Camera.worldToScreenYExact(ParticlePool.emitterIds[i], ParticlePool.layers[i]);
                // The stored scale, times Camera.scale, serves as both path scale and rotation
                // factor. The delays value is added to the camera angle.
                ParticlePool.alive[i] = !Emitter.playScaled(ParticlePool.kinds[i], ParticlePool.ages[i], worldToScreenXExact, worldToScreenYExact, Camera.getAngle() + ParticlePool.delays[i], ParticlePool.scales[i] * Camera.scale, ParticlePool.scales[i] * Camera.scale);
            }
        }
    }

    public static void advanceAll(final float n) {
        for (int i = 0; i < ParticlePool.alive.length; ++i) {
            if (ParticlePool.alive[i]) {
                final float[] ages = ParticlePool.ages;
                final int n2 = i;
                ages[n2] += n;
            }
        }
    }

    public static void spawn(final int n, final int n2, final int n3, final float n4) {
        spawnDelayed(n, n2, n3, n4, 0.0f);
    }

    /**
     * n is the preset index, and n2 and n3 go to the camera conversion. When all 20 slots are
     * alive, the request is dropped without notice.
     */
    public static void spawnDelayed(final int n, final int n2, final int n3, final float n4, final float n5) {
        int i = 0;
        while (i < ParticlePool.alive.length) {
            if (!ParticlePool.alive[i]) {
                ParticlePool.emitterIds[i] = n2;
                ParticlePool.layers[i] = n3;
                ParticlePool.ages[i] = 0.0f;
                ParticlePool.kinds[i] = n;
                ParticlePool.scales[i] = n4;
                ParticlePool.delays[i] = n5;
                ParticlePool.alive[i] = true;
                break;
            }
            ++i;
        }
    }

    public static void allocate() {
        ParticlePool.emitterIds = new int[20];
        ParticlePool.layers = new int[20];
        ParticlePool.ages = new float[20];
        ParticlePool.kinds = new int[20];
        ParticlePool.alive = new boolean[20];
        ParticlePool.scales = new float[20];
        ParticlePool.delays = new float[20];
    }
}
