package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.GameScene;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.world.Camera;
import normal.util.MathUtil;
import normal.util.Sprite;

public final class Regenerators {
    private static float[] timers;
    private static int[] targets;
    private static boolean[] flags;
    private static boolean[] done;
    private static int[] levels;
    private static int[] bonus;
    private static int[] baseValue;

    public static void render() {
        GameScene.drawSpriteFrames(targets, LevelLoader.tileIndicesB, 0.0f);
        // Always 77.
        int denom = MathUtil.max(76, 77);
        for (int i = 0; i < targets.length; i++) {
            int g = targets[i];
            // Only bodies with flag bit 4 get the ring sprite.
            if ((Bodies.flags[g] & 4) <= 0) {
                continue;
            }
            int x = Bodies.xs[g];
            int y = Bodies.ys[g];
            float scale = Camera.scaleToScreen(baseValue[i] * 2) / (float) denom;
            Sprite.drawSprite(371, Camera.toScreenXExact(x, y), Camera.toScreenYExact(x, y), false, 0.0f, 1.0f, scale);
        }
    }

    public static void update(float frames) {
        for (int i = 0; i < targets.length; i++) {
            if (levels[i] > 0) {
                // With level 0 the timer never runs down, so only trigger restores the radius.
                timers[i] -= frames;
            }
            if (Bodies.radii[targets[i]] > baseValue[i]) {
                // Excess radius decays by a twentieth per update; 2000 over shrinks by 100.
                // Integer division stops the decay once the excess is under 20.
                Bodies.radii[targets[i]] -= (Bodies.radii[targets[i]] - baseValue[i]) / 20;
            }
            // A trigger or an expired timer restores base plus bonus and restarts the timer at
            // level × 17.
            if (done[i] || timers[i] < 0.0f) {
                Bodies.radii[targets[i]] = baseValue[i] + bonus[i];
                timers[i] = levels[i] * 17.0f;
                done[i] = false;
            }
        }
    }

    public static void init(int s) {
        timers = new float[s];
        targets = new int[s];
        flags = new boolean[s];
        done = new boolean[s];
        levels = new int[s];
        bonus = new int[s];
        baseValue = new int[s];
    }

    public static void register(int idx, int object, boolean flag, int lvl, int bns) {
        targets[idx] = object;
        flags[idx] = flag;
        done[idx] = false;
        levels[idx] = lvl;
        bonus[idx] = bns;
        // The base is the body's radius at registration time.
        baseValue[idx] = Bodies.radii[object];
        Bodies.flags[object] |= 0x4000;
        timers[idx] = lvl * 17.0f;
    }

    public static void trigger(int obj) {
        for (int i = 0; i < targets.length; i++) {
            // Only slots registered with flag true react, and each matching slot plays its own
            // sound.
            if (targets[i] != obj || !flags[i]) {
                continue;
            }
            done[i] = true;
            SoundEffects.playRadiusSound(Bodies.xs[obj], Bodies.ys[obj]);
        }
    }
}
