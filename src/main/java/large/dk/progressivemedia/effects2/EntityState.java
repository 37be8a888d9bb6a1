/*
 * Stores every physics entity as parallel static arrays indexed by entity number, with positions
 * in 16.16 fixed point. integrate runs a Verlet step with friction, and resolveCollisions
 * separates overlapping boxes. allocate must run first, then initEntity for each index. Entities 0
 * to 8 are handled apart from the rest: small horizontal drift is cancelled, speed is clamped,
 * friction depends on Spinner and Config state, and they collide with every later entity whether
 * alive or not.
 */
package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.game.GameScreen;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.Interactions;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.tables.LcgRandom;

public final class EntityState {
   public static int count;
   public static int[] posX;
   public static int[] posY;
   public static int[] radius;
   public static int[] maxRadius;
   public static int[] prevX;
   public static int[] prevY;
   public static int[] flags;
   public static int[] scales;
   public static byte[] kinds;
   public static boolean[] alive;
   public static int[] lifeTimer;
   public static int[] spriteIds;
   public static float[] interpolation;
   private static int[] spriteTable = new int[]{176, 173, 174, 193, 194, 244};

   /**
    * Uses square boxes with a half-width of radius, and the second entity must have flag bit 2.
    * Entities from 9 on are tested only when alive, and only against entities after them.
    */
   public static void resolveCollisions() {
      // Cleared before the pass. Because EntityUpdater runs integrate first, integrate sees
      // whatever value the previous pass left.
      Config.flagP = false;
      Config.frameCounter = -1;

      // the first 9 entities collide with everything after them
      for (int first = 0; first < 9; first++) {
         for (int second = first + 1; second < count; second++) {
            if ((flags[second] & 2) > 0
               && posX[first] - radius[first] < posX[second] + radius[second]
               && posX[first] + radius[first] > posX[second] - radius[second]
               && posY[first] - radius[first] < posY[second] + radius[second]
               && posY[first] + radius[first] > posY[second] - radius[second]) {
               // A flag-32 entity touched by one of entities 0 to 8 becomes
               // GameScreen.selectedUnit instead of being pushed.
               if ((flags[second] & 32) > 0) {
                  GameScreen.selectedUnit = second;
               } else if (Spinner.lockIndex != second) {
                  // Pairs involving entities 0 to 8 separate with strength 65535, and later pairs
                  // use 55000.
                  Tether.resolve(first, second, radius[first] + radius[second], 65535, 3, true);
               }
            }
         }
      }

      for (int first = 9; first < count; first++) {
         if (alive[first]) {
            for (int second = first + 1; second < count; second++) {
               if ((flags[second] & 2) > 0
                  && posX[first] - radius[first] < posX[second] + radius[second]
                  && posX[first] + radius[first] > posX[second] - radius[second]
                  && posY[first] - radius[first] < posY[second] + radius[second]
                  && posY[first] + radius[first] > posY[second] - radius[second]
                  && (flags[second] & 32) == 0) {
                  // Flag-16 entities pass the contact to Interactions instead of Tether.
                  if ((flags[second] & 16) > 0) {
                     Interactions.resolveCollision(first, second);
                  } else {
                     Tether.resolve(first, second, radius[first] + radius[second], 55000, 3, true);
                  }
               }
            }
         }
      }
   }

   public static void integrate(float dt) {
      Spinner.update(dt);
      if (posX[0] < 0 || posX[0] > Config.startX || posY[0] > Config.startY) {
         Spinner.state = 0;
      }

      // With no locked target, entities 0 to 8 moving less than 8192 (an eighth of a unit)
      // horizontally per step have their X velocity zeroed.
      if (Spinner.lockedTarget < 0) {
         for (int idx = 0; idx < 9; idx++) {
            if (posX[idx] - prevX[idx] < 8192 && posX[idx] - prevX[idx] > -8192) {
               posX[idx] = prevX[idx];
            }
         }
      }

      // clamp per-step velocity to 15 units
      for (int idx = 0; idx < 9; idx++) {
         if (posX[idx] - prevX[idx] > 983040) {
            posX[idx] = prevX[idx] + 983040;
         }

         if (posX[idx] - prevX[idx] < -983040) {
            posX[idx] = prevX[idx] - 983040;
         }

         if (posY[idx] - prevY[idx] > 983040) {
            posY[idx] = prevY[idx] + 983040;
         }

         if (posY[idx] - prevY[idx] < -983040) {
            posY[idx] = prevY[idx] - 983040;
         }
      }

      for (int idx = 0; idx < count; idx++) {
         if (alive[idx]) {
            int oldX = posX[idx];
            int oldY = posY[idx];
            float friction = Config.currentFriction;
            // For entities 0 to 8, Config.flagP picks targetFriction when Spinner.boostTimer is 0
            // and friction otherwise. Without flagP, damping applies with a locked target and
            // heavyDamping without one. Kind 3 overrides every case with lightDamping.
            if (idx < 9) {
               if (Config.flagP) {
                  if (Spinner.boostTimer == 0) {
                     friction = Config.targetFriction;
                  } else {
                     friction = Config.friction;
                  }
               } else if (Spinner.lockedTarget >= 0) {
                  friction = Config.damping;
               } else {
                  friction = Config.heavyDamping;
               }
            }

            if (kinds[idx] == 3) {
               friction = Config.lightDamping;
            }

            // Verlet step: position += (position - previous) * friction
            posX[idx] = (int)(posX[idx] + (posX[idx] - prevX[idx]) * friction);
            posY[idx] = (int)(posY[idx] + (posY[idx] - prevY[idx]) * friction);
            // Flag bit 1 adds drift after the step. Entities 0 to 8 use the Homing offset when
            // there is a target, and every other case uses Config.lastDeltaX/Y.
            if ((flags[idx] & 1) > 0) {
               if (idx < 9) {
                  if (Homing.hasTarget()) {
                     posX[idx] = posX[idx] + OverlayPainter.scaleInt(Homing.getDx());
                     posY[idx] = posY[idx] + OverlayPainter.scaleInt(Homing.getDy());
                  } else {
                     posX[idx] = posX[idx] + OverlayPainter.scaleInt(Config.lastDeltaX);
                     posY[idx] = posY[idx] + OverlayPainter.scaleInt(Config.lastDeltaY);
                  }
               } else {
                  posX[idx] = posX[idx] + OverlayPainter.scaleInt(Config.lastDeltaX);
                  posY[idx] = posY[idx] + OverlayPainter.scaleInt(Config.lastDeltaY);
               }
            }

            // prev takes the position from before this step, so the next velocity includes
            // friction, drift and any later tether or collision correction.
            prevX[idx] = oldX;
            prevY[idx] = oldY;
            // Adds distance moved divided by eight radii. Example: radius 1 unit moving 0.5 unit
            // adds 0.0625.
            interpolation[idx] += (posX[idx] - prevX[idx]) / (8.0F * radius[idx]);
         }
      }
   }

   public static void allocate(int size) {
      count = size;
      posX = new int[size];
      posY = new int[size];
      radius = new int[size];
      maxRadius = new int[size];
      prevX = new int[size];
      prevY = new int[size];
      flags = new int[size];
      scales = new int[size];
      kinds = new byte[size];
      alive = new boolean[size];
      lifeTimer = new int[size];
      spriteIds = new int[size];
      interpolation = new float[size];
   }

   /**
    * Places an entity at rest with prev equal to pos and full radius. Kind 3 clears flag bit 4,
    * and flag 4096 stores kind 0. The sprite is 174 when spriteIndex is negative or flag 8 is set.
    */
   public static void initEntity(int index, int x, int y, int size, int scale, int entityFlags, int kind, boolean isAlive, int life, int spriteIndex) {
      if (kind == 3) {
         entityFlags &= -5;
      }

      int effectiveKind = (entityFlags & 4096) != 0 ? 0 : kind;
      posX[index] = x;
      posY[index] = y;
      prevX[index] = x;
      prevY[index] = y;
      radius[index] = size;
      maxRadius[index] = size;
      flags[index] = entityFlags;
      alive[index] = isAlive;
      kinds[index] = (byte)effectiveKind;
      scales[index] = Label.fixedDivide(65536, scale << 14);
      lifeTimer[index] = life;
      interpolation[index] = LcgRandom.nextShort() / 65535.0F;
      if (spriteIndex >= 0 && (entityFlags & 8) == 0) {
         spriteIds[index] = spriteTable[spriteIndex];
      } else {
         spriteIds[index] = 174;
      }
   }
}
