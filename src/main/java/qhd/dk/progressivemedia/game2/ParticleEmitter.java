/*
 * Relaunches particle bodies from per-emitter pools: emitter i owns bodies poolStart up to
 * poolLimit, and poolIndex is the next to reuse. After an emitter's start time, once its cooldown
 * runs out, the body at poolIndex loses a quarter of its radius each update; below 65536 it
 * restarts at the emitter's start point with a random speed and angle, the cooldown restarts and
 * poolIndex moves on. Every array must be at least as long as poolStart.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.rflib.util.SeedRandom;
import qhd.dk.progressivemedia.rflib.util.SinTable;

public final class ParticleEmitter
{
   public static int[] startX, startY;
   public static float elapsed;
   public static int[] poolStart, poolIndex, poolLimit;
   public static int[] periodFrames;
   public static float[] cooldown;
   public static int[] startRadius;
   public static int[] angleBase, angleRange, speedBase, speedRange;
   public static float[] startTimes;

   public static void updateEmitters(float deltaTime)
   {
      elapsed += deltaTime;
      for (int i = 0; i < poolStart.length; i++)
      {
         // -1 marks an emitter not yet started; its start time is then counted from the current
         // elapsed.
         if (cooldown[i] == -1)
         {
            startTimes[i] += elapsed;
            cooldown[i] = 0;
         }
         else if (elapsed > startTimes[i])
         {
            cooldown[i] -= deltaTime;
            // Keeps an exact -1 from being read as the unstarted mark next update.
            if (cooldown[i] == -1) cooldown[i] = -2f;

            if (cooldown[i] < 0)
            {
               int body = poolIndex[i];
               // A radius of 655360 takes nine updates to fall below 65536.
               BodyState.radius[body] -= BodyState.radius[body] / 4;
               if (BodyState.radius[body] < 65536)
               {
                  cooldown[i] = periodFrames[i] * 17f;
                  BodyState.active[body] = true;
                  BodyState.flags[body] |= 4;
                  BodyState.radius[body] = startRadius[i];
                  BodyState.posX[body] = startX[i];
                  BodyState.posY[body] = startY[i];

                  // speedRange and angleRange must be nonzero, or % throws ArithmeticException.
                  int speed = speedBase[i] + SeedRandom.nextShort() % speedRange[i];
                  int angle = (angleBase[i] + SeedRandom.nextShort() % angleRange[i]) % 360;
                  // The previous position sets the launch velocity
                  BodyState.prevX[body] = startX[i] - (SinTable.sin(angle) >> 6) * speed;
                  BodyState.prevY[body] = startY[i] - speed * (SinTable.cos(angle) >> 6);
                  poolIndex[i]++;
                  if (poolIndex[i] >= poolLimit[i])
                  {
                     // The index cycles from poolLimit back to poolStart.
                     poolIndex[i] = poolStart[i];
                  }
               }
            }
         }
      }
   }
}
