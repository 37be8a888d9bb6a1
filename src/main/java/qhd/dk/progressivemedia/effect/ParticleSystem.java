/*
 * Draws repeatable particle effects from a table of 21 presets, built once by initPresets and
 * chosen by index through drawPreset. emit reseeds the instance's generator to zero, so every
 * particle gets the same random numbers on each call and a frame depends only on the time passed
 * in. Each particle follows a cubic curve through four jittered control points. Its alpha,
 * rotation and size values are interpolated linearly over three equal thirds of its progress
 * before Renderer.drawSprite draws it.
 */
package qhd.dk.progressivemedia.effect;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.game.MathUtil;
import qhd.game.Renderer;

public final class ParticleSystem {
   /**
    * Generator state, reset to zero at the start of every emit and then advanced nine times per
    * particle: once for its start offset and twice for each of its four control points.
    */
   private long seed;
   private int spriteId;
   private float emitRate;
   /**
    * emit starts a particle's progress at emitRate times the time, plus spawnSpread times a random
    * value in [0, 1). A negative spread delays particles, and exactly 1.0 makes the effect loop.
    */
   private float spawnSpread;
   private int particleCount;
   /**
    * For each control point, -1 or the index of an earlier point whose random offset is added to
    * it. Every preset names only earlier points, which emit needs because it reads that point's
    * value already computed for the current particle.
    */
   private int[] anchorIndex;
   private float[] xBase;
   private float[] yBase;
   private float[] xJitter;
   private float[] yJitter;
   /**
    * alphaCurve, scaleCurve and lifeCurve each hold four keys. emit blends neighbouring keys and
    * passes the results to drawSprite as the values it names alpha, rotation and size, with size
    * also multiplied by sizeFactor.
    */
   private float[] alphaCurve;
   private float[] lifeCurve;
   private float[] scaleCurve;
   private static boolean initialized = false;
   private static ParticleSystem[] presets;

   /**
    * The initialized flag makes repeat calls do nothing. Every index from 0 to 20 gets a preset,
    * so drawPreset accepts exactly that range once this has run.
    */
   public static void initPresets() {
      if (!initialized) {
         presets = new ParticleSystem[21];
         presets[1] = new ParticleSystem(93, 0.0002F, 10, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, -20.0F, -100.0F, -200.0F}, new float[]{100.0F, 20.0F, 50.0F, 100.0F}, new float[]{10.0F, 2.0F, 5.0F, 5.0F}, new float[]{1.0F, 1.0F, 0.8F, 0.0F}, new float[]{0.0F, 0.05F, 0.1F, 0.15F}, new float[]{0.3F, 0.8F, 1.0F, 1.5F}, new int[]{-1, 0, 0, 0});
         presets[0] = new ParticleSystem(94, 0.00006F, 12, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{200.0F, 600.0F, 1000.0F, 400.0F}, new float[]{200.0F, 600.0F, 1000.0F, 400.0F}, new float[]{0.0F, 0.65F, 0.55F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.1F, 0.5F, 0.5F, 0.1F}, new int[]{-1, -1, -1, -1});
         presets[2] = new ParticleSystem(95, 0.0002F, 20, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, -100.0F, -200.0F, -300.0F}, new float[]{400.0F, 150.0F, 150.0F, 10.0F}, new float[]{10.0F, 10.0F, 10.0F, 10.0F}, new float[]{1.0F, 1.0F, 0.8F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.1F, 0.3F, 0.5F, 0.7F}, new int[]{-1, 0, 0, 0});
         presets[3] = new ParticleSystem(95, 0.0002F, 10, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, -20.0F, -40.0F, -80.0F}, new float[]{250.0F, 80.0F, 80.0F, 10.0F}, new float[]{10.0F, 10.0F, 10.0F, 10.0F}, new float[]{1.0F, 1.0F, 0.8F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.1F, 0.25F, 0.4F, 0.6F}, new int[]{-1, 0, 0, 0});
         presets[4] = new ParticleSystem(94, 0.0003F, 50, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, -200.0F, -300.0F, 0.0F}, new float[]{1.0F, 50.0F, 100.0F, 50.0F}, new float[]{1.0F, 10.0F, 10.0F, 10.0F}, new float[]{1.0F, 1.0F, 0.8F, 0.0F}, new float[]{0.0F, 0.1F, -0.1F, 0.0F}, new float[]{0.1F, 0.5F, 0.5F, 0.5F}, new int[]{-1, 0, 1, 1});
         presets[5] = new ParticleSystem(108, 0.0002F, 50, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{-400.0F, -100.0F, 100.0F, 400.0F}, new float[]{800.0F, 1000.0F, 1000.0F, 800.0F}, new float[]{20.0F, 50.0F, 50.0F, 50.0F}, new float[]{1.0F, 1.0F, 1.0F, 0.0F}, new float[]{0.0F, 0.1F, -0.1F, 0.0F}, new float[]{0.5F, 0.6F, 0.4F, 0.1F}, new int[]{-1, -1, -1, -1});
         presets[6] = new ParticleSystem(108, 0.0001F, 20, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{-400.0F, -150.0F, 150.0F, 400.0F}, new float[]{800.0F, 400.0F, 400.0F, 50.0F}, new float[]{10.0F, 100.0F, 100.0F, 10.0F}, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, new float[]{0.0F, 0.1F, -0.1F, 0.0F}, new float[]{0.4F, 0.5F, 0.4F, 0.5F}, new int[]{-1, 0, 0, 0});
         presets[7] = new ParticleSystem(103, 0.0005F, 50, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 1.0F}, new float[]{100.0F, 1.0F, 1.0F, 1.0F}, new float[]{100.0F, 1.0F, 1.0F, 1.0F}, new float[]{0.5F, 1.0F, 1.0F, 1.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.2F, 0.6F, 0.6F, 0.6F}, new int[]{-1, -1, -1, -1});
         presets[8] = new ParticleSystem(97, 0.0003F, 10, 0.15F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, -20.0F, -40.0F}, new float[]{20.0F, 70.0F, 20.0F, 20.0F}, new float[]{20.0F, 70.0F, 20.0F, 20.0F}, new float[]{0.5F, 1.0F, 0.2F, 0.01F}, new float[]{0.0F, -0.1F, 0.1F, 0.2F}, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, new int[]{-1, -1, 1, 1});
         presets[9] = new ParticleSystem(94, 0.0005F, 50, 0.1F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 1.0F}, new float[]{1000.0F, 80.0F, 10.0F, 5.0F}, new float[]{1000.0F, 80.0F, 10.0F, 5.0F}, new float[]{0.01F, 0.5F, 1.0F, 0.1F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{1.0F, 0.6F, 0.5F, 0.4F}, new int[]{-1, -1, -1, -1});
         presets[14] = new ParticleSystem(101, 0.008F, 1, 0.1F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.1F, 0.1F, 0.1F, 0.1F}, new float[]{0.1F, 0.1F, 0.1F, 0.1F}, new float[]{0.1F, 0.7F, 0.1F, 0.1F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.1F, 3.0F, 5.0F, 7.0F}, new int[]{-1, -1, -1, -1});
         presets[15] = new ParticleSystem(101, 0.004F, 1, 0.1F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.1F, 0.1F, 0.1F, 0.1F}, new float[]{0.1F, 0.1F, 0.1F, 0.1F}, new float[]{0.1F, 0.3F, 0.5F, 0.1F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.1F, 3.0F, 5.0F, 7.0F}, new int[]{-1, -1, -1, -1});
         presets[10] = new ParticleSystem(93, 0.001F, 80, 0.1F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, -10.0F}, new float[]{10.0F, 500.0F, 20.0F, 10.0F}, new float[]{10.0F, 500.0F, 20.0F, 10.0F}, new float[]{0.5F, 1.0F, 0.8F, 0.001F}, new float[]{0.0F, 0.1F, 0.2F, 0.2F}, new float[]{1.0F, 1.0F, 1.0F, 1.2F}, new int[]{-1, -1, 1, 1});
         presets[11] = new ParticleSystem(98, 0.002F, 20, -0.4F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, -50.0F, -75.0F, -90.0F}, new float[]{10.0F, 30.0F, 60.0F, 30.0F}, new float[]{5.0F, 5.0F, 5.0F, 5.0F}, new float[]{1.0F, 1.0F, 0.6F, 0.0F}, new float[]{0.0F, 0.1F, -0.1F, 0.0F}, new float[]{0.5F, 1.0F, 1.0F, 1.0F}, new int[]{-1, 0, 1, 1});
         presets[12] = new ParticleSystem(99, 0.003F, 20, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 200.0F, 300.0F, 400.0F}, new float[]{15.0F, 50.0F, 150.0F, 200.0F}, new float[]{1.0F, 10.0F, 10.0F, 10.0F}, new float[]{1.0F, 1.0F, 0.8F, 0.0F}, new float[]{0.0F, 0.1F, -0.1F, 0.0F}, new float[]{2.0F, 1.2F, 0.8F, 0.1F}, new int[]{-1, 0, 1, 1});
         presets[13] = new ParticleSystem(100, 0.0002F, 14, 1.0F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{-200.0F, -150.0F, -40.0F, -30.0F}, new float[]{120.0F, 100.0F, 50.0F, 150.0F}, new float[]{250.0F, 200.0F, 80.0F, 60.0F}, new float[]{0.01F, 0.8F, 1.0F, 0.01F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.2F, 0.6F, 0.5F, 0.2F}, new int[]{-1, -1, -1, -1});
         presets[16] = new ParticleSystem(102, 0.001F, 20, -0.9F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, -250.0F, -300.0F, 0.0F}, new float[]{50.0F, 300.0F, 100.0F, 50.0F}, new float[]{50.0F, 10.0F, 10.0F, 10.0F}, new float[]{0.01F, 1.0F, 0.8F, 0.0F}, new float[]{0.0F, 1.0F, 2.0F, 3.0F}, new float[]{0.8F, 0.9F, 1.0F, 1.0F}, new int[]{-1, 0, 1, 1});
         presets[17] = new ParticleSystem(125, 0.0004F, 1, -0.01F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, new float[]{0.01F, 1.0F, 1.0F, 0.01F}, new float[]{0.0F, 0.0F, 0.25F, 0.25F}, new float[]{0.01F, 1.0F, 1.0F, 0.01F}, new int[]{-1, -1, -1, -1});
         presets[18] = new ParticleSystem(93, 0.0012F, 25, -0.7F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, -35.0F, -50.0F, -100.0F}, new float[]{15.0F, 35.0F, 50.0F, 100.0F}, new float[]{1.0F, 10.0F, 10.0F, 10.0F}, new float[]{1.0F, 0.8F, 0.5F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.5F, 1.2F, 2.5F, 5.0F}, new int[]{-1, 0, 1, 1});
         presets[19] = new ParticleSystem(95, 0.0015F, 15, -0.2F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, -80.0F, -120.0F, 0.0F}, new float[]{80.0F, 160.0F, 50.0F, 5.0F}, new float[]{1.0F, 10.0F, 10.0F, 10.0F}, new float[]{1.0F, 1.0F, 0.8F, 0.0F}, new float[]{0.0F, 0.1F, -0.1F, 0.0F}, new float[]{0.1F, 0.5F, 0.5F, 0.5F}, new int[]{-1, 0, 1, 2});
         presets[20] = new ParticleSystem(94, 0.002F, 80, 0.1F, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F, -10.0F}, new float[]{10.0F, 400.0F, 20.0F, 10.0F}, new float[]{10.0F, 400.0F, 20.0F, 10.0F}, new float[]{0.5F, 0.8F, 0.4F, 0.001F}, new float[]{0.0F, 0.0F, 0.0F, 0.0F}, new float[]{1.0F, 1.0F, 1.0F, 1.4F}, new int[]{-1, -1, 1, 1});
         initialized = true;
      }
   }

   public static boolean drawPreset(int presetId, float time, float x, float y) {
      // Draws a preset with angle 0 and with scale and sizeFactor of 1; it returns true once no
      // particle of the preset is visible.
      return drawPreset(presetId, time, x, y, 0.0F, 1.0F, 1.0F);
   }

   public static boolean drawPreset(int presetId, float time, float x, float y, float angle, float scale, float sizeFactor) {
      return presets[presetId].emit(time, x, y, angle, scale, sizeFactor);
   }

   /**
    * Stores the given arrays themselves rather than copies. Each array needs at least four
    * entries, because emit reads indexes 0 to 3.
    */
   public ParticleSystem(int spriteId, float emitRate, int particleCount, float spawnSpread, float[] xBase, float[] yBase, float[] xJitter, float[] yJitter, float[] alphaCurve, float[] scaleCurve, float[] lifeCurve, int[] anchorIndex) {
      this.spriteId = spriteId;
      this.emitRate = emitRate;
      this.particleCount = particleCount;
      this.spawnSpread = spawnSpread;
      this.xBase = xBase;
      this.yBase = yBase;
      this.xJitter = xJitter;
      this.yJitter = yJitter;
      this.alphaCurve = alphaCurve;
      this.scaleCurve = scaleCurve;
      this.lifeCurve = lifeCurve;
      this.anchorIndex = anchorIndex;
   }

   // 48-bit linear congruential generator; reseeded on every emit so each frame produces the same particles
   private float nextRandom() {
      // The mask keeps the low 48 bits. The next line takes bits 32 to 47 as a 16-bit value and
      // divides by 65536, giving [0, 1). From seed 0 the first step gives seed 11, whose upper
      // bits are zero, so the first draw of every emit is 0.0.
      this.seed = (this.seed * 25214903917L + 11L) & 281474976710655L;
      return (float)((int)((this.seed >> 32) & 65535L)) / 65536.0F;
   }

   public final boolean emit(float time, float x, float y, float angle, float scale, float sizeFactor) {
      // Restarting from zero makes particle p draw the same nine numbers on every call, so the
      // same time always yields the same frame.
      this.seed = 0L;
      float[] pathX = new float[4];
      float[] pathY = new float[4];
      // Stays true only if no particle passes the visibility check below.
      boolean finished = true;
      scale *= 0.74999994F;
      float cos = MathUtil.cosTurns(angle);
      float sin = MathUtil.sinTurns(angle);

      for(int p = 0; p < this.particleCount; ++p) {
         // Example for preset 8 (emitRate 0.0003, spawnSpread 0.15): at time 3000, t is 0.9 plus
         // 0.15 times r, so the particle shows only while r < 2/3. From time 3334 every t is at
         // least 1.0002, and emit returns true.
         float t = this.emitRate * time + this.spawnSpread * this.nextRandom();

         int idx;
         for(idx = 0; idx < 4; ++idx) {
            // The factor (nextRandom() - 0.5) lies in [-0.5, 0.5), so xJitter 100 moves the point
            // by -50 up to just under 50.
            pathX[idx] = this.xBase[idx] + (this.nextRandom() - 0.5F) * this.xJitter[idx];
            pathY[idx] = this.yBase[idx] + (this.nextRandom() - 0.5F) * this.yJitter[idx];
            // an anchored control point is shifted by the random offset of its anchor
            if (this.anchorIndex[idx] >= 0) {
               // The added offset is the anchor's value minus its base, which already holds the
               // anchor's own shift. So with anchors {-1, 0, 1, 1}, points 2 and 3 inherit the
               // offsets of both points 1 and 0.
               pathX[idx] += pathX[this.anchorIndex[idx]] - this.xBase[this.anchorIndex[idx]];
               pathY[idx] += pathY[this.anchorIndex[idx]] - this.yBase[this.anchorIndex[idx]];
            }
         }

         // With spawnSpread exactly 1.0 every particle is drawn and t is wrapped below, so the
         // effect loops; otherwise only particles with t in [0, 1) are drawn. The random draws
         // above run for every particle either way, which keeps the sequence aligned.
         if (this.spawnSpread == 1.0F || !(t < 0.0F) && !(t >= 1.0F)) {
            if (t >= 1.0F) {
               // Keeps only the fraction, so t 2.3 becomes 0.3.
               t -= (float)((int)t);
            }

            // scale, already multiplied by a constant above, applies only to the curve offset; x
            // and y are added unscaled at the draw.
            float px = GameMath.cubicInterpolate(t, pathX[0], pathX[1], pathX[2], pathX[3]) * scale;
            float py = GameMath.cubicInterpolate(t, pathY[0], pathY[1], pathY[2], pathY[3]) * scale;
            // Uses the sin and cos computed once before the loop, and rotation is skipped for
            // angles in a narrow band around zero.
            if (angle > 0.001F || angle < -0.0001F) {
               float rotatedX = cos * px - sin * py;
               py = px * sin + py * cos;
               px = rotatedX;
            }

            // the three curve segments each cover a third of the particle's life
            t *= 3.0F;
            // t is below 1 in every drawn case, so idx is at most 2 and idx + 1 stays within the
            // four keys.
            idx = (int)t;
            t -= (float)idx;
            // Example for preset 1 at t 0.5: t becomes 1.5, giving idx 1 and fraction 0.5. Alpha
            // is then 1.0 + (0.8 - 1.0) * 0.5 = 0.9, and size is sizeFactor * (0.8 + 0.5 * 0.2) =
            // 0.9 * sizeFactor.
            float alpha = this.alphaCurve[idx] + (this.alphaCurve[idx + 1] - this.alphaCurve[idx]) * t;
            float rotation = this.scaleCurve[idx] + (this.scaleCurve[idx + 1] - this.scaleCurve[idx]) * t;
            float size = sizeFactor * (this.lifeCurve[idx] + t * (this.lifeCurve[idx + 1] - this.lifeCurve[idx]));
            Renderer.drawSprite(this.spriteId, px + x, py + y, false, rotation, alpha, size);
            finished = false;
         }
      }

      return finished;
   }
}
