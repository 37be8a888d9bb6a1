package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.GameScene;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.effects.ParticlePool;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.util.Gauge;
import normal.util.MathUtil;
import normal.util.Sprite;

/**
 * Bomb body that is placed next to another body, blinks while it counts down
 * and then bursts into an expanding ring for a short time.
 */
public final class Shooter {

    private static int activeSlot; // Body slot used by the bomb
    private static int savedX; // Position where the burst happened
    /**
     * Starts far in the past so the first placement is never blocked by the 6600 ms cooldown.
     */
    private static int lastSpawnTime = -10000; // Game time of the last placement (ms)
    private static int nextFlashTime = -1; // Game time of the next blink toggle (ms)
    private static int animTick; // Animation timer in milliseconds
    private static boolean flashToggle = false; // Alternates for the blink effect
    private static int lifetime = 0; // Remaining burst time in milliseconds (0 = no burst)
    private static int savedY;
    private static int[] frameIdsA = {38, 39, 40, 39}; // Overlay frames once the cooldown has passed
    private static int[] frameIdsB = {35, 36, 37}; // Overlay frames during the cooldown after a placement

    /** Ends the burst and moves the bomb body off-screen. */
    public static void clear() {
        lifetime = 0;
        Bodies.alive[activeSlot] = false;
        // Parks the body at -200 units.
        Bodies.xs[activeSlot] = -13107200;
    }

    /** Starts the burst once the countdown has passed and grows the ring while it lasts. */
    public static void tick() {
        // The cast drops the fraction each frame.
        animTick = (int) (animTick + Gauge.getSpeed());
        // Bursts 4290 ms after placement; the lifetime check keeps it from restarting mid-burst.
        if (Bodies.alive[activeSlot] && lifetime == 0 &&
                GameScene.elapsedTime > lastSpawnTime + 4290) {

            savedX = Bodies.xs[activeSlot];
            savedY = Bodies.ys[activeSlot];

            // Burst lasts 165 ms. The radius grows 15 units per call, not per ms: at 16 ms per
            // frame, that is 10 growth steps, adding 150 units, before clear runs.
            lifetime = 165;
            Bodies.scales[activeSlot] = 12000;
            SoundEffects.playEventSound(savedX, savedY);

            ParticlePool.spawn(15, savedX, savedY, 1.2f);
            ParticlePool.spawn(14, savedX, savedY, 1.2f);
            ParticlePool.spawn(10, savedX, savedY, 1.2f);
        }

        if (lifetime > 0) {
            // Pins position and previous position so the ring neither drifts nor carries velocity.
            Bodies.xs[activeSlot] = savedX;
            Bodies.ys[activeSlot] = savedY;
            Bodies.previousXs[activeSlot] = savedX;
            Bodies.previousYs[activeSlot] = savedY;
            if ((lifetime -= (int) Gauge.getSpeed()) > 0)
                Bodies.radii[activeSlot] += 983040;
            else
                clear();
        }
    }

    public static void enable() {
        SpriteStore.loadRange(32, 9);
    }

    public static void selectSlot() {
        // Slot 9 is the first after the player's body points 0..8.
        activeSlot = 9;
    }

    /** Returns {@code true} if the given entity slot is the bomb. */
    public static boolean isSlot(int slot) {
        return activeSlot == slot;
    }

    /** Places the bomb beside body {@code slot} on side {@code dir} if the cooldown has passed. */
    public static void spawnShot(int slot, int dir) {

        // The 6600 ms cooldown outlasts the 4290 ms countdown plus the 165 ms burst.
        if (lastSpawnTime + 6600 < GameScene.elapsedTime) {
            animTick = 0;

            lastSpawnTime = GameScene.elapsedTime;
            // The first blink comes a quarter of the countdown in: 4290 / 4 ≈ 1072.
            nextFlashTime = GameScene.elapsedTime + 1072;
            flashToggle = false;

            // Placed 20 units to the side given by dir, with radius 10 units.
            Bodies.setBody(activeSlot,
                    Bodies.xs[slot] + 1310720 * dir, Bodies.ys[slot],
                    655360,
                    15,
                    71,
                    0, true, 0, -1);

            Bodies.xs[activeSlot] += SceneDraw.toScaledInt(196608) * dir;
        }
    }

    /** Draws a bomb sprite at the given world coordinates with its animated overlay. */
    public static void renderAt(int x, int y, boolean primed) {
        float renderX = Camera.toScreenXExact(x, y);
        float renderY = Camera.toScreenYExact(x, y);
        int spriteId;

        float rot = Camera.getRotation();
        if (primed) {
            Sprite.drawSprite(34, renderX, renderY, false, rot, 1, Camera.zoom);
        } else {
            Sprite.drawSprite(33, renderX, renderY, false, rot, 1, Camera.zoom);
        }

        if (lastSpawnTime + 6600 > GameScene.elapsedTime) {
            // During the cooldown, each overlay frame lasts 100 ms and the last one is held;
            // afterwards the other set loops.
            int reloadFrame = MathUtil.min(frameIdsB.length - 1, animTick / 100);
            spriteId = frameIdsB[reloadFrame];
            Sprite.drawSprite(spriteId, renderX, renderY, false, rot, 1, Camera.zoom);
        } else {
            int standbyFrame = animTick / 100 % frameIdsA.length;
            spriteId = frameIdsA[standbyFrame];
            Sprite.drawSprite(spriteId, renderX, renderY, false, rot, 1, Camera.zoom);
        }
    }

    /** Returns {@code true} while the bomb is bursting. */
    public static boolean isActive() {
        return Bodies.alive[activeSlot] && lifetime > 0;
    }

    public static void disable() {
        SpriteStore.releaseRange(32, 9);
    }

    /** Draws the waiting bomb, blinking faster as its burst time approaches. */
    public static void renderPulse() {
        if (Bodies.alive[activeSlot] && lifetime <= 0) {
            // Diameter in screen units, scaled down by 30.
            float radius = Camera.scaleToScreen(Bodies.radii[activeSlot] * 2) / 30f;
            float flash;
            if (lastSpawnTime != -1 && GameScene.elapsedTime > nextFlashTime) {
                flashToggle = !flashToggle;
                if (flashToggle) {
                    flash = 0.5f;
                    // The "on" half of the blink is half alpha and 1.3 times larger.
                    radius *= 1.3f;
                } else
                    flash = 1f;

                int expectedEndTime = lastSpawnTime + 4290;
                // Each toggle waits a quarter of the remaining countdown, so blinks speed up:
                // 1072, 1876, 2479 ms after placement.
                nextFlashTime = GameScene.elapsedTime + (expectedEndTime - GameScene.elapsedTime) / 4;
            } else
                flash = 1;

            int x = Bodies.xs[activeSlot], y = Bodies.ys[activeSlot];
            float sx, sy;
            sx = Camera.toScreenXExact(x, y);
            sy = Camera.toScreenYExact(x, y);
            Sprite.drawSprite(32,
                    sx, sy, false,
                    Bodies.spins[activeSlot],
                    flash, radius * Camera.zoom);
        }
    }

}
