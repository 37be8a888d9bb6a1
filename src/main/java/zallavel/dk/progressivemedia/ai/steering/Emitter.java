/*
 * Relaunches particles from fixed emitters into the shared BodyState arrays. updateEmitters
 * advances one global clock. After an emitter's delay its fade counts down, and once the fade is
 * negative its current particle shrinks each call. When the particle is small enough it is
 * relaunched from the emitter with a random angle and spread, and the emitter moves to its next
 * slot.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.rflib.util.AngleTable;
import zallavel.dk.progressivemedia.rflib.util.RandomGenerator;

public final class Emitter {
  public static int[] xs; public static int[] ys; public static int[] counts; public static int[] indices; public static int[] limits;
  public static int[] speeds; public static float[] fades; public static int[] startSizes; public static int[] angleBases;
  public static int[] angleRanges; public static int[] spreadBases; public static int[] spreadRanges; public static float[] delays; public static float clock;
  public static void updateEmitters(float dt) {
    clock += dt;
    for (int i=0; i < counts.length; i++) {
      // A fade of -1 marks a fresh emitter: its delay becomes an absolute clock time, so a delay
      // of 500 with the clock at 120 fires after 620.
      if (fades[i] == -1f) { delays[i] += clock; fades[i] = 0f; }
      else if (clock > delays[i]) {
        fades[i] -= dt;
        // Stepping an exact -1 on to -2 keeps a counted-down fade from re-entering the
        // fresh-emitter branch.
        if (fades[i] == -1f) fades[i] = -2f;
        if (fades[i] < 0f) {
          // Radius is 16.16 fixed point and loses a quarter per call: 4<<16 becomes 3<<16, then
          // 2.25 units, and so on until it is under 1.0 (65536); then the fade is reloaded as
          // speed × 17.
          int p = indices[i]; BodyState.radius[p] -= BodyState.radius[p] / 4;
          if (BodyState.radius[p] < 65536) {
            fades[i] = speeds[i] * 17f; BodyState.active[p] = true; BodyState.flags[p] |= 4;
            BodyState.radius[p] = startSizes[i]; BodyState.posX[p] = xs[i]; BodyState.posY[p] = ys[i];
            int spread = spreadBases[i] + (RandomGenerator.nextBits16() % spreadRanges[i]);
            int angle = (angleBases[i] + (RandomGenerator.nextBits16() % angleRanges[i])) % 360;
            // prev is placed behind the emitter along the angle, scaled by spread, so the gap
            // pos−prev sets the direction the particle leaves in.
            BodyState.prevX[p] = xs[i] - ((AngleTable.sin(angle) >> 6) * spread);
            BodyState.prevY[p] = ys[i] - (spread * (AngleTable.cos(angle) >> 6));
            indices[i]++; if (indices[i] >= limits[i]) indices[i] = counts[i]; }
        }
      }}
  }
}
