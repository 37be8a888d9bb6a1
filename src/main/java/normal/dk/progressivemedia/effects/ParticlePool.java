/*
 * Keeps a fixed pool of effect slots in parallel static arrays indexed by slot, filled by spawn
 * and cleared once updateAll's playback reports completion. init must run first; ageAll advances
 * live slots, and updateAll draws them.
 */
package normal.dk.progressivemedia.effects;

import normal.dk.progressivemedia.world.Camera;

public final class ParticlePool {
  private static int[] spriteIds;
  private static int[] frames;
  private static int[] kinds;
  private static boolean[] active;
  private static float[] ages;
  private static float[] speeds;
  private static float[] offsets;
  public static void updateAll() {
    for (int i = 0; i < active.length; i++) {
      if (active[i]) {
        // Position is recomputed from sprite and frame on every update, so an effect follows its
        // source.
        float x = Camera.toScreenXExact(spriteIds[i],
            frames[i]);
        float y = Camera.toScreenYExact(spriteIds[i],
            frames[i]);
        // A slot is freed once its effect reports that it has finished
        active[i] = !ParticleEmitter.playScaled(
            kinds[i],
            ages[i],
            x,
            y,
            Camera.getRotation() + offsets[i],
            speeds[i] * Camera.zoom,
            speeds[i] * Camera.zoom);
      }
    }
  }
  public static void ageAll(float dt) {
    for (int i = 0; i < active.length; i++) {
      if (active[i]) {
        ages[i] += dt;
      }
    }
  }
  public static void spawn(int kind, int spriteId, int frame,
                           float speed) {
    // A zero offset keeps the effect's rotation equal to the camera's.
    spawn(kind, spriteId, frame, speed, 0.0F);
  }
  public static void spawn(
      int kind, int spriteId, int frame, float speed, float offset) {
    // Takes the first free slot; with all 20 active, the spawn is dropped.
    for (int i = 0; i < active.length; i++) {
      if (!active[i]) {
        spriteIds[i] = spriteId;
        frames[i] = frame;
        ages[i] = 0.0F;
        kinds[i] = kind;
        speeds[i] = speed;
        offsets[i] = offset;
        active[i] = true;
        break;
      }
    }
  }
  public static void init() {
    // Every array must share this length, since all loops bound on active.length.
    spriteIds = new int[20];
    frames = new int[20];
    ages = new float[20];
    kinds = new int[20];
    active = new boolean[20];
    speeds = new float[20];
    offsets = new float[20];
  }
}
