/*
 * Runs per-slot effects attached to EntityState entities. spawn reads one slot's settings from
 * BfcFile and anchors the slot at its owner's current position. update moves the owner on timers,
 * and for kind 2 also carries a target entity. render draws each slot at its owner's position and
 * radius. All state sits in parallel static arrays indexed by slot, so allocate must run before
 * any other method. Positions are 16.16 fixed point, so 65536 is one unit.
 */
package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.scene.Camera;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.rflib.storage.BfcFile;
import large.dk.progressivemedia.rflib.tables.LcgRandom;
import large.engine.RandomUtil;
import large.engine.Sprite;

public final class BurstEffects {
   private static int[] kind;
   private static int[] tick;
   private static int[] timer;
   private static int[] lifetime;
   private static int[] ownerIndex;
   private static int[] targetIndex;
   private static boolean[] useCooldown;
   private static int[] cooldownLimit;
   private static int[] power;
   private static boolean[] repeating;
   private static int[] periodLimit;
   private static int[] amount;
   private static int[] range;
   private static int[] direction;
   private static int[] baseValue;
   private static int[] baseCounter;
   private static int[] initialTimer;
   private static boolean[] bounces;
   private static boolean[] active;
   private static int[] phase;
   /**
    * Ping-pong animation for kinds 1 to 3: frames climb from 74 to 80 and step back down. Frame 78
    * is absent because render uses it for inactive slots.
    */
   private static int[] frameSequence = new int[]{74, 75, 76, 77, 79, 80, 79, 77, 76, 75};
   /**
    * Owner index that render draws with the highlighted frames 87 and 92. It stays -1 until
    * setSelected is called.
    */
   private static int selectedIndex = -1;

   public static void loadSprites() {
      // Loads frames 74-82 and 83-92, which cover every frame render draws. unloadSprites unloads the
      // same two ranges.
      SpriteSheet.loadRange(74, 9);
      SpriteSheet.loadRange(83, 10);
   }

   public static void update(float dt) {
      for (int idx = 0; idx < ownerIndex.length; idx++) {
         if (active[idx]) {
            // timer drives cooldown or period firing, lifetime drives render's blink and glow, and
            // tick drives the kind 1 to 3 animation. dt is truncated to an int, so fractional
            // steps are dropped.
            timer[idx] += (int)dt;
            lifetime[idx] += (int)dt;
            tick[idx]++;
            if (useCooldown[idx]) {
               if (timer[idx] >= cooldownLimit[idx]) {
                  EntityState.posY[ownerIndex[idx]] = EntityState.posY[ownerIndex[idx]]
                     - Label.fixedMultiply(power[idx], 43253);
                  // Subtracting the limit keeps the leftover time, but at most one lift happens
                  // per update even when timer exceeds twice the limit.
                  timer[idx] -= cooldownLimit[idx];
               }
            } else if (repeating[idx]) {
               if (timer[idx] >= periodLimit[idx]) {
                  timer[idx] -= periodLimit[idx];
                  EntityState.posX[ownerIndex[idx]] = EntityState.posX[ownerIndex[idx]] + direction[idx] * amount[idx];
                  // With bounces set, each period has a small random chance
                  // (RandomUtil.nextInt(100) < 2) of reversing early, independent of the range
                  // checks below.
                  if (bounces[idx] && RandomUtil.nextInt(100) < 2) {
                     direction[idx] = -direction[idx];
                  }
               }

               // These checks keep the owner swinging around baseValue, its X at spawn. Example:
               // base 50 units and range 10 units, so an owner past 60 units turns back.
               if (EntityState.posX[ownerIndex[idx]] > baseValue[idx] + range[idx]) {
                  direction[idx] = -1;
               }

               if (EntityState.posX[ownerIndex[idx]] < baseValue[idx] - range[idx]) {
                  direction[idx] = 1;
               }

               // Steps the owner's Y toward baseCounter, its Y at spawn, using a fifth of
               // Config.lastDeltaY passed through OverlayPainter.scaleInt. Kind 0 slots skip this.
               if (kind[idx] != 0 && EntityState.posY[ownerIndex[idx]] != baseCounter[idx]) {
                  int step = Config.lastDeltaY / 5;
                  if (kind[idx] == 3 && Tether.endIndex[28] == targetIndex[idx] && Config.lastIndex == -1) {
                     step += Config.lastDeltaY / 4;
                  }

                  if (EntityState.posY[ownerIndex[idx]] > baseCounter[idx]) {
                     EntityState.posY[ownerIndex[idx]] = EntityState.posY[ownerIndex[idx]] - OverlayPainter.scaleInt(step);
                  } else {
                     int owner = ownerIndex[idx];
                     EntityState.posY[owner] = EntityState.posY[owner] + OverlayPainter.scaleInt(step);
                  }
               }
            }

            // Kind 2 hangs a target below the owner at twice the owner's radius. Setting prev
            // equal to pos leaves the target no velocity in EntityState.integrate.
            if (kind[idx] == 2) {
               int target = targetIndex[idx];
               if (phase[idx] > 0) {
                  phase[idx]++;
                  if (phase[idx] > 100) {
                     // shrink the target and respawn it under the owner once it vanishes
                     int shrink = (100 - phase[idx]) / 3;
                     // (100 - phase) / 3 truncates toward zero. Phase 101 gives 10 units, phase
                     // 103 gives 9, and phase 130 gives 0, which resets phase and puts the target
                     // back at 10 units under the owner.
                     EntityState.radius[target] = shrink + 10 << 16;
                     if (EntityState.radius[target] == 0) {
                        phase[idx] = 0;
                        EntityState.radius[target] = 655360;
                        EntityState.posX[target] = EntityState.posX[ownerIndex[idx]];
                        EntityState.posY[target] = EntityState.posY[ownerIndex[idx]] + (EntityState.radius[ownerIndex[idx]] << 1);
                        EntityState.prevX[target] = EntityState.posX[ownerIndex[idx]];
                        EntityState.prevY[target] = EntityState.posY[ownerIndex[idx]] + (EntityState.radius[ownerIndex[idx]] << 1);
                     }
                  }
               } else {
                  EntityState.posX[target] = EntityState.posX[ownerIndex[idx]];
                  EntityState.posY[target] = EntityState.posY[ownerIndex[idx]] + (EntityState.radius[ownerIndex[idx]] << 1);
                  EntityState.prevX[target] = EntityState.posX[ownerIndex[idx]];
                  EntityState.prevY[target] = EntityState.posY[ownerIndex[idx]] + (EntityState.radius[ownerIndex[idx]] << 1);
               }

               // the player (entity 0) coming within 20 units horizontally starts the phase
               if (phase[idx] == 0
                  && EntityState.posX[0] > EntityState.posX[ownerIndex[idx]] - 1310720
                  && EntityState.posX[0] < EntityState.posX[ownerIndex[idx]] + 1310720) {
                  phase[idx]++;
               }
            }
         }
      }
   }

   /**
    * Replaces every per-slot array with a zeroed one of size entries, dropping all spawned slots.
    * update, render and isActive take their slot count from ownerIndex.length.
    */
   public static void allocate(int size) {
      ownerIndex = new int[size];
      targetIndex = new int[size];
      kind = new int[size];
      useCooldown = new boolean[size];
      cooldownLimit = new int[size];
      power = new int[size];
      repeating = new boolean[size];
      periodLimit = new int[size];
      amount = new int[size];
      range = new int[size];
      bounces = new boolean[size];
      active = new boolean[size];
      initialTimer = new int[size];
      tick = new int[size];
      direction = new int[size];
      baseValue = new int[size];
      baseCounter = new int[size];
      phase = new int[size];
      timer = new int[size];
      lifetime = new int[size];
   }

   /**
    * Acts only on the first active slot of owner. A kind 2 slot whose target is exceptTarget is
    * left alone. Otherwise a kind 2 target's radius is zeroed, the track is stopped, and flag bit
    * 1 is set on the owner, which makes EntityState.integrate add the drift offset to it each
    * step.
    */
   public static void releaseOwner(int owner, int exceptTarget) {
      for (int idx = 0; idx < ownerIndex.length; idx++) {
         if (ownerIndex[idx] == owner && active[idx]) {
            if (kind[idx] == 2) {
               if (targetIndex[idx] == exceptTarget) {
                  return;
               }

               EntityState.radius[targetIndex[idx]] = 0;
            }

            TrackManager.stopTrack(owner);
            active[idx] = false;
            EntityState.flags[owner] = EntityState.flags[owner] | 1;
            return;
         }
      }
   }

   /**
    * The fields are read in a fixed order, so the reads must stay in this order. indexOffset maps
    * the stored entity bytes to EntityState indices. Records below version 5 have no target or
    * kind, so both stay -1. The owner must already be placed, because its position becomes
    * baseValue and baseCounter.
    */
   public static void spawn(int slot, int indexOffset, int version) {
      ownerIndex[slot] = BfcFile.readUnsignedByte() + indexOffset;
      targetIndex[slot] = -1;
      kind[slot] = -1;
      if (version >= 5) {
         targetIndex[slot] = BfcFile.readUnsignedByte() + indexOffset;
         kind[slot] = BfcFile.readUnsignedByte();
      }

      useCooldown[slot] = BfcFile.readByte() == 1;
      // Times are scaled by 100/3 in integer math: a stored 30 becomes 1000.
      cooldownLimit[slot] = BfcFile.readUnsignedShort2() * 100 / 3;
      // power and amount are shifted left by 14, so a stored 4 is one unit. range is shifted by
      // 16, so it is stored in whole units.
      power[slot] = BfcFile.readUnsignedShort2() << 14;
      repeating[slot] = BfcFile.readByte() == 1;
      periodLimit[slot] = BfcFile.readUnsignedShort2() * 100 / 3;
      amount[slot] = BfcFile.readUnsignedShort2() << 14;
      range[slot] = BfcFile.readUnsignedShort2() << 16;
      bounces[slot] = BfcFile.readByte() == 1;
      initialTimer[slot] = BfcFile.readUnsignedShort2() * 100 / 3;
      active[slot] = true;
      direction[slot] = 1;
      // A random start tick and a random lifetime keep slots spawned together out of step.
      tick[slot] = RandomUtil.nextInt(100);
      baseValue[slot] = EntityState.posX[ownerIndex[slot]];
      baseCounter[slot] = EntityState.posY[ownerIndex[slot]];
      phase[slot] = 0;
      timer[slot] = initialTimer[slot];
      lifetime[slot] = (int)(LcgRandom.nextShort() / 65535.0F * 1000.0F);
   }

   public static void unloadSprites() {
      SpriteSheet.unloadRange(74, 9);
      SpriteSheet.unloadRange(83, 10);
   }

   public static void setSelected(int index) {
      selectedIndex = index;
   }

   /**
    * Draws every slot whose owner's radius is at least 30000, including inactive slots, which get
    * idle frames. Scale is Camera.scale times radius / 983040, so a 15-unit radius draws at camera
    * scale.
    */
   public static void render() {
      for (int idx = 0; idx < ownerIndex.length; idx++) {
         int owner = ownerIndex[idx];
         if (EntityState.radius[owner] >= 30000) {
            float screenX = Camera.worldToScreenXExact(EntityState.posX[owner], EntityState.posY[owner]);
            float screenY = Camera.worldToScreenYExact(EntityState.posX[owner], EntityState.posY[owner]);
            // Kinds other than 1, 2 and 3, including the -1 of older records, draw a stack: 90
            // only while active, then 83, the mid frame and the top frame.
            if (kind[idx] != 3 && kind[idx] != 2 && kind[idx] != 1) {
               int topFrame;
               int midFrame;
               if (owner == selectedIndex && Spinner.wobble >= 0.0F) {
                  topFrame = 87;
                  midFrame = 92;
               } else {
                  midFrame = 91;
                  topFrame = 86;
               }

               // The mid frame blinks to 88 for one window out of every eight windows of 200
               // lifetime units, for example lifetime 0-199 and 1600-1799.
               if (lifetime[idx] / 200 % 8 == 0) {
                  midFrame = 88;
               }

               if (!active[idx]) {
                  topFrame = 86;
                  midFrame = 89;
               }

               float scale = Camera.scale * (EntityState.radius[owner] / 983040.0F);
               if (active[idx]) {
                  Sprite.draw(90, screenX, screenY, false, lifetime[idx] / 850.0F, 1.0F, scale);
               }

               Sprite.draw(83, screenX, screenY, scale);
               Sprite.draw(midFrame, screenX, screenY, scale);
               Sprite.draw(topFrame, screenX, screenY, scale);
            } else {
               // Moves one entry every 5 ticks and wraps after 10 entries, so one cycle takes 50
               // updates.
               int frame = frameSequence[tick[idx] / 5 % frameSequence.length];
               if (!active[idx]) {
                  frame = 78;
               }

               // The sprite is mirrored while the owner moves left (prevX greater than posX).
               Sprite.draw(frame, screenX, screenY, EntityState.prevX[owner] > EntityState.posX[owner], 0.0F, 1.0F, Camera.scale * (EntityState.radius[owner] / 983040.0F));
            }
         }
      }
   }

   /**
    * Returns the active flag of the first slot with this owner, or false if no slot has it.
    */
   public static boolean isActive(int owner) {
      for (int idx = 0; idx < ownerIndex.length; idx++) {
         if (ownerIndex[idx] == owner) {
            return active[idx];
         }
      }

      return false;
   }
}
