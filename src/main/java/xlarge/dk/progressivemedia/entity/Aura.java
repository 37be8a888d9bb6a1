package xlarge.dk.progressivemedia.entity;

import xlarge.dk.progressivemedia.game.GameScene;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.effects.particles.ParticlePool;

/**
 * Controls the aura body, which lives in physics slot 9.
 * <p>
 * The aura is spawned beside another body. Once its delay has passed, it is
 * held in place and grows every frame until its hold time runs out. This
 * class also draws it.
 * <p>
 * <b>Side effects:</b> while held, {@link #update()} overwrites
 * {@code PhysicsWorld.posX/posY/prevX/prevY} of the aura slot every frame.
 */
public final class Aura {

    /** Physics body slot used for the aura. */
    private static int slot;
    /** World-space X position the aura is held at while it grows. */
    private static int anchorX;
    /** World-space Y position the aura is held at while it grows. */
    private static int anchorY;
    /** Accumulated frame time driving the sprite animations. */
    private static int tick;
    /** {@code GameScene.frameTime} of the last spawn; -10000 before the first one. */
    private static int lastSeen = -10000;
    /** {@code GameScene.frameTime} at which the drawn aura next flips its pulse state. */
    private static int nextPulse = -1;
    /** Current pulse state of the drawn aura. */
    private static boolean toggle = false;
    /** Remaining time the aura is held in place and grows (0 = idle). */
    private static int stunTimer = 0;
    /** Sprite sequence shown when no aura was spawned recently. */
    private static int[] idleFrames = {38, 39, 40, 39};
    /** Sprite sequence shown shortly after a spawn. */
    private static int[] burstFrames = {35, 36, 37};

    /** Assigns physics slot 9 to the aura. */
    public static void select() {
        slot = 9;
    }

    /**
     * Spawns the aura beside body {@code index}, offset along X by
     * {@code side}, and restarts its timing. Does nothing if the last spawn
     * was too recent ({@link #lastSeen}).
     *
     * @param index PhysicsWorld slot of the body the aura is placed beside
     * @param side  +1 to place the aura on the body's right, -1 for its left
     */
    public static void trigger(int index, int side) {
        // Cooldown of 5 * 1320 = 6600 frame-time units between spawns. With lastSeen starting at
        // -10000, the first call passes for any frameTime above -3400. Calls inside the window are
        // dropped, not queued.
        if (lastSeen + 5 * 1320 < GameScene.frameTime) {
            tick = 0; // restart animation
            lastSeen = GameScene.frameTime;
            // drawAura's first pulse flip comes 67 * 16 = 1072 units after the spawn.
            nextPulse = GameScene.frameTime + 67 * 16;
            toggle = false;
            // 1310720 is 20 << 16, so the aura is placed that far to the chosen side of body
            // index, at the same height.
            PhysicsWorld.spawn(slot, PhysicsWorld.posX[index] + 1310720 * side, PhysicsWorld.posY[index], 655360, 15, 71, 0, true, 0, -1);
            // A further X nudge in the same direction, from 196608 (3 << 16) passed through
            // toScaledInt. It must come after spawn, which sets posX.
            PhysicsWorld.posX[slot] += xlarge.dk.progressivemedia.game.BackgroundTiler.toScaledInt(196608) * side;
        }
    }

    /** @return true if {@code id} is the aura's slot. */
    public static boolean isCurrent(int id) {
        return slot == id;
    }

    /**
     * Draws the aura marker at world point (x, y): sprite 34 or 33 depending on
     * {@code bright}, overlaid with the burst frames shortly after a spawn and
     * with the idle frames otherwise.
     */
    public static void render(int x, int y, boolean bright) {
        float sx = xlarge.dk.progressivemedia.effects.motion.Camera.toScreenXf(x, y);
        float sy = xlarge.dk.progressivemedia.effects.motion.Camera.toScreenYf(x, y);
        float rotation = xlarge.dk.progressivemedia.effects.motion.Camera.getRotation();
        if (bright) {
            xlarge.api.SpriteRenderer.drawSpriteMirrored(34, sx, sy, false, rotation, 1.0f, xlarge.dk.progressivemedia.effects.motion.Camera.scale);
        } else {
            xlarge.api.SpriteRenderer.drawSpriteMirrored(33, sx, sy, false, rotation, 1.0f, xlarge.dk.progressivemedia.effects.motion.Camera.scale);
        }
        // This is the same 6600-unit window as the cooldown in trigger, so the burst frames show
        // while new spawns are refused.
        if (lastSeen + 5 * 1320 > GameScene.frameTime) {
            // Clamped to the last burst frame: tick 0-99 draws 35, 100-199 draws 36, and 200 and
            // up stays on 37.
            int id = xlarge.api.MathUtil.minInt(burstFrames.length - 1, tick / 100);
            xlarge.api.SpriteRenderer.drawSpriteMirrored(burstFrames[id], sx, sy, false, rotation, 1.0f, xlarge.dk.progressivemedia.effects.motion.Camera.scale);
        } else {
            // Loops 38, 39, 40, 39 at 100 ticks per frame, a 400-tick cycle.
            int id = (tick / 100) % idleFrames.length;
            xlarge.api.SpriteRenderer.drawSpriteMirrored(idleFrames[id], sx, sy, false, rotation, 1.0f, xlarge.dk.progressivemedia.effects.motion.Camera.scale);
        }
    }

    /**
     * Ends the hold phase, deactivates the aura body and moves it out of the
     * play area. Also called by {@link #update()} when the hold time runs out.
     */
    public static void stop() {
        stunTimer = 0;
        PhysicsWorld.active[slot] = false;
        // -13107200 is -200 << 16, which parks the inactive body far to the left.
        PhysicsWorld.posX[slot] = -13107200;
    }

    /**
     * Per-frame aura update: advances the animation time; once the aura is
     * active and enough time has passed since its spawn, pins it at its current
     * position, plays the blast sound and particle effects, then grows its
     * radius every frame until the hold time runs out.
     * <p>
     * <b>Side effects:</b> {@link PhysicsWorld} (aura position, radius and
     * speed), {@link SoundEffects} blast, {@link ParticlePool} spawns.
     */
    public static void update() {
        tick += xlarge.api.FrameSpeed.getFrameSpeed();
        // The hold starts 3 * 1430 = 4290 units after a spawn. stunTimer == 0 keeps it from
        // restarting while held. After stop() the body is inactive, so only a new spawn can start
        // it again.
        if (PhysicsWorld.active[slot] && stunTimer == 0 && GameScene.frameTime > lastSeen + 3 * 1430) {
            anchorX = PhysicsWorld.posX[slot];
            anchorY = PhysicsWorld.posY[slot];
            // speed is the weight Bodies.separate uses for this body's share of a correction.
            stunTimer = 165;
            PhysicsWorld.speed[slot] = 12000;
            SoundEffects.playBlastAt(anchorX, anchorY);
            ParticlePool.spawn(15, anchorX, anchorY, 1.2f);
            ParticlePool.spawn(14, anchorX, anchorY, 1.2f);
            ParticlePool.spawn(10, anchorX, anchorY, 1.2f);
        }
        if (stunTimer > 0) {
            // Resetting both current and previous position every frame undoes any movement of the
            // body since the last update.
            PhysicsWorld.posX[slot] = anchorX;
            PhysicsWorld.posY[slot] = anchorY;
            PhysicsWorld.prevX[slot] = anchorX;
            PhysicsWorld.prevY[slot] = anchorY;
            // The fractional part of the frame speed is dropped. On the frame the timer reaches
            // zero the radius does not grow; stop() runs instead.
            if ((stunTimer -= (int) xlarge.api.FrameSpeed.getFrameSpeed()) > 0) {
                // Growth is 983040 (15 << 16) per call, not scaled by frame speed.
                PhysicsWorld.radius[slot] += 983040;
            } else {
                stop();
            }
        }
    }

    /** Loads the aura's texture range. */
    public static void enableInput() {
        // The sprites this class draws are ids 32 to 40, nine ids starting at 32.
        xlarge.dk.progressivemedia.rflib.texture.TextureManager.loadRange(32, 9);
    }

    /** Unloads the aura's texture range. */
    public static void disableInput() {
        xlarge.dk.progressivemedia.rflib.texture.TextureManager.unloadRange(32, 9);
    }

    /** @return true while the aura is held in place and growing. */
    public static boolean isStunned() {
        return PhysicsWorld.active[slot] && stunTimer > 0;
    }

    /**
     * Draws the active aura (sprite 32) scaled to its radius. Before the hold
     * phase starts it flashes (half alpha, 1.3 times the size), with the flashes
     * coming faster as the hold phase approaches. Does nothing if the aura body
     * is inactive or currently held in place.
     */
    public static void drawAura() {
        if (PhysicsWorld.active[slot] && stunTimer <= 0) {
            // The screen diameter divided by 59 gives the sprite scale.
            float extraSize = xlarge.dk.progressivemedia.effects.motion.Camera.scaleToScreen(PhysicsWorld.radius[slot] * 2) / 59.0f;
            float alpha;
            if (lastSeen != -1 && GameScene.frameTime > nextPulse) {
                toggle = !toggle;
                if (toggle) {
                    alpha = 0.5f;
                    extraSize *= 1.3f;
                } else {
                    alpha = 1.0f;
                }
                // The next flip comes after a quarter of the time left until the hold starts: with
                // 2000 units left it comes 500 later, so flashes speed up. Once that time has
                // passed, the interval is zero or negative and the state flips on every drawn
                // frame.
                nextPulse = GameScene.frameTime + (lastSeen + 3 * 1430 - GameScene.frameTime) / 4;
            } else {
                alpha = 1.0f;
            }
            int px = PhysicsWorld.posX[slot];
            int py = PhysicsWorld.posY[slot];
            xlarge.api.SpriteRenderer.drawSpriteMirrored(32, xlarge.dk.progressivemedia.effects.motion.Camera.toScreenXf(px, py), xlarge.dk.progressivemedia.effects.motion.Camera.toScreenYf(px, py), false, PhysicsWorld.phase[slot], alpha, extraSize * xlarge.dk.progressivemedia.effects.motion.Camera.scale);
        }
    }
}
