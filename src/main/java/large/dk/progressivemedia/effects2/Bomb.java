/*
 * Runs one timed hazard in entity slot 9 of the shared EntityState arrays. spawn places it beside
 * an anchor entity, at most once per 6600 ticks. update detonates it 4290 ticks after the spawn,
 * holds it in place while its radius grows for 165 ticks, then calls deactivate. renderPulse draws
 * the warning pulse before detonation. render draws a separate icon whose overlay animation uses
 * the same spawn time and tick counter.
 */
package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.GameScreen;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.effects.ParticlePool;
import large.dk.progressivemedia.scene.Camera;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.engine.Sprite;

public final class Bomb {
    /**
     * Starts far enough in the past that the first spawn call clears the 6600-tick cooldown and
     * render starts on the looping animation.
     */
    private static int nextSpawnTime = -10000;
    private static int activeIndex;
    private static int spawnX;
    private static int spawnY;
    private static int timerLeft = 0;
    /**
     * Tick at which the next warning pulse fires; flipped changes each time one fires.
     */
    private static int pulseTime = -1;
    private static boolean flipped = false;
    private static int ticks;
    private static int[] frameTableA = {38, 39, 40, 39};
    private static int[] frameTableB = {35, 36, 37};

    public static boolean isCharging() {
        // True only in the detonation phase, while timerLeft is counting down.
        return EntityState.alive[activeIndex] && timerLeft > 0;
    }

    public static void renderPulse() {
        if (EntityState.alive[activeIndex] && timerLeft <= 0) {
            // The sprite scale follows the entity's on-screen diameter, one unit of scale per 44
            // of length.
            float size = Camera.scaleLength(EntityState.radius[activeIndex] * 2) / 44.0F;
            float alpha = 1.0F;
            // flipped toggles only on the frame a pulse fires. On every second firing, that single
            // frame is drawn half transparent and 1.3 times larger; all other frames use full
            // alpha and base size.
            if (nextSpawnTime != -1 && GameScreen.elapsedTicks > pulseTime) {
                boolean z;
                if (!flipped) {
                    z = true;
                } else {
                    z = false;
                }
                // Worked example for a spawn at tick 0: the first pulse fires at 1072, the next at
                // 1072 + (4290 - 1072) / 4 = 1876, and the one after at 1876 + 603 = 2479.
                flipped = z;
                if (z) {
                    alpha = 0.5F;
                    size *= 1.3F;
                }
                // Pulses get faster as the detonation time approaches
                pulseTime = GameScreen.elapsedTicks + (nextSpawnTime + 4290 - GameScreen.elapsedTicks) / 4;
            }
            int x = EntityState.posX[activeIndex];
            int y = EntityState.posY[activeIndex];
            Sprite.draw(32, Camera.worldToScreenXExact(x, y), Camera.worldToScreenYExact(x, y), false, EntityState.interpolation[activeIndex], alpha, size * Camera.scale);
        }
    }

    public static boolean isActive(int index) {
        return activeIndex == index;
    }

    public static void setActive() {
        // Until this runs, activeIndex is 0 and every other method acts on slot 0. Slot 9 comes
        // after slots 0 to 8, which Spinner.setPositions fills.
        activeIndex = 9;
    }

    public static void loadSprites() {
        SpriteSheet.loadRange(32, 9);
    }

    public static void deactivate() {
        // Clearing timerLeft lets update start a fresh detonation after the next spawn.
        timerLeft = 0;
        EntityState.alive[activeIndex] = false;
        EntityState.posX[activeIndex] = -13107200;
    }

    public static void unloadSprites() {
        SpriteSheet.unloadRange(32, 9);
    }

    public static void spawn(int anchor, int side) {
        // Calls within 6600 ticks of the last spawn are ignored. The 4290-tick fuse plus the
        // 165-tick blast ends before the cooldown does.
        if (nextSpawnTime + 6600 < GameScreen.elapsedTicks) {
            // Resetting ticks restarts the one-shot overlay sequence in render.
            ticks = 0;
            nextSpawnTime = GameScreen.elapsedTicks;
            pulseTime = GameScreen.elapsedTicks + 1072;
            flipped = false;
            // The hazard is placed 1310720 per unit of side away from the anchor horizontally, so
            // the sign of side chooses left or right.
            EntityState.initEntity(activeIndex, EntityState.posX[anchor] + 1310720 * side, EntityState.posY[anchor], 655360, 15, 71, 0, true, 0, -1);
            EntityState.posX[activeIndex] += OverlayPainter.scaleInt(196608) * side;
        }
    }

    public static void update() {
        ticks = (int) (ticks + FrameTimer.tick());
        // Detonates on the first update after the fuse runs out. The timerLeft == 0 test stops it
        // from triggering again while the blast expands.
        if (EntityState.alive[activeIndex] && timerLeft == 0 && GameScreen.elapsedTicks > nextSpawnTime + 4290) {
            spawnX = EntityState.posX[activeIndex];
            spawnY = EntityState.posY[activeIndex];
            timerLeft = 165;
            EntityState.scales[activeIndex] = 12000;
            EffectTriggers.triggerUp(spawnX, spawnY);
            ParticlePool.spawn(15, spawnX, spawnY, 1.2F);
            ParticlePool.spawn(14, spawnX, spawnY, 1.2F);
            ParticlePool.spawn(10, spawnX, spawnY, 1.2F);
        }
        if (timerLeft > 0) {
            // Both the current and previous positions are pinned on every update, so the blast
            // stays where it detonated.
            EntityState.posX[activeIndex] = spawnX;
            EntityState.posY[activeIndex] = spawnY;
            EntityState.prevX[activeIndex] = spawnX;
            EntityState.prevY[activeIndex] = spawnY;
            timerLeft -= (int) FrameTimer.tick();
            if (timerLeft > 0) {
                // The radius grows by a fixed 983040 per update, not per tick, so its growth
                // follows the frame count.
                EntityState.radius[activeIndex] += 983040;
            } else {
                deactivate();
            }
        }
    }

    public static void render(int x, int y, boolean armed) {
        float screenX = Camera.worldToScreenXExact(x, y);
        float screenY = Camera.worldToScreenYExact(x, y);
        float angle = Camera.getAngle();
        if (armed) {
            Sprite.draw(34, screenX, screenY, false, angle, 1.0F, Camera.scale);
        } else {
            Sprite.draw(33, screenX, screenY, false, angle, 1.0F, Camera.scale);
        }
        // Within 6600 ticks of the last spawn, frameTableB plays once. Its index is ticks / 100
        // clamped to the last entry: ticks 250 gives index 2, and every later tick stays on index
        // 2. After that, frameTableA loops, and ticks 250 gives 2 % 4 = 2.
        if (nextSpawnTime + 6600 > GameScreen.elapsedTicks) {
            Sprite.draw(frameTableB[MathUtil.min(frameTableB.length - 1, ticks / 100)], screenX, screenY, false, angle, 1.0F, Camera.scale);
            return;
        }
        Sprite.draw(frameTableA[(ticks / 100) % frameTableA.length], screenX, screenY, false, angle, 1.0F, Camera.scale);
    }
}
