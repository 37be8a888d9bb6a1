package xlarge.dk.progressivemedia.effects.particles;

import xlarge.api.FrameSpeed;
import xlarge.api.RandomUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.entity.LevelLoader;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.rflib.core.LcgRandom;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

/**
 * Per-stage field of 50 drifting, twinkling sparkle sprites. Each point
 * drifts from its current position toward a target; when its timer wraps at
 * 1000 it moves on to the target, or respawns at the left or top edge if the
 * target left the level. Sprites come from the range of the current stage.
 */
public final class SparkleField {

    private static boolean active = false;
    /** 0-based index of the current stage; -1 = none. */
    private static int stage = -1;
    /**
     * Indexed by the 0-based stage, so start accepts stages 1 to 5 only.
     */
    private static int[] stageSprites = new int[] {107, 108, 110, 111, 109};
    private static int[] stageCounts = new int[] {1, 1, 1, 1, 1};
    /** Per-point twinkle phase in [0, 1). */
    private static float[] twinkles;
    /** Current x positions. */
    private static int[] xs;
    /** Drift target x; current x plus a random offset. */
    private static int[] startXs;
    /** Current y positions. */
    private static int[] ys;
    /** Drift target y; current y plus a random offset. */
    private static int[] startYs;
    /** Per-point drift timer, wraps at 1000. */
    private static int[] timers;
    /** Sprite per point from the active stage range. */
    private static int[] spriteIds;

    /** Advances to the next stage's sparkle sprites. */
    public static void advance() {
        // From the initial stage of -1 this calls start(0), which leaves the field disabled.
        start(stage + 1);
    }

    /** Starts the sparkle field for stage {@code s} (1-based); 0 or less disables it. */
    public static void start(int s) {
        // A value of 0 or less only clears the flag; stage, arrays and loaded sprites are left as
        // they are.
        active = s > 0;
        if (active) {
            stage = s - 1;
            twinkles = new float[50];
            startXs = new int[50];
            startYs = new int[50];
            xs = new int[50];
            ys = new int[50];
            timers = new int[50];
            spriteIds = new int[50];
            // Loads the stage sprites before any sprite id is picked from that range.
            TextureManager.loadRange(stageSprites[stage], stageCounts[stage]);
            for (int i = 0; i < 50; i++) {
                twinkles[i] = LcgRandom.nextShort() / 65535.0f;
                // originX and originY are shifted right by 16 to match the units of xs and ys.
                // Positions are shifted back left by 16 before going to the camera.
                xs[i] = BackgroundTiler.randomRange(0, LevelLoader.originX >> 16);
                ys[i] = BackgroundTiler.randomRange(0, LevelLoader.originY >> 16);
                // The target lies 5 to 40 units to the right and -20 to 50 units vertically from
                // the current point.
                startXs[i] = xs[i] + RandomUtil.nextInRange(5, 40);
                startYs[i] = ys[i] + RandomUtil.nextInRange(-20, 50);
                spriteIds[i] = stageSprites[stage] + RandomUtil.nextBelow(stageCounts[stage]);
            }
        }
    }

    /** Updates and draws all sparkles for this frame. */
    public static void update() {
        if (!active) {
            return;
        }
        int dt = (int) FrameSpeed.getFrameSpeed();
        for (int i = 0; i < 50; i++) {
            timers[i] += dt;
            if (timers[i] >= 1000) {
                // Subtracting instead of zeroing keeps the overshoot from a long frame.
                timers[i] -= 1000;
                // target left the level -> respawn at a random edge
                if (startXs[i] < 0 || startXs[i] > LevelLoader.originX >> 16
                        || startYs[i] < 0 || startYs[i] > LevelLoader.originY >> 16) {
                    if (BackgroundTiler.rollHalf()) {
                        xs[i] = 0;
                        ys[i] = RandomUtil.nextBelow(LevelLoader.originY >> 16);
                    } else {
                        xs[i] = RandomUtil.nextBelow(LevelLoader.originX >> 16);
                        ys[i] = 0;
                    }
                } else {
                    xs[i] = startXs[i];
                    ys[i] = startYs[i];
                }
                // A new target is picked from the new position whether the point moved on or
                // respawned.
                startXs[i] = xs[i] + RandomUtil.nextInRange(5, 40);
                startYs[i] = ys[i] + RandomUtil.nextInRange(-20, 50);
            }
            // interpolate between the current and target positions
            int px = (int) Easing.ease(0, xs[i], startXs[i], timers[i], 2000.0f);
            int py = (int) Easing.ease(0, ys[i], startYs[i], timers[i], 2000.0f);
            // advance the twinkle phase, wrapping at 1
            twinkles[i] += 0.01f + (0.01f * (LcgRandom.nextShort() / 65535.0f));
            if (twinkles[i] >= 1.0f) {
                twinkles[i] -= 1.0f;
            }
            // Shifting left by 16 undoes the right shift used for the level extent.
            int sx = Camera.toScreenX(px << 16, py << 16);
            int sy = Camera.toScreenY(px << 16, py << 16);
            SpriteRenderer.drawSpriteRotated(spriteIds[i], sx, sy, twinkles[i]);
        }
    }

    /** Frees the stage sprites and all point arrays. */
    public static void stop() {
        if (!active) {
            return;
        }
        // Unloads the same range start loaded, so stage must not change between start and stop.
        TextureManager.unloadRange(stageSprites[stage], stageCounts[stage]);
        active = false;
        twinkles = null;
        startXs = null;
        startYs = null;
        xs = null;
        ys = null;
        timers = null;
        spriteIds = null;
    }
}
