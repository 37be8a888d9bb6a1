/*
 * Fills three parallel arrays with 30 stars, each with a random position over a 960 by 540 area
 * and a random scale drawn from SeedRandom; clearStars sets all three arrays to null.
 */
package qhd.dk.progressivemedia.effect;

import qhd.dk.progressivemedia.rflib.util.SeedRandom;

public final class StarField {
   private static float[] xs;
   private static float[] ys;
   private static float[] scales;

   public static void initStars() {
      xs = new float[30];
      ys = new float[30];
      scales = new float[30];

      for(int i = 0; i < xs.length; ++i) {
         xs[i] = (float)SeedRandom.nextShort() / 65535.0F * 960.0F;
         ys[i] = (float)SeedRandom.nextShort() / 65535.0F * 540.0F;
         scales[i] = (float)SeedRandom.nextShort() / 65535.0F;
      }

   }

   public static void clearStars() {
      xs = null;
      ys = null;
      scales = null;
   }
}
