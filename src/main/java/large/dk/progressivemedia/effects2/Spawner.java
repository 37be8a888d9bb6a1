/*
 * Reuses runs of EntityState entities, from spawnCounts up to cycleLength exclusive, for each
 * spawner slot. When a slot's countdown goes negative, the next entity in its run shrinks each
 * update. Once that entity is under one unit, it is relaunched at the spawn point with a random
 * velocity and the countdown restarts. elapsed is the total time over all updates.
 */
package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.rflib.tables.LcgRandom;
import large.dk.progressivemedia.rflib.tables.TrigTable;

public final class Spawner {
   public static int[] spriteTypes;
   public static int[] originX;
   public static int[] spawnCounts;
   public static int[] cycleIndex;
   public static int[] cycleLength;
   public static int[] speedScale;
   public static float[] countdowns;
   public static int[] startRadius;
   public static int[] baseAngle;
   public static int[] angleRange;
   public static int[] minOffset;
   public static int[] offsetRange;
   public static float[] ages;
   public static float elapsed;

   public static void update(float dt) {
      elapsed += dt;

      for (int idx = 0; idx < spawnCounts.length; idx++) {
         // A countdown of -1 marks a slot that has not started: its ages delay becomes an absolute
         // start time. A countdown that later lands exactly on -1 is bumped to -2 so it cannot
         // look like this marker.
         if (countdowns[idx] == -1.0F) {
            ages[idx] += elapsed;
            countdowns[idx] = 0.0F;
         } else if (elapsed > ages[idx]) {
            countdowns[idx] -= dt;
            if (countdowns[idx] == -1.0F) countdowns[idx] = -2.0F;
            if (countdowns[idx] < 0.0F) {
               int entity = cycleIndex[idx];
               // Removes a quarter of the radius each update: 4 units becomes 3, then 2.25, and
               // falls under one unit on the fifth update.
               EntityState.radius[entity] -= EntityState.radius[entity] / 4;
               // once the current entity has shrunk away, relaunch it from the origin
               if (EntityState.radius[entity] < 65536) {
                  countdowns[idx] = speedScale[idx] * 17.0F;
                  EntityState.alive[entity] = true;
                  EntityState.flags[entity] = EntityState.flags[entity] | 4;
                  EntityState.radius[entity] = startRadius[idx];
                  EntityState.posX[entity] = spriteTypes[idx];
                  EntityState.posY[entity] = originX[idx];
                  int distance = minOffset[idx] + LcgRandom.nextShort() % offsetRange[idx];
                  int angle = (baseAngle[idx] + LcgRandom.nextShort() % angleRange[idx]) % 360;
                  // Putting prev behind the spawn point by distance along the random angle gives
                  // the launch velocity through the next Verlet step. posX comes from spriteTypes
                  // and posY from originX.
                  EntityState.prevX[entity] = spriteTypes[idx] - (TrigTable.sin(angle) >> 6) * distance;
                  EntityState.prevY[entity] = originX[idx] - distance * (TrigTable.cos(angle) >> 6);
                  cycleIndex[idx]++;
                  if (cycleIndex[idx] >= cycleLength[idx]) {
                     cycleIndex[idx] = spawnCounts[idx];
                  }
               }
            }
         }
      }
   }
}
