/*
 * Plays keyframe tracks that move a body, an obstacle or the camera along a path of 2D keys. load
 * reads every track from the BundleFile stream and must come before startTrack, which sets a
 * track's flags and playhead. updateAll then moves each active track by deltaTime, applies its end
 * rule, finds the current key segment, eases between its two keys and hands the point to
 * setTargetPoint. A type packs a kind in its top four bits (0 bodies, 4096 obstacles) and an id in
 * the rest, with 4000 and 4001 as special body ids. Flag 1 reverses at the end, 2 loops, 4 starts
 * from the end, 8 marks a pending start delay and 16 means playing backward.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.SceneRenderer;
import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;

public final class KeyframeAnimator
{
   private static int trackCount;
   private static short[] trackTypes, trackFlags;
   private static float[] trackValues, trackMaxValues;
   private static boolean[] trackActive;
   private static float[][] trackXPoints, trackYPoints, trackTimePoints, trackDelays;
   private static short[][] trackEasing;
   /**
    * Last camera target for id 4001, in fixed point stored as floats and shared by all camera
    * tracks; used to aim the camera one step ahead.
    */
   private static float prevX, prevY;

   public static void updateAll(float deltaTime)
   {
      for (int i = 0; i < trackCount; i++)
      {
         if (trackActive[i])
         {
            updateTrack(i, deltaTime);
         }
      }
   }

   /**
    * Runs in order: move the playhead by deltaTime in the current direction, apply the end rules
    * if it passed either end, then place the target at the eased point on the current segment.
    */
   public static void updateTrack(int index, float deltaTime)
   {
      if (!trackActive[index])
      {
         return;
      }
      if ((trackFlags[index] & 16) > 0)
      {
         trackValues[index] -= deltaTime;
      }
      else
      {
         trackValues[index] += deltaTime;
      }
      // While the start delay runs, the track stays on its first key
      boolean delayed = false;
      if ((trackFlags[index] & 8) > 0)
      {
         // The delay ends when the playhead climbs to 0; startTrack set it to -startTime * 10.
         if (trackValues[index] >= 0)
         {
            trackFlags[index] &= ~8;
         }
         else
         {
            delayed = true;
         }
      }
      if (!delayed)
      {
         // Past the end, flag 1 reflects the overshoot and turns backward (max 100, value 103
         // gives 97), flag 2 wraps (103 gives 3), and otherwise the track clamps to max and stops.
         // In each case the last key is written, so a stopped track rests exactly on it.
         if (trackValues[index] > trackMaxValues[index])
         {
            if ((trackFlags[index] & 1) > 0)
            {
               trackFlags[index] |= 16;
               trackValues[index] = trackMaxValues[index] - (trackValues[index] - trackMaxValues[index]);
            }
            else if ((trackFlags[index] & 2) > 0)
            {
               trackValues[index] = trackValues[index] - trackMaxValues[index];
            }
            else
            {
               trackValues[index] = trackMaxValues[index];
               trackActive[index] = false;
            }
            float x = trackXPoints[index][trackXPoints[index].length - 1];
            float y = trackYPoints[index][trackYPoints[index].length - 1];
            setTargetPoint(trackTypes[index], x, y);
         }
         // Below 0 while looping: with flag 4, flag 1 reflects forward (-3 gives 3) and without it
         // the playhead jumps to max still going backward; without flag 4 it reflects forward. Not
         // looping: flags 4 and 1 together clear both and go forward from 0 once, so the track
         // plays backward, then forward, then stops at the end; every other case stops at 0.
         if (trackValues[index] < 0)
         {
            if ((trackFlags[index] & 2) > 0)
            {
               // Looping
               if ((trackFlags[index] & 4) > 0)
               {
                  if ((trackFlags[index] & 1) > 0)
                  {
                     trackFlags[index] &= ~16;
                     trackValues[index] *= -1;
                  }
                  else
                  {
                     trackValues[index] = trackMaxValues[index];
                  }
               }
               else
               {
                  trackValues[index] = -(trackValues[index]);
                  trackFlags[index] &= ~16;
               }
            }
            else
            {
               // Not looping
               if ((trackFlags[index] & 4) > 0)
               {
                  if ((trackFlags[index] & 1) > 0)
                  {
                     trackFlags[index] &= ~16;
                     trackFlags[index] &= ~1;
                     trackValues[index] = 0;
                  }
                  else
                  {
                     trackValues[index] = 0;
                     trackActive[index] = false;
                  }
               }
               else
               {
                  trackValues[index] = 0;
                  trackActive[index] = false;
               }
            }
         }
         // A stopped track with id bits 4001 releases the lock setTargetPoint put on the camera.
         if (!trackActive[index] && (trackTypes[index] & ~0xF000) == 4001)
         {
            Camera.setLocked(false);
         }
      }
      if (trackActive[index])
      {
         // Time starts after key 0's delay and each passed key takes off its own delay. Times 0,
         // 50, 100 with delays 0, 20, 0: value 60 passes key 1, becomes 40, is below the segment
         // start 50 and holds on key 1; value 80 becomes 60, giving percent (60 - 50) / 50 = 0.2.
         // Needs at least two keys, since index i + 1 is always read.
         int i = 0;
         float time = trackValues[index] - trackDelays[index][0];
         while (i < trackTimePoints[index].length - 2 && time > trackTimePoints[index][i + 1])
         {
            time -= trackDelays[index][i + 1];
            i++;
         }
         // Time falls below the segment start only during a delay; clamping it to the segment
         // start gives a percent of 0.
         if (time < trackTimePoints[index][i])
         {
            time = trackTimePoints[index][i];
         }

         int easeType;
         {
            // Codes 1 or 3 on the start key and 2 or 3 on the end key set the two flags. Both
            // codes 0 give type 0, the start flag alone 1, the end flag alone 2, and both 4; so
            // does any other nonzero pair, such as start 2 and end 1, which sets neither flag.
            boolean easeIn = trackEasing[index][i] == 0 && trackEasing[index][i + 1] == 0;
            easeType = 0;
            if (!easeIn)
            {
               boolean easeFromPrev = trackEasing[index][i] == 1 || trackEasing[index][i] == 3;
               boolean easeToNext = trackEasing[index][i + 1] == 2 || trackEasing[index][i + 1] == 3;
               if (easeFromPrev && !easeToNext)
               {
                  easeType = 1;
               }
               else if (!easeFromPrev && easeToNext)
               {
                  easeType = 2;
               }
               else
               {
                  easeType = 4;
               }
            }
         }

         // The strictly increasing key times from load keep this divisor above 0.
         float percent = (time - trackTimePoints[index][i]) / (trackTimePoints[index][i + 1] - trackTimePoints[index][i]);
         float x = Easing.interpolate(easeType, trackXPoints[index][i], trackXPoints[index][i + 1], percent, 1.0f);
         float y = Easing.interpolate(easeType, trackYPoints[index][i], trackYPoints[index][i + 1], percent, 1.0f);
         setTargetPoint(trackTypes[index], x, y);
      }
   }

   /**
    * Converts x and y to fixed point by × 65536 and routes by kind; kinds other than 0 and 4096 do
    * nothing.
    */
   public static void setTargetPoint(int type, float x, float y)
   {
      int targetId = type & ~0xF000;
      int newX = (int) (x * 65536);
      int newY = (int) (y * 65536);
      switch (type & 0xF000)
      {
         case 0 : // Body
            // All this scaled by time
            if (targetId == 4001)
            {
               // Locks the camera and aims past the new point by the last step: newX plus (newX -
               // prevX) scaled through FixedMath.multiply by GameMath.scaleByTime(65536).
               Camera.setLocked(true);
               Camera.moveTowards(
                  FixedMath.multiply(GameMath.scaleByTime(65536), (int) (newX - prevX)) + newX,
                  FixedMath.multiply(GameMath.scaleByTime(65536), (int) (newY - prevY)) + newY, false);
               prevX = newX;
               prevY = newY;
            }
            else
            {
               if (targetId == 4000)
               {
                  // This evaluates to 0, so id 4000 always writes body 0; startTrack also calls
                  // Kart.setPosition for it.
                  targetId = -LevelLoader.firstLoadedBody + LevelLoader.firstLoadedBody;
               }
               else
               {
                  // Other ids are relative to LevelLoader.firstLoadedBody.
                  targetId += LevelLoader.firstLoadedBody;
               }
               if (targetId == LevelLoader.groundBody)
               {
                  // The shift needs the old position, so it runs before posX and posY are
                  // overwritten.
                  shiftObjects(newX, newY, BodyState.posX[targetId], BodyState.posY[targetId]);
               }
               BodyState.posX[targetId] = newX;
               BodyState.posY[targetId] = newY;
               // prev matches the new position, so no pos-to-prev difference is left to act as
               // velocity.
               BodyState.prevX[targetId] = newX;
               BodyState.prevY[targetId] = newY;
               if (BodyState.group[targetId] >= 0)
               {
                  SceneRenderer.setOffset(BodyState.group[targetId], newX, newY);
               }
            }
            break;
         case 4096 : // Obstacle
            // The ground obstacle gets the same shift as the ground body, taken from its old
            // center.
            if (targetId == LevelLoader.groundObstacle)
            {
               shiftObjects(newX, newY, Obstacles.centerX[targetId], Obstacles.centerY[targetId]);
            }
            Obstacles.centerX[targetId] = newX;
            Obstacles.centerY[targetId] = newY;
            if (Obstacles.ids[targetId] >= 0)
            {
               SceneRenderer.setOffset(Obstacles.ids[targetId], newX, newY);
            }
            break;
         default :
      }
   }

   /**
    * Replaces all flags. With flag 4 the playhead starts at max going backward; otherwise at
    * -startTime * 10, the same × 10 scale load gives key times, so startTime 2.5 waits 25 units.
    * Any nonzero startTime sets flag 8.
    */
   public static void startTrack(int index, int type, int flags, float startTime)
   {
      trackTypes[index] = (short) type;
      trackFlags[index] = (short) flags;
      trackActive[index] = true;
      if ((trackFlags[index] & 4) > 0)
      {
         trackValues[index] = trackMaxValues[index];
         trackFlags[index] |= 16;
      }
      else
      {
         trackValues[index] = -startTime * 10;
      }
      if (startTime != 0)
      {
         trackFlags[index] |= 8;
      }
      if ((type & ~0xF000) == 4000)
      {
         // Places the kart at the first key, in fixed point.
         Kart.setPosition((int) (trackXPoints[index][0] * 65536), (int) (trackYPoints[index][0] * 65536));
      }
   }

   /**
    * Moves bodies 0 to 8 with the ground; if |dx| + |dy| is 30 units (30 * 65536) or more the
    * ground moves alone, so dx 10 and dy 25 units (35) shift nothing.
    */
   private static void shiftObjects(int newX, int newY, int oldX, int oldY)
   {
      int shiftX = newX - oldX;
      int shiftY = newY - oldY;
      if (Math.abs(shiftX) + Math.abs(shiftY) < (30 * 65536))
      {
         for (int i = 0; i < 9; i++)
         {
            BodyState.posX[i] += shiftX;
            BodyState.posY[i] += shiftY;
            BodyState.prevX[i] += shiftX;
            BodyState.prevY[i] += shiftY;
         }
      }
   }

   /**
    * Can be called while a track runs; updateTrack reads flag 2 at each end.
    */
   public static void setLooping(int index, boolean looping)
   {
      if (looping)
      {
         trackFlags[index] |= 2;
      }
      else
      {
         trackFlags[index] &= ~2;
      }
   }

   public static boolean isActive(int id)
   {
      return trackActive[id];
   }

   public static void deactivateById(int id)
   {
      // Track types store ids without the LevelLoader.firstLoadedBody offset. Only tracks of kind 0 can match,
      // because the comparison includes the kind bits.
      id -= LevelLoader.firstLoadedBody;
      for (int i = 0; i < trackCount; i++)
      {
         if (trackActive[i] && trackTypes[i] == (short) id)
         {
            trackActive[i] = false;
         }
      }
   }

   public static void setActive(int index, boolean active)
   {
      trackActive[index] = active;
   }

   /**
    * Reads follow the bundle format. Versions from 10 on carry delays and versions from 13 on carry
    * easing codes. A track's max value is its delays plus its last key time: keys read as 0, 5, 10
    * with no delays give 100.
    */
   public static void load(int version)
   {
      trackCount = 0;
      trackTypes = null;
      trackFlags = null;
      trackValues = null;
      trackMaxValues = null;
      trackActive = null;
      trackXPoints = null;
      trackYPoints = null;
      trackTimePoints = null;
      trackDelays = null;

      // Read as a signed byte, so a count above 127 comes back negative and the allocations throw
      // NegativeArraySizeException.
      trackCount = BundleFile.readByte();
      trackTypes = new short[trackCount];
      trackFlags = new short[trackCount];
      trackValues = new float[trackCount];
      trackMaxValues = new float[trackCount];
      trackActive = new boolean[trackCount];
      trackXPoints = new float[trackCount][];
      trackYPoints = new float[trackCount][];
      trackTimePoints = new float[trackCount][];
      trackDelays = new float[trackCount][];
      trackEasing = new short[trackCount][];
      for (int i = 0; i < trackCount; i++)
      {
         // Also signed; each track needs at least one key here, since the last key's time is read
         // below.
         byte pointCount = BundleFile.readByte();
         trackXPoints[i] = new float[pointCount];
         trackYPoints[i] = new float[pointCount];
         trackTimePoints[i] = new float[pointCount];
         trackDelays[i] = new float[pointCount];
         trackEasing[i] = new short[pointCount];
         trackMaxValues[i] = 0;
         for (int j = 0; j < pointCount; j++)
         {
            trackXPoints[i][j] = BundleFile.readShort();
            trackYPoints[i][j] = BundleFile.readShort();
            trackTimePoints[i][j] = BundleFile.readShort() * 10;
            // Keep key times strictly increasing
            if (j > 0 && trackTimePoints[i][j] <= trackTimePoints[i][j - 1])
            {
               // Raw times 5, 5 read as 50, 51.
               trackTimePoints[i][j] = trackTimePoints[i][j - 1] + 1;
            }
            if (version >= 10)
            {
               trackDelays[i][j] = BundleFile.readShort() * 10;
            }
            else
            {
               trackDelays[i][j] = 0;
            }
            if (version >= 13)
            {
               trackEasing[i][j] = BundleFile.readShort();
            }
            else
            {
               trackEasing[i][j] = 0;
            }
            // Every key's delay counts, key 0's included.
            trackMaxValues[i] += trackDelays[i][j];
         }
         trackMaxValues[i] += trackTimePoints[i][pointCount - 1];
      }
   }
}
