/*
 * Drifts 50 spinning sparkle sprites across the current level and draws them. start takes a
 * 1-based level id from 1 to 5, where zero or less switches sparkles off; it loads that level's
 * textures and scatters sparkles inside bounds taken from LevelLoader's shift values shifted right
 * by 16. tick must be called every frame while sparkles are active, and it both moves and draws
 * them. stop unloads the textures and frees the arrays but keeps level, so restart brings back the
 * same level.
 */
package zallavel.dk.progressivemedia.particles;

import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.ai.steering.LevelLoader;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.render.RandomUtil;
import zallavel.render.FrameSpeed;

public final class Sparkles {
    private static float[] phases;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] startX;
    private static int[] startY;
    /**
     * Milliseconds into each sparkle's current one-second drift segment.
     */
    private static int[] timers;
    private static int[] imageIds;
    private static boolean active = false;
    private static int level = -1;
    /**
     * Indexed by the 0-based level: the first image id and the number of frames to load; each
     * sparkle picks a random frame from that range.
     */
    private static int[] levelImages = {107, 108, 110, 111, 109};
    private static int[] levelFrames = {1, 1, 1, 1, 1};

    public static void restart() {
        start(level + 1);
    }

    public static void start(int levelId) {
        active = levelId > 0;

        if (!active) return;

        // Converts the id to the 0-based index used for levelImages and levelFrames.
        levelId--;
        phases = new float[50];
        targetX = new int[50];
        targetY = new int[50];
        startX = new int[50];
        startY = new int[50];
        timers = new int[50];
        imageIds = new int[50];

        TextureBank.ensureLoadedRange(levelImages[levelId], levelFrames[levelId]);

        for (int i = 0; i < 50; i++) {
            phases[i] = RandomUtil.randomFloat();
            startX[i] = GameUtil.randomRange(0, LevelLoader.playerShiftX >> 16);
            startY[i] = GameUtil.randomRange(0, LevelLoader.playerShiftY >> 16);
            // Each segment moves between 5 and 40 units on x and between -20 and 50 on y.
            targetX[i] = startX[i] + RandomUtil.randomRange(5, 40);
            targetY[i] = startY[i] + RandomUtil.randomRange(-20, 50);
            imageIds[i] = levelImages[levelId] + RandomUtil.randomInt(levelFrames[levelId]);
        }

        // Stored only after setup, so stop and restart refer to the level whose textures were
        // loaded.
        level = levelId;
    }

    public static void tick() {
        if (!active) return;

        int delta = (int) FrameSpeed.get();

        for (int i = 0; i < 50; i++) {
            timers[i] += delta;

            // Each second the segment ends and the next one begins, carrying over the extra
            // milliseconds.
            if (timers[i] >= 1000) {
                timers[i] -= 1000;

                // Checks the finished segment's end point against the level bounds.
                if (targetX[i] < 0 || targetX[i] > LevelLoader.playerShiftX >> 16 || targetY[i] < 0 || targetY[i] > LevelLoader.playerShiftY >> 16) {
                    // Out of bounds: respawn on the left or top edge.
                    if (GameUtil.coinFlip()) {
                        startX[i] = 0;
                        startY[i] = RandomUtil.randomInt(LevelLoader.playerShiftY >> 16);
                    } else {
                        startX[i] = RandomUtil.randomInt(LevelLoader.playerShiftX >> 16);
                        startY[i] = 0;
                    }
                    targetX[i] = startX[i] + RandomUtil.randomRange(5, 40);
                    targetY[i] = startY[i] + RandomUtil.randomRange(-20, 50);
                } else {
                    // Otherwise the next segment continues from where this one ended.
                    startX[i] = targetX[i];
                    startY[i] = targetY[i];
                    targetX[i] += RandomUtil.randomRange(5, 40);
                    targetY[i] += RandomUtil.randomRange(-20, 50);
                }
            }

            int tempX = (int) Easing.ease(0, startX[i], targetX[i], timers[i], 2000.0f);
            int tempY = (int) Easing.ease(0, startY[i], targetY[i], timers[i], 2000.0f);

            // Spin advances 0.01 to 0.02 per call regardless of frame time, and wraps into [0,1)
            // for drawSpriteRotated.
            phases[i] += RandomUtil.randomFloat() * 0.01f + 0.01f;

            if (phases[i] >= 1.0f) {
                phases[i] -= 1.0f;
            }

            // Positions are shifted left by 16 again before they go to the camera conversion.
            int rotX = Camera.worldToScreenX(tempX << 16, tempY << 16);
            int rotY = Camera.worldToScreenY(tempX << 16, tempY << 16);

            SpriteDraw.drawSpriteRotated(imageIds[i], rotX, rotY, phases[i]);
        }
    }

    public static void stop() {
        // The guard makes a second stop do nothing, and level is left as the index of the loaded
        // textures.
        if (active) {
            TextureBank.unloadRange(levelImages[level], levelFrames[level]);
            phases = null;
            targetX = null;
            targetY = null;
            startX = null;
            startY = null;
            timers = null;
            imageIds = null;
            active = false;
        }
    }
}
