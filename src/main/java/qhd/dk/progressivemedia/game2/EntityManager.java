/*
 * Runs level entities kept in parallel static arrays, one slot per entity. Each slot points at a
 * BodyState body through ids and, for kind 2, at a second body through children. allocate must
 * size every array before spawn fills a slot from the BundleFile stream; updateAll then moves
 * active slots and renderAll draws every slot. A slot either steps its y by seek on a fixed
 * interval (timed1) or patrols sideways around its start (timed2) while easing back to its start
 * height, and kind 2 also carries a child body that stays attached below it until body 0 comes
 * near. deactivate ends a slot and stops its KeyframeAnimator tracks, and isAlive reads the same
 * active flag.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.util.SeedRandom;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.RandomUtil;
import qhd.game.Renderer;

public final class EntityManager
{
   private static int[] spawnIds;
   private static int[] frameTicks;
   private static int[] timer, timer2;
   private static int[] ids, children;
   private static boolean[] timed1, timed2, timed3;
   private static int[] time1, time2, time3;
   private static int[] speed, seek;
   private static int[] patrolDir, startX, startY;
   private static int[] patrolRange;
   private static boolean[] active;
   private static int[] cloudStage;
   /**
    * Frames for kinds 1 to 3; renderAll shows each for 5 updates, so the 10 entries make a
    * 50-update cycle that climbs to 80 and comes back down.
    */
   private static int[] kikoiSprites = {74, 75, 76, 77, 79, 80, 79, 77, 76, 75,};
   /**
    * Set by setFocus and -1 until then; renderAll only shows the hurt sprites for this body.
    */
   private static int playerBody = -1;

   /**
    * unloadSprites passes the same arguments, so the two must be kept in step.
    */
   public static void loadSprites()
   {
      TextureManager.loadRange(74, 9);
      TextureManager.loadRange(83, 10);
   }

   /**
    * Needs allocate and spawn first. deltaTime is cut to an int before it is added, so fractions
    * are lost on every call: two calls with 16.7 add 32.
    */
   public static void updateAll(float deltaTime)
   {
      for (int i = 0; i < ids.length; i++)
      {
         if (active[i])
         {
            timer[i] += (int) deltaTime;

            timer2[i] += (int) deltaTime;

            // Counts updates rather than time, so renderAll's animation speed follows the update
            // rate.
            frameTicks[i]++;

            // timed1 wins: a slot with both timed1 and timed2 only ever runs this branch.
            if (timed1[i])
            {
               if (timer[i] >= time1[i])
               {
                  BodyState.posY[ids[i]] -= FixedMath.multiply(seek[i], 0x0000A8F5);
                  // Subtracting keeps the leftover, so time1 100 and timer 130 leaves 30 toward
                  // the next step; only one step runs per call even when several intervals have
                  // passed.
                  timer[i] -= time1[i];
               }
            }
            else if (timed2[i])
            {
               if (timer[i] >= time2[i])
               {
                  timer[i] -= time2[i];
                  BodyState.posX[ids[i]] += (patrolDir[i] * speed[i]);
                  // With timed3 set, each patrol step reverses when RandomUtil.nextInt(100)
                  // returns below 2.
                  if (timed3[i] && RandomUtil.nextInt(100) < 2)
                  {
                     patrolDir[i] = -patrolDir[i];
                  }
               }
               // Keeps the patrol within startX ± patrolRange by forcing the direction.
               if (BodyState.posX[ids[i]] > startX[i] + patrolRange[i])
               {
                  patrolDir[i] = -1;
               }
               if (BodyState.posX[ids[i]] < startX[i] - patrolRange[i])
               {
                  patrolDir[i] = 1;
               }
               // Any kind other than 0, including the -1 that older bundles leave, steps back
               // toward startY by one GameMath.scaleByTime step per update.
               if (spawnIds[i] != 0 && BodyState.posY[ids[i]] != startY[i])
               {
                  // This local shadows the speed field, so the patrol speed is left alone.
                  int speed = LevelLoader.gravityY / 5;
                  // Kind 3 returns faster, gravityY / 5 + gravityY / 4, while Bodies.targetIdB[28]
                  // holds this slot's child and there is no groundObstacle: gravityY 20 gives 4 +
                  // 5 = 9 before time scaling.
                  if (spawnIds[i] == 3 && Bodies.targetIdB[28] == children[i] && LevelLoader.groundObstacle == -1)
                  {
                     speed += LevelLoader.gravityY / 4;
                  }
                  if (BodyState.posY[ids[i]] > startY[i])
                  {
                     BodyState.posY[ids[i]] -= GameMath.scaleByTime(speed);
                  }
                  else
                  {
                     BodyState.posY[ids[i]] += GameMath.scaleByTime(speed);
                  }
               }
            }

            // Kind 2: cloudStage 0 keeps the child pinned below the parent at twice the parent's
            // radius; activation starts a count.
            if (spawnIds[i] == 2)
            {
               int c = children[i];
               if (cloudStage[i] > 0)
               {
                  cloudStage[i]++;
                  if (cloudStage[i] > 100)
                  {
                     // Stages 1 to 100 leave the child where it is. After that it shrinks one unit
                     // every three stages: stage 101 gives r = 0 and radius 10 units, stage 103
                     // gives r = -1 and 9 units, and stage 130 gives r = -10, radius 0, and the
                     // reset below.
                     int r = (100 - cloudStage[i]) / 3;
                     BodyState.radius[c] = (r + 10) * 65536;
                     if (BodyState.radius[c] == 0)
                     {
                        cloudStage[i] = 0;
                        // The reset restores the 10-unit child radius and reattaches the child
                        // with prev equal to pos.
                        BodyState.radius[c] = 655360;
                        BodyState.posX[c] = BodyState.posX[ids[i]];
                        BodyState.posY[c] = BodyState.posY[ids[i]] + (BodyState.radius[ids[i]] << 1);
                        BodyState.prevX[c] = BodyState.posX[ids[i]];
                        BodyState.prevY[c] = BodyState.posY[ids[i]] + (BodyState.radius[ids[i]] << 1);
                     }
                  }
               }
               else
               {
                  // pos and prev are written together, so the child keeps no pos-to-prev
                  // difference of its own.
                  BodyState.posX[c] = BodyState.posX[ids[i]];
                  BodyState.posY[c] = BodyState.posY[ids[i]] + (BodyState.radius[ids[i]] << 1);
                  BodyState.prevX[c] = BodyState.posX[ids[i]];
                  BodyState.prevY[c] = BodyState.posY[ids[i]] + (BodyState.radius[ids[i]] << 1);
               }

               // Body 0's x must lie strictly within 20 units (20 * 65536) on either side of the
               // parent; exactly 20 away doesn't count.
               if ((cloudStage[i] == 0) && BodyState.posX[0] > BodyState.posX[ids[i]] - (20 * 65536)
                  && BodyState.posX[0] < BodyState.posX[ids[i]] + (20 * 65536)) // Activate
               {
                  cloudStage[i]++;
               }
            }
         }
      }
   }

   /**
    * Call before spawn, updateAll or renderAll; each call replaces every array and drops existing
    * slots.
    */
   public static void allocate(int entityCount)
   {
      ids = new int[entityCount];
      children = new int[entityCount];

      spawnIds = new int[entityCount];

      timed1 = new boolean[entityCount];
      time1 = new int[entityCount];
      seek = new int[entityCount];

      timed2 = new boolean[entityCount];
      time2 = new int[entityCount];
      speed = new int[entityCount];
      patrolRange = new int[entityCount];

      timed3 = new boolean[entityCount];
      active = new boolean[entityCount];
      time3 = new int[entityCount];

      frameTicks = new int[entityCount];
      patrolDir = new int[entityCount];
      startX = new int[entityCount];
      startY = new int[entityCount];

      cloudStage = new int[entityCount];
      timer = new int[entityCount];
      timer2 = new int[entityCount];
   }

   /**
    * Only the first active slot whose ids match is handled. For kind 2, a secondary equal to the
    * child leaves the slot active; any other secondary zeroes the child's radius. The body gets 1
    * ORed into its BodyState.flags.
    */
   public static void deactivate(int body, int secondary)
   {
      for (int i = 0; i < ids.length; i++)
      {
         if (ids[i] == body && active[i])
         {
            if (spawnIds[i] == 2)
            {
               // If the secondary body is the child, leave the entity alone
               if (children[i] == secondary)
               {
                  break;
               }
               else
               {
                  // Otherwise remove the child body
                  BodyState.radius[children[i]] = 0;
               }
            }
            // Id ranges match because deactivateById removes the same LevelLoader.firstLoadedBody offset.
            KeyframeAnimator.deactivateById(body);

            active[i] = false;

            BodyState.flags[body] |= 1;

            break;
         }
      }
   }

   /**
    * Reads one entity record, so fields must be read in this order. Times scale by 100 / 3 with
    * integer division (raw 3 gives 100, raw 1 gives 33); seek and speed shift by 14 (raw 4 gives
    * 65536) and patrolRange by 16 (raw 1 gives 65536).
    */
   public static void spawn(int i, int startId, int version)
   {
      // Versions before 5 have no child or spawn fields, so both stay -1.
      ids[i] = BundleFile.readUnsignedByte() + startId;
      children[i] = -1;
      spawnIds[i] = -1;
      if (version >= 5)
      {
         children[i] = BundleFile.readUnsignedByte() + startId;
         spawnIds[i] = BundleFile.readUnsignedByte();
      }
      timed1[i] = BundleFile.readByte() == 1;
      time1[i] = BundleFile.readUnsignedShort() * 100 / 3;
      seek[i] = (BundleFile.readUnsignedShort() << 14);
      timed2[i] = BundleFile.readByte() == 1;
      time2[i] = BundleFile.readUnsignedShort() * 100 / 3;
      speed[i] = (BundleFile.readUnsignedShort() << 14);
      patrolRange[i] = (BundleFile.readUnsignedShort() << 16);
      timed3[i] = BundleFile.readByte() == 1;
      time3[i] = BundleFile.readUnsignedShort() * 100 / 3;
      active[i] = true;
      patrolDir[i] = 1;
      // A random start keeps entities from animating in step.
      frameTicks[i] = RandomUtil.nextInt(100);
      // The start point is taken from the body now, so the body must already be placed.
      startX[i] = BodyState.posX[ids[i]];
      startY[i] = BodyState.posY[ids[i]];
      cloudStage[i] = 0;
      // Starting timer at time3 brings the first step forward: time2 100 and time3 40 give the
      // first patrol step after 60.
      timer[i] = time3[i];
      // timer2 starts at SeedRandom.nextShort() / 65535 × 1000.
      timer2[i] = (int) ((SeedRandom.nextShort() / 65535.0f) * 1000);
   }

   public static void unloadSprites()
   {
      TextureManager.unloadRange(74, 9);
      TextureManager.unloadRange(83, 10);
   }

   public static void setFocus(int body)
   {
      playerBody = body;
   }

   /**
    * Draws every slot, active or not, and skips bodies with radius below 30000. Scale is
    * Camera.zoom × radius / 983040, so radius 983040 draws at Camera.zoom and 491520 at half.
    */
   public static void renderAll()
   {
      for (int i = 0; i < ids.length; i++)
      {
         int body = ids[i];
         if (BodyState.radius[body] < 30000)
         {
            continue;
         }
         float screenX = Camera.worldToScreenXf(BodyState.posX[body], BodyState.posY[body]);
         float screenY = Camera.worldToScreenYf(BodyState.posX[body], BodyState.posY[body]);
         // Kinds 1 to 3 show the frame cycle, or sprite 78 once inactive, flipped when prevX is
         // greater than posX.
         if (spawnIds[i] == 3 || spawnIds[i] == 2 || spawnIds[i] == 1)
         {
            int sprite = kikoiSprites[(frameTicks[i] / 5) % kikoiSprites.length];
            if (!active[i])
            {
               sprite = 78;
            }
            Renderer.drawSprite(sprite, screenX, screenY,
               BodyState.prevX[body] > BodyState.posX[body], 0, 1, Camera.zoom
                  * (BodyState.radius[body] / 983040f));
         }
         else
         {
            // Other kinds, including -1, draw 90 first while active, then 83, sprite2 and sprite1
            // in that order. The player's hurt pair applies while Kart.hurtCooldown is at least 0;
            // sprite2 becomes 88 for one 200-unit window in every eight of timer2 (0 to 199, 1600
            // to 1799); inactive overrides both last.
            int sprite1 = 86;
            int sprite2 = 91;
            if (body == playerBody && Kart.hurtCooldown >= 0)
            {
               sprite1 = 87;
               sprite2 = 92;
            }
            if (((timer2[i] / 200) % 8) == 0)
            {
               sprite2 = 88;
            }
            if (!active[i])
            {
               sprite1 = 86;
               sprite2 = 89;
            }
            float fscale = Camera.zoom * (BodyState.radius[body] / 983040f);
            if (active[i])
            {
               Renderer.drawSprite(90, screenX, screenY, false, timer2[i] / 850f, 1, fscale);
            }
            Renderer.drawSprite(83, screenX, screenY, fscale);
            Renderer.drawSprite(sprite2, screenX, screenY, fscale);
            Renderer.drawSprite(sprite1, screenX, screenY, fscale);
         }
      }
   }

   /**
    * Reads the first slot holding this body; false when no slot matches or after deactivate.
    */
   public static boolean isAlive(int bodyId)
   {
      boolean isIt = false;
      for (int i = 0; i < ids.length; i++)
      {
         if (ids[i] == bodyId)
         {
            isIt = active[i];
            break;
         }
      }
      return isIt;
   }
}
