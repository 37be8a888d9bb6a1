/*
 * Animates 50 drops across the level while flg is set, each moving between a To and a From point
 * and drawn through Camera. start with type 1 to 5 loads that type's textures and builds the drop
 * arrays. update then moves and draws every drop each frame, and stop unloads the textures and
 * frees the arrays. update and stop do nothing while flg is false.
 */
package qhd.dk.progressivemedia.effect;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.game2.LevelLoader;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.dk.progressivemedia.rflib.util.SeedRandom;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.FrameTimeClamp;
import qhd.game.RandomUtil;
import qhd.game.Renderer;

public final class RainEffect {
   private static float[] rainAlphaStart = null;
   private static int[] xFrom = null;
   private static int[] yFrom = null;
   private static int[] xTo = null;
   private static int[] yTo = null;
   private static int[] timer = null;
   private static int[] sprite = null;
   private static boolean flg = false;
   /**
    * Zero-based index into spriteId and frames, one below the type passed to start; it is -1
    * before any start.
    */
   private static int currentType = -1;
   private static int[] spriteId = new int[]{107, 108, 110, 111, 109};
   private static int[] frames = new int[]{1, 1, 1, 1, 1};

   public static void advance() {
      // Passes the one-based type that produced currentType, so this rebuilds the current rain.
      // Before any start it passes 0, which only leaves the effect off.
      start(currentType + 1);
   }

   public static void start(int type) {
      boolean enabled;
      // Type 0 or below only clears flg, leaving the arrays and textures as they were.
      if (type > 0) {
         enabled = true;
      } else {
         enabled = false;
      }

      flg = enabled;
      if (enabled) {
         // Types are one-based, so type 1 selects spriteId[0] and frames[0].
         --type;
         rainAlphaStart = new float[50];
         xFrom = new int[50];
         yFrom = new int[50];
         xTo = new int[50];
         yTo = new int[50];
         timer = new int[50];
         sprite = new int[50];
         TextureManager.loadRange(spriteId[type], frames[type]);

         for(int i = 0; i < 50; ++i) {
            rainAlphaStart[i] = (float)SeedRandom.nextShort() / 65535.0F;
            // The level extents are shifted right 16 bits into the integer units the drops use,
            // and positions are shifted back left by 16 before going to Camera.
            xTo[i] = GameMath.randomInRange(0, LevelLoader.extentX >> 16);
            yTo[i] = GameMath.randomInRange(0, LevelLoader.extentY >> 16);
            xFrom[i] = xTo[i] + RandomUtil.nextInt(5, 40);
            yFrom[i] = yTo[i] + RandomUtil.nextInt(-20, 50);
            sprite[i] = spriteId[type] + RandomUtil.nextInt(frames[type]);
         }

         currentType = type;
      }

   }

   public static void update() {
      if (flg) {
         int delta = (int)FrameTimeClamp.get();

         int y;
         for(int i = 0; i < 50; ++i) {
            // Every timer starts at 0 in start, so all drops cross their 1000 ms boundary on the
            // same frame.
            timer[i] += delta;
            if (timer[i] >= 1000) {
               timer[i] -= 1000;
               // keep moving while inside the level, otherwise respawn at the left or top edge
               if (xFrom[i] >= 0 && xFrom[i] <= LevelLoader.extentX >> 16 && yFrom[i] >= 0 && yFrom[i] <= LevelLoader.extentY >> 16) {
                  // For a continuing drop, the old From point becomes the new To point, and From
                  // moves on by the same random steps used at spawn.
                  xTo[i] = xFrom[i];
                  yTo[i] = yFrom[i];
                  xFrom[i] += RandomUtil.nextInt(5, 40);
                  yFrom[i] += RandomUtil.nextInt(-20, 50);
               } else {
                  if (GameMath.randomChance()) {
                     xTo[i] = 0;
                     yTo[i] = RandomUtil.nextInt(LevelLoader.extentY >> 16);
                  } else {
                     xTo[i] = RandomUtil.nextInt(LevelLoader.extentX >> 16);
                     yTo[i] = 0;
                  }

                  xFrom[i] = xTo[i] + RandomUtil.nextInt(5, 40);
                  yFrom[i] = yTo[i] + RandomUtil.nextInt(-20, 50);
               }
            }

            int x = (int)Easing.interpolate(0, xTo[i], xFrom[i], timer[i], 2000.0F);
            y = (int)Easing.interpolate(0, yTo[i], yFrom[i], timer[i], 2000.0F);
            // Grows by 0.01 plus a small random amount per frame rather than per millisecond,
            // wraps past 1, and is passed as drawRotated's last argument.
            rainAlphaStart[i] += 0.01F + (float)SeedRandom.nextShort() / 65535.0F * 0.01F;
            if (rainAlphaStart[i] >= 1.0F) {
               rainAlphaStart[i] -= 1.0F;
            }

            int screenX = Camera.worldToScreenX(x << 16, y << 16);
            // y is overwritten only after screenX is computed, because worldToScreenX still needs
            // the world y.
            y = Camera.worldToScreenY(x << 16, y << 16);
            Renderer.drawRotated(sprite[i], screenX, y, rainAlphaStart[i]);
         }
      }

   }

   public static void stop() {
      if (flg) {
         // currentType still holds the index used when the textures were loaded, so the same range
         // is unloaded.
         TextureManager.unloadRange(spriteId[currentType], frames[currentType]);
         rainAlphaStart = null;
         xFrom = null;
         yFrom = null;
         xTo = null;
         yTo = null;
         timer = null;
         sprite = null;
         flg = false;
      }

   }
}
