package normal.dk.progressivemedia.effects2;

import normal.util.Random;
import normal.util.Sprite;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.dk.progressivemedia.rflib.util.LcgRandom;

/**
 * Per-slot state lives in parallel arrays that allocate() sizes together, so every array has the
 * same length. allocate() must run before spawn(), update() or draw().
 */
public final class Attachments {

    // ── Per-attachment parallel arrays ───────────────────────────────────────
    // Filled by spawn(); indexed by attachment slot.

    private static int[]     modes;            // behaviour mode read from level data (-1 = none)
    private static int[]     frames;           // animation frame counter
    private static int[]     timers;           // accumulated time toward the next drain/oscillate step
    private static int[]     elapsedTimes;     // accumulated time, drives the static sprite animation
    private static int[]     bodyIndices;      // index into Bodies[] arrays
    private static int[]     targetIndices;    // linked body index (-1 = none)
    private static boolean[] drains;           // true = periodically lowers the body's y
    private static int[]     drainIntervals;   // time between drain steps
    private static int[]     drainAmounts;     // y amount removed per drain step
    private static boolean[] oscillates;       // true = bobs left/right
    private static int[]     oscillateIntervals;
    private static int[]     oscillateSteps;
    private static int[]     oscillateRanges;
    private static int[]     oscillateDirections;
    private static int[]     homeX;
    private static int[]     homeY;
    private static int[]     initialTimers;
    private static boolean[] reverses;         // occasionally reverse oscillation
    private static boolean[] active;           // false = deactivated
    private static int[]     phaseCounters;    // countdown state for mode-2 target shrinking
    // ─────────────────────────────────────────────────────────────────────────

    private static int[] frameCycle    = {74, 75, 76, 77, 79, 80, 79, 77, 76, 75};
    private static int   selectedBody  = -1;

    public static void register() {
        SpriteStore.loadRange(74, 9);  // animated attachment frames
        SpriteStore.loadRange(83, 10);  // static attachment sprites
    }

    // Called every frame. Applies drain/oscillate physics to each active
    // attachment, and drives the mode-2 target body.
    public static void update(float dt) {
        for (int i = 0; i < bodyIndices.length; i++) {
            if (!active[i]) continue;

            // dt is cast to int before it is added, so a dt below 1 adds nothing to either timer.
            timers[i]        += (int) dt;
            elapsedTimes[i]  += (int) dt;
            frames[i]++;

            // ── Drain mode ───────────────────────────────────────────────
            // Periodically lowers the attached body's y by the drain amount.
            if (drains[i]) {
                if (timers[i] >= drainIntervals[i]) {
                    // The stored amount goes through FixedMath.multiply with a fixed factor before
                    // it is subtracted from y.
                    Bodies.ys[bodyIndices[i]] -=
                            FixedMath.multiply(drainAmounts[i], 43253);
                    // Subtracting the interval, rather than zeroing, carries any overshoot into
                    // the next step. Only one step runs per frame, even when the timer holds
                    // several intervals.
                    timers[i] -= drainIntervals[i];
                }
            } else {
                // ── Oscillate mode ───────────────────────────────────────
                if (oscillates[i]) {
                    if (timers[i] >= oscillateIntervals[i]) {
                        timers[i] -= oscillateIntervals[i];
                        Bodies.xs[bodyIndices[i]] +=
                                oscillateDirections[i] * oscillateSteps[i];
                        // 2% chance per tick to reverse direction
                        if (reverses[i] && Random.nextInt(100) < 2)
                            oscillateDirections[i] = -oscillateDirections[i];
                    }
                    // The clamp runs after the move, so x can pass homeX ± range by up to one step
                    // before the direction flips back.
                    if (Bodies.xs[bodyIndices[i]] > homeX[i] + oscillateRanges[i])
                        oscillateDirections[i] = -1;
                    if (Bodies.xs[bodyIndices[i]] < homeX[i] - oscillateRanges[i])
                        oscillateDirections[i] = 1;
                    // Pull the body back toward its home height when it has been displaced
                    if (modes[i] != 0 && Bodies.ys[bodyIndices[i]] != homeY[i]) {
                        // The pull is not clamped at homeY, so y can cross it and be pushed back
                        // on a later frame.
                        int drift = LevelLoader.lastY / 5;
                        // Mode 3 adds lastY/4 on top of lastY/5 only when projectile 28's body B
                        // is this slot's target and lastIndex is -1.
                        if (modes[i] == 3 && Projectiles.targetB[28] == targetIndices[i]
                                && LevelLoader.lastIndex == -1)
                            drift += LevelLoader.lastY / 4;
                        if (Bodies.ys[bodyIndices[i]] > homeY[i])
                            Bodies.ys[bodyIndices[i]] -= SceneDraw.toScaledInt(drift);
                        else
                            Bodies.ys[bodyIndices[i]] += SceneDraw.toScaledInt(drift);
                    }
                }
            }

            // ── Mode 2: linked target body ───────────────────────────────
            // The target body waits below the attached body; once triggered it
            // shrinks away and is then restored to its waiting position.
            if (modes[i] == 2) {
                // Mode 2 is only read from records with bodyCount >= 5, so the target index here
                // has been read from the stream.
                int t = targetIndices[i];
                if (phaseCounters[i] > 0) {
                    phaseCounters[i]++;
                    if (phaseCounters[i] > 100) {
                        // Counts 1-100 are only a delay. Java division truncates toward zero:
                        // count 101 gives scale 0 and radius 10*65536, count 128 gives -9 and
                        // radius 65536, and count 130 gives -10 and radius 0, which triggers the
                        // restore.
                        int scale = (100 - phaseCounters[i]) / 3;
                        Bodies.radii[t] = (scale + 10) * 65536;
                        if (Bodies.radii[t] == 0) {
                            // shrunk to nothing: restore radius and put it back under the body
                            phaseCounters[i] = 0;
                            Bodies.radii[t]      = 655360;
                            Bodies.xs[t]         = Bodies.xs[bodyIndices[i]];
                            // The target sits two radii of the attached body below that body's
                            // centre.
                            Bodies.ys[t]         = Bodies.ys[bodyIndices[i]] + (Bodies.radii[bodyIndices[i]] << 1);
                            Bodies.previousXs[t] = Bodies.xs[bodyIndices[i]];
                            Bodies.previousYs[t] = Bodies.ys[bodyIndices[i]] + (Bodies.radii[bodyIndices[i]] << 1);
                        }
                    }
                } else {
                    // waiting: keep the target just below the attached body
                    Bodies.xs[t]         = Bodies.xs[bodyIndices[i]];
                    Bodies.ys[t]         = Bodies.ys[bodyIndices[i]] + (Bodies.radii[bodyIndices[i]] << 1);
                    Bodies.previousXs[t] = Bodies.xs[bodyIndices[i]];
                    Bodies.previousYs[t] = Bodies.ys[bodyIndices[i]] + (Bodies.radii[bodyIndices[i]] << 1);
                }
                // start counting once body 0 is horizontally within range
                if (phaseCounters[i] == 0
                        && Bodies.xs[0] > Bodies.xs[bodyIndices[i]] - 1310720
                        && Bodies.xs[0] < Bodies.xs[bodyIndices[i]] + 1310720)
                    phaseCounters[i]++;
            }
        }
    }

    // Allocates all parallel arrays for up to `count` attachments.
    public static void allocate(int count) {
        bodyIndices         = new int[count];
        targetIndices       = new int[count];
        modes               = new int[count];
        drains              = new boolean[count];
        drainIntervals      = new int[count];
        drainAmounts        = new int[count];
        oscillates          = new boolean[count];
        oscillateIntervals  = new int[count];
        oscillateSteps      = new int[count];
        oscillateRanges     = new int[count];
        reverses            = new boolean[count];
        active              = new boolean[count];
        initialTimers       = new int[count];
        frames              = new int[count];
        oscillateDirections = new int[count];
        homeX               = new int[count];
        homeY               = new int[count];
        phaseCounters       = new int[count];
        timers              = new int[count];
        elapsedTimes        = new int[count];
    }

    // Deactivates the active attachment on the given body.
    // Mode 2 also zeroes the linked body's radius, unless that body is the one given.
    public static void deactivate(int bodyIndex, int projectileIndex) {
        // Only the first active slot on this body is handled.
        for (int i = 0; i < bodyIndices.length; i++) {
            if (bodyIndices[i] != bodyIndex || !active[i]) continue;
            if (modes[i] == 2) {
                // Returns without deactivating when the caller's projectile index is the slot's
                // own target.
                if (targetIndices[i] == projectileIndex) return;
                Bodies.radii[targetIndices[i]] = 0;
            }
            PathManager.deactivateByTarget(bodyIndex);
            active[i]                 = false;
            // Flag bit 1 makes Bodies.moveBodies add the lastX/lastY push to this body.
            Bodies.flags[bodyIndex]  |= 1;
            return;
        }
    }

    // Reads one attachment's parameters from the AssetArchive stream into `slot`;
    // body indices read from the stream are offset by `entryId`.
    public static void spawn(int slot, int entryId, int bodyCount) {
        // The fields are read in the fixed order of the archive record, so any change in the order
        // shifts every later field. Body indices are stored relative to entryId.
        bodyIndices[slot] = AssetArchive.readUnsignedByte() + entryId;
        targetIndices[slot] = -1;
        modes[slot]         = -1;
        // Records with bodyCount below 5 hold no target or mode bytes, so the slot keeps mode -1.
        if (bodyCount >= 5) {
            targetIndices[slot] = AssetArchive.readUnsignedByte() + entryId;
            modes[slot]         = AssetArchive.readUnsignedByte();
        }
        drains[slot]             = AssetArchive.readByte() == 1;
        // The multiply comes before the integer divide: 3 gives 100 and 1 gives 33.
        drainIntervals[slot]     = AssetArchive.readUnsignedShort4() * 100 / 3;
        // A shift by 14 multiplies by 16384. The range on the line below is shifted by 16, which
        // multiplies by 65536.
        drainAmounts[slot]       = AssetArchive.readUnsignedShort4() << 14;
        oscillates[slot]         = AssetArchive.readByte() == 1;
        oscillateIntervals[slot] = AssetArchive.readUnsignedShort4() * 100 / 3;
        oscillateSteps[slot]     = AssetArchive.readUnsignedShort4() << 14;
        oscillateRanges[slot]    = AssetArchive.readUnsignedShort4() << 16;
        reverses[slot]           = AssetArchive.readByte() == 1;
        initialTimers[slot]      = AssetArchive.readUnsignedShort4() * 100 / 3;

        active[slot]              = true;
        oscillateDirections[slot] = 1;
        // A random start frame keeps attachments from animating in step.
        frames[slot]              = Random.nextInt(100);
        // Home is taken from the body's current position, so the body must be placed before
        // spawn().
        homeX[slot]               = Bodies.xs[bodyIndices[slot]];
        homeY[slot]               = Bodies.ys[bodyIndices[slot]];
        phaseCounters[slot]       = 0;
        timers[slot]              = initialTimers[slot];
        elapsedTimes[slot]        = (int)(LcgRandom.nextShort() / 65535.0f * 1000);
    }

    public static void unregister() {
        SpriteStore.releaseRange(74, 9);
        SpriteStore.releaseRange(83, 10);
    }

    // Sets the body index that draw() shows highlighted.
    public static void setSelected(int index) {
        selectedBody = index;
    }

    // Renders all visible attachment bodies. Modes 1/2/3 show the animated
    // frames; other modes show the layered static sprites, highlighted for the
    // selected body.
    public static void draw() {
        for (int i = 0; i < bodyIndices.length; i++) {
            int bodyIdx = bodyIndices[i];
            // Bodies with a radius below 30000 are not drawn, including bodies whose radius has
            // been zeroed.
            if (Bodies.radii[bodyIdx] < 30000) continue;

            float sx = Camera.toScreenXExact(Bodies.xs[bodyIdx], Bodies.ys[bodyIdx]);
            float sy = Camera.toScreenYExact(Bodies.xs[bodyIdx], Bodies.ys[bodyIdx]);

            if (modes[i] == 3 || modes[i] == 2 || modes[i] == 1) {
                // animated attachment
                int frame = frameCycle[frames[i] / 5 % frameCycle.length];
                if (!active[i]) frame = 78;
                // The sprite is flipped while the body moves toward smaller x. A radius of 983040
                // draws at scale Camera.zoom.
                Sprite.drawSprite(frame, sx, sy,
                        Bodies.previousXs[bodyIdx] > Bodies.xs[bodyIdx],
                        0f, 1f, Camera.zoom * (Bodies.radii[bodyIdx] / 983040.0f));
            } else {
                // static attachment
                int shineSprite, spriteB;
                // The highlight is shown only while Walker.moveFraction is non-negative.
                if (bodyIdx == selectedBody && Walker.moveFraction >= 0) {
                    spriteB     = 92;
                    shineSprite = 87;
                } else {
                    spriteB     = 91;
                    shineSprite = 86;
                }
                // For 200 of every 1600 time units, sprite 88 replaces sprite B, overriding the
                // highlight.
                if (elapsedTimes[i] / 200 % 8 == 0) spriteB = 88;
                // An inactive slot overrides both choices above.
                if (!active[i]) { shineSprite = 86; spriteB = 89; }

                float sc = Camera.zoom * (Bodies.radii[bodyIdx] / 983040.0f);
                // The layers are drawn back to front in this order. Sprite 90 is drawn only while
                // the slot is active.
                if (active[i])
                    Sprite.drawSprite(90, sx, sy, false, elapsedTimes[i] / 850.0f, 1f, sc);
                Sprite.drawSprite(83, sx, sy, sc);
                Sprite.drawSprite(spriteB, sx, sy, sc);
                Sprite.drawSprite(shineSprite, sx, sy, sc);
            }
        }
    }

    // Returns true if the given body index is an active attachment.
    public static boolean isActive(int bodyIndex) {
        // The first slot holding this body decides the result, even when that slot is inactive.
        for (int i = 0; i < bodyIndices.length; i++)
            if (bodyIndices[i] == bodyIndex) return active[i];
        return false;
    }
}
