/*
 * Animates 50 sprites drifting across a level whose bounds come from LevelLoader's 16.16
 * fixed-point origin. begin allocates the per-sprite arrays, loads the level's sprite range and
 * scatters the starting positions. tick then runs each frame: it advances the timers by Gauge
 * speed, steps each sprite to a new target every 1000 units, eases between points and draws
 * through Camera. end releases the sprites and arrays. All state is static, so only one swarm
 * exists at a time.
 */
package normal.dk.progressivemedia.effects;

import normal.util.Gauge;
import normal.util.Random;
import normal.util.Sprite;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.effects2.LevelLoader;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.util.LcgRandom;

public final class Swarm
{
    private static boolean started = false;
    /**
     * Holds level - 1 from the last begin that started a swarm; it stays -1 until then, and end
     * uses it to index frameIds.
     */
    private static int currentIndex = -1;
    /**
     * Indexed by level - 1, so begin accepts levels 1 to 5.
     */
    private static int[] frameIds = {107, 108, 110, 111, 109};
    private static int[] frameCounts = {1, 1, 1, 1, 1};
    private static float[] phases;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] posX;
    private static int[] posY;
    private static int[] timers;
    private static int[] frames;

    public static void advance()
    {
        // begin subtracts one, so this rebuilds the swarm at the index it already has. While
        // currentIndex is still -1 it passes 0, which leaves the swarm stopped.
        begin(currentIndex + 1);
    }

    public static void begin(int level)
    {
        // A level of 0 or less only clears started; the arrays and loaded sprites are left as they
        // are.
        started = level > 0;

        if (started)
        {
            int index = level - 1;
            phases = new float[50];
            targetX = new int[50];
            targetY = new int[50];
            posX = new int[50];
            posY = new int[50];
            timers = new int[50];
            // New arrays start at zero, so every timer begins at the start of its step.
            frames = new int[50];
            SpriteStore.loadRange(frameIds[index], frameCounts[index]);

            for (int n = 0; n < 50; ++n)
            {
                phases[n] = LcgRandom.nextShort() / 65535.0F;
                // Level origins are 16.16 fixed point. Shifting right by 16 gives whole units,
                // and tick multiplies by 65536 to convert back for the camera.
                posX[n] = SceneDraw.randomRange(0, LevelLoader.originX >> 16);
                posY[n] = SceneDraw.randomRange(0, LevelLoader.originY >> 16);
                // Each target is offset right by Random.nextInt(5, 40) and vertically by
                // Random.nextInt(-20, 50), so sprites drift right and mostly downward.
                targetX[n] = posX[n] + Random.nextInt(5, 40);
                targetY[n] = posY[n] + Random.nextInt(-20, 50);
                frames[n] = frameIds[index] + Random.nextInt(frameCounts[index]);
            }

            currentIndex = index;
        }
    }

    public static void tick()
    {
        if (started)
        {
            int speed = (int)Gauge.getSpeed();

            for (int n = 0; n < 50; ++n)
            {
                // Speed is added every frame, so a larger Gauge speed moves sprites through their
                // steps faster.
                timers[n] += speed;

                if (timers[n] >= 1000)
                {
                    // Subtracting keeps the overshoot, so 990 + 30 becomes 20 rather than 0.
                    timers[n] -= 1000;

                    // Only a target inside the level bounds becomes the new position; a target
                    // past an edge sends the sprite to the respawn branch.
                    if (targetX[n] >= 0 && targetX[n] <= LevelLoader.originX >> 16 && targetY[n] >= 0 && targetY[n] <= LevelLoader.originY >> 16)
                    {
                        posX[n] = targetX[n];
                        posY[n] = targetY[n];
                        targetX[n] += Random.nextInt(5, 40);
                        targetY[n] += Random.nextInt(-20, 50);
                    }
                    else
                    {
                        // Out of bounds: respawn on the left or top edge
                        if (SceneDraw.coinFlip())
                        {
                            posX[n] = 0;
                            posY[n] = Random.nextInt(LevelLoader.originY >> 16);
                        }
                        else
                        {
                            posX[n] = Random.nextInt(LevelLoader.originX >> 16);
                            posY[n] = 0;
                        }

                        targetX[n] = posX[n] + Random.nextInt(5, 40);
                        targetY[n] = posY[n] + Random.nextInt(-20, 50);
                    }
                }

                int px = (int)Easing.ease(0, posX[n], targetX[n], timers[n], 2000.0F);
                int py = (int)Easing.ease(0, posY[n], targetY[n], timers[n], 2000.0F);
                // The rotation phase grows by 0.01 plus a random share of 0.01 taken from
                // LcgRandom.nextShort, and wraps back below 1 just after.
                phases[n] = phases[n] + LcgRandom.nextShort() / 65535.0F * 0.01F + 0.01F;

                if (phases[n] >= 1.0F)
                {
                    phases[n] -= 1.0F;
                }

                // Multiplying by 65536 turns whole units back into the 16.16 values Camera takes,
                // so 3 becomes 196608.
                int screenX = Camera.toScreenX(px * 65536, py * 65536);
                int screenY = Camera.toScreenY(px * 65536, py * 65536);
                Sprite.drawSpriteRotated(frames[n], screenX, screenY, phases[n]);
            }
        }
    }

    public static void end()
    {
        if (started)
        {
            // Releases the same frame range that begin loaded for currentIndex; the started check
            // stops this from running before any begin.
            SpriteStore.releaseRange(frameIds[currentIndex], frameCounts[currentIndex]);
            phases = null;
            targetX = null;
            targetY = null;
            posX = null;
            posY = null;
            timers = null;
            frames = null;
            started = false;
        }
    }
}
