/*
 * Tracks bodies whose radius is boosted and then eases back. register takes the body's current
 * radius as base, sets flag 0x4000 and starts a timer. update shrinks any radius above base by a
 * twentieth of the excess and, on a trigger or an expired timer, sets it to base plus bonus.
 * render draws frame sprites for all targets and, for bodies with flag bit 4, a ring scaled from
 * the base radius.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.GameScene;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.world.Camera;
import normal.util.MathUtil;
import normal.util.Sprite;

public final class Regenerators {
    private static float[] timers;
    private static int[] targets;
    private static boolean[] triggerable;
    private static boolean[] done;
    private static int[] intervals;
    private static int[] bonus;
    private static int[] baseValue;

    public static void render() {
        GameScene.drawSpriteFrames(targets, LevelLoader.tileIndicesB, 0.0f);
        int denom = MathUtil.max(76, 77);
        for (int i = 0; i < targets.length; i++) {
            int body = targets[i];
            if ((Bodies.flags[body] & 4) <= 0) {
                continue;
            }
            int x = Bodies.xs[body];
            int y = Bodies.ys[body];
            // Ring scale: twice the base radius converted to screen units, divided by denom.
            float scale = Camera.scaleToScreen(baseValue[i] * 2) / (float) denom;
            Sprite.drawSprite(371, Camera.toScreenXExact(x, y), Camera.toScreenYExact(x, y), false, 0.0f, 1.0f, scale);
        }
    }

    public static void update(float frames) {
        for (int i = 0; i < targets.length; i++) {
            if (intervals[i] > 0) {
                // With interval 0 the timer never runs down, so only trigger restores the radius.
                timers[i] -= frames;
            }
            if (Bodies.radii[targets[i]] > baseValue[i]) {
                // Integer division stops the shrink once the excess is under 20, so the radius can
                // rest up to 19 above base. Example: base 100 and radius 160 drop by 3 to 157.
                Bodies.radii[targets[i]] -= (Bodies.radii[targets[i]] - baseValue[i]) / 20;
            }
            // A trigger or an expired timer restores base plus bonus and restarts the timer at
            // interval × 17.
            if (done[i] || timers[i] < 0.0f) {
                Bodies.radii[targets[i]] = baseValue[i] + bonus[i];
                // Example: interval 3 restarts the timer at 51, which the frames argument counts
                // down on each call.
                timers[i] = intervals[i] * 17.0f;
                done[i] = false;
            }
        }
    }

    public static void init(int s) {
        timers = new float[s];
        targets = new int[s];
        triggerable = new boolean[s];
        done = new boolean[s];
        intervals = new int[s];
        bonus = new int[s];
        baseValue = new int[s];
    }

    /**
     * Call only after Bodies.radii holds the body's resting radius, since that value becomes the
     * base the radius eases back to.
     */
    public static void register(int idx, int object, boolean reacts, int interval, int bonusRadius) {
        targets[idx] = object;
        triggerable[idx] = reacts;
        done[idx] = false;
        intervals[idx] = interval;
        bonus[idx] = bonusRadius;
        baseValue[idx] = Bodies.radii[object];
        Bodies.flags[object] |= 0x4000;
        timers[idx] = interval * 17.0f;
    }

    public static void trigger(int obj) {
        for (int i = 0; i < targets.length; i++) {
            // Only slots registered as triggerable react, and each matching slot plays its own
            // sound.
            if (targets[i] != obj || !triggerable[i]) {
                continue;
            }
            // done is consumed by the next update, so several triggers between updates restore the
            // radius once.
            done[i] = true;
            SoundEffects.playRadiusSound(Bodies.xs[obj], Bodies.ys[obj]);
        }
    }
}
