package xlarge.dk.progressivemedia.entity;

import xlarge.dk.progressivemedia.game.GameScene;
import xlarge.dk.progressivemedia.game.SoundEffects;

/**
 * Bodies whose radius jumps up by a set amount, either periodically or when
 * triggered, and then eases back to its base radius.
 */
public final class Marker {
    /** Time left until the next periodic jump of each marker. */
    private static float[] timers;
    /** Physics-world body of each marker. */
    private static int[] ids;
    /** Whether the marker reacts to {@link #trigger(int)}. */
    private static boolean[] visible;
    /** Set by {@link #trigger(int)}; makes the next {@link #update(float)} jump the radius. */
    private static boolean[] done;
    /** Jump period in units of 17 time steps; 0 disables the periodic countdown. */
    private static int[] durations;
    /** Amount added to the base radius on a jump. */
    private static int[] offsets;
    /** Body radius at registration. */
    private static int[] baseValues;

    /**
     * Draws the marker sprites through {@link GameScene#drawSpritesScaled},
     * then sprite 371 scaled to the base radius for every marker body with
     * flag 4 set.
     */
    public static void render() {
        GameScene.drawSpritesScaled(ids, LevelLoader.id370Tiles, 0.0f);
        // Always 152. Sprite 371 is scaled to the base diameter over 152.
        int maxValue = xlarge.api.MathUtil.minInt(152, 154);
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if ((PhysicsWorld.flags[id] & 4) > 0) {
                int px = PhysicsWorld.posX[id];
                int py = PhysicsWorld.posY[id];
                // Uses the base radius, so sprite 371 keeps its size while the body's radius jumps
                // and eases back.
                float scale = (float) xlarge.dk.progressivemedia.effects.motion.Camera.scaleToScreen(baseValues[i] * 2) / maxValue;
                xlarge.api.SpriteRenderer.drawSpriteMirrored(371, xlarge.dk.progressivemedia.effects.motion.Camera.toScreenXf(px, py), xlarge.dk.progressivemedia.effects.motion.Camera.toScreenYf(px, py), false, 0.0f, 1.0f, scale);
            }
        }
    }

    /**
     * Counts the periodic timers down by {@code delta}, eases each radius 1/20
     * of the way back to its base, and makes the radius jump when the marker
     * was triggered or its timer has run out.
     */
    public static void update(float delta) {
        for (int i = 0; i < ids.length; i++) {
            // With a duration of 0 the timer stays at 0 and never goes below it, so only trigger()
            // makes the marker jump.
            if (durations[i] > 0) {
                timers[i] -= delta;
            }
            if (PhysicsWorld.radius[ids[i]] > baseValues[i]) {
                // Integer division: an excess of 1000 drops to 950, but an excess below 20 never
                // shrinks further.
                PhysicsWorld.radius[ids[i]] -= ((PhysicsWorld.radius[ids[i]] - baseValues[i]) / 20);
            }
            // Runs after the easing, so a jump frame ends exactly at base plus offset. A trigger
            // also restarts the periodic timer.
            if (done[i] || timers[i] < 0) {
                PhysicsWorld.radius[ids[i]] = baseValues[i] + offsets[i];
                // Example: a duration of 60 gives 1020 time units between jumps.
                timers[i] = durations[i] * 17f;
                done[i] = false;
            }
        }
    }

    /** Allocates the marker arrays for {@code length} markers. */
    public static void allocate(int length) {
        ids = new int[length];
        visible = new boolean[length];
        done = new boolean[length];
        durations = new int[length];
        offsets = new int[length];
        baseValues = new int[length];
        timers = new float[length];
    }

    /**
     * Registers body {@code markerDef} as marker {@code marker}: records its
     * current radius as the base, sets flag 0x4000 on it and starts its
     * periodic timer.
     */
    public static void set(int marker, int markerDef, boolean initiallyVisible, int durationMs, int amplitude) {
        ids[marker] = markerDef;
        visible[marker] = initiallyVisible;
        done[marker] = false;
        durations[marker] = durationMs;
        offsets[marker] = amplitude;
        baseValues[marker] = PhysicsWorld.radius[markerDef];
        PhysicsWorld.flags[markerDef] |= 0x4000;
        timers[marker] = durationMs * 17f;
    }

    /**
     * Flags every visible marker on body {@code marker} for a jump at the next
     * {@link #update(float)} and plays a sound at the body's position.
     */
    public static void trigger(int marker) {
        for (int i = 0; i < ids.length; i++) {
            // The argument is a body index compared against ids. Several markers on one body each
            // jump, and each plays the sound.
            if (ids[i] == marker && visible[i]) {
                done[i] = true;
                SoundEffects.playSoundAt(PhysicsWorld.posX[marker], PhysicsWorld.posY[marker]);
            }
        }
    }
}
