/*
 * Manages a fixed pool of sprite slots, each with a position, a primary Timeline, an optional
 * alternate Timeline and state flags, all kept in parallel arrays sized by allocate. setup fills a
 * slot that follows a PhysicsWorld body and scales with it. configure fills a slot at a fixed
 * point, and spawn picks such points at random on objects or around flagged tiles. load and
 * loadAll parse timelines lazily, and update advances them and switches pending slots to active
 * once the player's screen point falls inside their bounds. drawAll renders unpaused slots and
 * drawPaused renders paused ones.
 */
package xlarge.dk.progressivemedia.entity;

import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.effects.particles.ParticlePool;
import xlarge.dk.progressivemedia.game.Achievements;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.GameScene;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.timeline.Timeline;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.core.TrigTable;

public final class SpriteManager {

    /**
     * Positions are in 16.16 world units, and posX.length is the slot count that every loop uses.
     */
    private static int[] posX;
    private static int[] posY;
    /**
     * The timeline id for the alternate drawable; 0 means there is none.
     */
    private static short[] extraType;
    /**
     * The PhysicsWorld body that the slot follows, or -1 for a fixed slot.
     */
    private static int[] targetIndex;
    private static short[] type;
    private static boolean[] paused;
    private static boolean[] pending;
    private static boolean[] active;
    /**
     * For fixed slots, 65536 draws as 1.0. For body-bound slots, it holds the body radius at setup
     * and serves as the divisor of the current radius.
     */
    private static float[] scale;
    /**
     * Rotation is stored as a fraction of a full turn.
     */
    private static float[] angle;
    private static Timeline[] drawable;
    private static Timeline[] altDrawable;

    /**
     * The number of sprites spawn places for each type index.
     */
    public static int[] indices = new int[0];

    public static void releaseAll() {
        for (int i = 0; i < posX.length; i++) {
            if (drawable[i] != null) {
                drawable[i].fireForward();
            }
            if (altDrawable[i] != null) {
                altDrawable[i].fireForward();
            }
        }
    }

    public static void update(float dt) {
        // The player body's screen point, tested below against each pending slot's bounds.
        int camX = Camera.toScreenX(PhysicsWorld.posX[0], PhysicsWorld.posY[0]);
        int camY = Camera.toScreenY(PhysicsWorld.posX[0], PhysicsWorld.posY[0]);
        for (int i = 0; i < posX.length; i++) {
            Timeline timeline = drawable[i];
            // Once a slot is active, its alternate timeline replaces the primary for both
            // advancing and drawing.
            if (active[i] && altDrawable[i] != null) {
                timeline = altDrawable[i];
            }
            if (timeline == null) {
                continue;
            }
            // dt is truncated to a whole number, so any value below 1 advances nothing.
            timeline.advance((int) dt);
            // Body-bound slots copy the body's position on every update, before any bounds test.
            if (targetIndex[i] != -1) {
                posX[i] = PhysicsWorld.posX[targetIndex[i]];
                posY[i] = PhysicsWorld.posY[targetIndex[i]];
            }
            if (pending[i]) {
                int x = Camera.toScreenX(posX[i], posY[i]);
                int y = Camera.toScreenY(posX[i], posY[i]);
                // Bounds always come from the primary timeline. Entries 0 and 1 are offset by the
                // slot's screen position before the containment test.
                int[] bounds = drawable[i].getBounds();
                bounds[0] = x + bounds[0];
                bounds[1] = bounds[1] + y;
                if (BackgroundTiler.containsPoint(bounds, camX, camY)) {
                    pending[i] = false;
                    active[i] = true;
                    scale[i] = 65536.0F;
                    // Reaching a type 7566 slot also advances level state, checks achievements and
                    // spawns particle type 16 at the slot.
                    if (type[i] == 7566) {
                        SoundEffects.stopBoost();
                        GameScene.cameraOffset++;
                        UnitFlags.activate(LevelLoader.currentLevel);
                        Achievements.checkAll();
                        ParticlePool.spawn(16, posX[i], posY[i], 1.0F);
                    }
                }
            } else if (active[i] && altDrawable[i] == null) {
                if (scale[i] <= 0.0F) {
                    drawable[i].fireForward();
                    drawable[i] = null;
                    active[i] = false;
                }
                scale[i] -= 5000.0F;
            }
        }
    }

    /**
     * Must run before any other method, and it gives every array the same length.
     */
    public static void allocate(int slots) {
        drawable = new Timeline[slots];
        altDrawable = new Timeline[slots];
        type = new short[slots];
        extraType = new short[slots];
        paused = new boolean[slots];
        pending = new boolean[slots];
        active = new boolean[slots];
        scale = new float[slots];
        posX = new int[slots];
        posY = new int[slots];
        targetIndex = new int[slots];
        angle = new float[slots];
    }

    /**
     * Fills consecutive slots from baseIndex, one for each of indices[type] sprites. retries is
     * decremented before spawned is tested, so each sprite gets at most 101 attempts.
     */
    public static void spawn(int type, int baseIndex) {
        int count = indices[type];
        int idx = baseIndex;
        while (count > 0) {
            boolean spawned = false;
            int retries = 100;
            // keep picking spots while the chosen one is blocked, up to the retry limit
            while (true) {
                // A coin flip chooses between a point on an object and a point around a flagged
                // tile. If the chosen list is empty, the attempts for this sprite end.
                int region = BackgroundTiler.randomRange(0, 1);
                if (region == 0) {
                    int size = Objects.size;
                    if (size > 0) {
                        int objIndex = BackgroundTiler.randomRange(0, size - 1);
                        // Objects with kind bit 32 count as blocked, so another attempt follows.
                        if ((Objects.kinds[objIndex] & 32) > 0) {
                            spawned = true;
                        } else {
                            // Unary minus applies before the shift, so the lower bound rounds
                            // down: a halfWidth of 10.5 units gives -11 and 10.
                            int minX = -Objects.halfWidth[objIndex] >> 16;
                            int maxX = Objects.halfWidth[objIndex] >> 16;
                            int x = Objects.centerX[objIndex] + (BackgroundTiler.randomRange(minX, maxX) << 16);
                            int y = Objects.centerY[objIndex] - Objects.halfHeight[objIndex];
                            spawned = isPositionFree(false, objIndex, x, y, idx, baseIndex);
                            // Only a clear spot, where isPositionFree returns false, reaches
                            // spawnNear, and that ends the attempts for this sprite.
                            if (!spawned) {
                                spawnNear(x, y, idx, 0);
                            }
                        }
                    } else {
                        spawned = false;
                    }
                } else {
                    int tiles = LevelLoader.flag4Tiles.length;
                    if (tiles > 0) {
                        int tileIndex = BackgroundTiler.randomRange(0, tiles - 1);
                        // An angle between 200 and 340 selects a point on the tile's radius, and
                        // spawnNear receives that angle plus 90.
                        int startAngle = 200;
                        int endAngle = 340;
                        int angle = BackgroundTiler.randomRange(startAngle, endAngle);
                        int ref = LevelLoader.flag4Tiles[tileIndex];
                        int x = PhysicsWorld.posX[ref] + FixedMath.multiply(PhysicsWorld.radius[ref], TrigTable.getSin(angle));
                        int y = PhysicsWorld.posY[ref] + FixedMath.multiply(PhysicsWorld.radius[ref], TrigTable.getCos(angle));
                        // Tile mode skips only the tile being spawned on; every object is still
                        // checked.
                        spawned = isPositionFree(true, tileIndex, x, y, idx, baseIndex);
                        if (!spawned) {
                            spawnNear(x, y, idx, angle + 90);
                        }
                    } else {
                        spawned = false;
                    }
                }
                if (--retries >= 0 && spawned) {
                    continue;
                }
                break;
            }
            // The slot index advances once the attempts for a sprite end, however they ended.
            count--;
            idx++;
        }
    }

    private static void spawnNear(int x, int y, int index, int angle) {
        short[] options = null;
        int selected = 0;
        short randomType = options[BackgroundTiler.randomRange(0, options.length - 1)];
        configure(index, randomType, false, false, (short) selected, x, y, angle);
        load(index);
    }

    /**
     * The parameter named type selects the slot. Keeping the radius in scale makes drawing use
     * current radius over initial radius, so a body grown from 10 to 15 units draws at 1.5 times
     * camera scale.
     */
    public static void setup(int type, short spriteType, int slot) {
        SpriteManager.type[type] = spriteType;
        posX[type] = PhysicsWorld.posX[slot];
        posY[type] = PhysicsWorld.posY[slot];
        paused[type] = false;
        targetIndex[type] = slot;
        pending[type] = false;
        active[type] = false;
        scale[type] = PhysicsWorld.radius[slot];
        angle[type] = 0.0F;
    }

    /**
     * A fixed slot has no body, starts at scale 65536, and stores degrees as a fraction of a turn,
     * so 90 becomes 0.25.
     */
    public static void configure(int slot, short spriteType, boolean isPaused, boolean isPending, short extraTypeId, int x, int y, int angleDegrees) {
        type[slot] = spriteType;
        posX[slot] = x;
        posY[slot] = y;
        paused[slot] = isPaused;
        extraType[slot] = extraTypeId;
        targetIndex[slot] = -1;
        pending[slot] = isPending;
        active[slot] = false;
        scale[slot] = 65536.0F;
        angle[slot] = angleDegrees / 360.0F;
    }

    // returns true when the position overlaps an object, a tile or an already placed sprite
    private static boolean isPositionFree(boolean useTiles, int ignoreIndex, int x, int y, int currentCount, int baseIndex) {
        int size = Objects.size;
        int tileCount = LevelLoader.flag4Tiles.length;
        boolean blocked = false;
        for (int i = 0; i < size; i++) {
            // In object mode, the spawning object is skipped; in tile mode, every object is
            // tested. Object boxes include their edges.
            if (useTiles || i != ignoreIndex) {
                if (x >= Objects.centerX[i] - Objects.halfWidth[i] && x <= Objects.centerX[i] + Objects.halfWidth[i] && y >= Objects.centerY[i] - Objects.halfHeight[i] && y <= Objects.centerY[i] + Objects.halfHeight[i]) {
                    blocked = true;
                    break;
                }
            }
        }
        if (!blocked) {
            for (int i = 0; i < tileCount; i++) {
                // Tiles are tested as squares with side twice their radius and exclusive edges.
                // The spawning tile is skipped only in tile mode.
                if (useTiles && i == ignoreIndex) {
                    continue;
                }
                if (x < PhysicsWorld.posX[LevelLoader.flag4Tiles[i]] + PhysicsWorld.radius[LevelLoader.flag4Tiles[i]]) {
                    if (x > PhysicsWorld.posX[LevelLoader.flag4Tiles[i]] - PhysicsWorld.radius[LevelLoader.flag4Tiles[i]]) {
                        if (y < PhysicsWorld.posY[LevelLoader.flag4Tiles[i]] + PhysicsWorld.radius[LevelLoader.flag4Tiles[i]]) {
                            if (y > PhysicsWorld.posY[LevelLoader.flag4Tiles[i]] - PhysicsWorld.radius[LevelLoader.flag4Tiles[i]]) {
                                blocked = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (blocked) {
            return blocked;
        }
        // 1966080 is 30 units in 16.16 fixed point
        for (int i = 0; i < currentCount - baseIndex; i++) {
            // Only slots already placed in this spawn call, from baseIndex up to currentCount - 1,
            // are compared.
            if (x < posX[baseIndex + i] + 1966080) {
                if (x > posX[baseIndex + i] - 1966080) {
                    if (y < posY[baseIndex + i] + 1966080) {
                        if (y > posY[baseIndex + i] - 1966080) {
                            blocked = true;
                            break;
                        }
                    }
                }
            }
        }
        return blocked;
    }

    /**
     * The counterpart of releaseAll: it fires every loaded timeline backward, as load does when it
     * first parses one.
     */
    public static void resetAll() {
        for (int i = 0; i < posX.length; i++) {
            if (drawable[i] != null) {
                drawable[i].fireBackward();
            }
            if (altDrawable[i] != null) {
                altDrawable[i].fireBackward();
            }
        }
    }

    /**
     * The slot switches to its alternate timeline only if one is loaded; otherwise nothing
     * changes.
     */
    public static void activate(int index) {
        if (altDrawable[index] == null) {
            return;
        }
        active[index] = true;
    }

    public static void loadAll() {
        for (int i = 0; i < posX.length; i++) {
            load(i);
        }
    }

    /**
     * Each timeline is parsed only once. Slots with type 0 or an already loaded primary are
     * skipped, and a freshly parsed timeline is fired backward.
     */
    private static void load(int index) {
        if (type[index] == 0 || drawable[index] != null) {
            return;
        }
        drawable[index] = Timeline.parse(type[index]);
        if (drawable[index] != null) {
            drawable[index].fireBackward();
        }
        // An extraType of 0 means the slot has no alternate timeline.
        if (extraType[index] == 0) {
            return;
        }
        altDrawable[index] = Timeline.parse(extraType[index]);
        if (altDrawable[index] != null) {
            altDrawable[index].fireBackward();
        }
    }

    /**
     * drawPaused handles the paused slots, so calling both methods draws each loaded slot exactly
     * once.
     */
    public static void drawAll() {
        for (int i = 0; i < posX.length; i++) {
            // A type 7566 slot is drawn at half size when LevelLoader.hasDataFlag is set.
            float scaleFactor = LevelLoader.hasDataFlag && type[i] == 7566 ? 0.5F : 1.0F;
            Timeline timeline = drawable[i];
            if (active[i] && altDrawable[i] != null) {
                timeline = altDrawable[i];
            }
            if (timeline == null || paused[i]) {
                continue;
            }
            float x = Camera.toScreenXf(posX[i], posY[i]);
            float y = Camera.toScreenYf(posX[i], posY[i]);
            float angleValue = angle[i] + Camera.getRotation();
            // There are three scale cases: body-bound slots use current radius over initial
            // radius, active fixed slots use the shrinking scale over 65536, and the rest use
            // plain camera scale.
            if (targetIndex[i] != -1) {
                float ratio = (float) PhysicsWorld.radius[targetIndex[i]] / scale[i];
                timeline.drawScaled(x, y, angleValue, scaleFactor, ratio * Camera.scale);
            } else if (active[i]) {
                float ratio = scale[i] / 65536.0F;
                timeline.drawScaled(x, y, angleValue, scaleFactor, ratio * Camera.scale);
            } else {
                timeline.drawScaled(x, y, angleValue, scaleFactor, Camera.scale);
            }
        }
    }

    /**
     * Uses the same timeline choice and scaling as drawAll, restricted to paused slots.
     */
    public static void drawPaused() {
        for (int i = 0; i < posX.length; i++) {
            float scaleFactor = LevelLoader.hasDataFlag && type[i] == 7566 ? 0.5F : 1.0F;
            Timeline timeline = drawable[i];
            if (active[i] && altDrawable[i] != null) {
                timeline = altDrawable[i];
            }
            if (timeline == null || !paused[i]) {
                continue;
            }
            float x = Camera.toScreenXf(posX[i], posY[i]);
            float y = Camera.toScreenYf(posX[i], posY[i]);
            float angleValue = angle[i] + Camera.getRotation();
            if (targetIndex[i] != -1) {
                float ratio = (float) PhysicsWorld.radius[targetIndex[i]] / scale[i];
                timeline.drawScaled(x, y, angleValue, scaleFactor, ratio * Camera.scale);
            } else if (active[i]) {
                float ratio = scale[i] / 65536.0F;
                timeline.drawScaled(x, y, angleValue, scaleFactor, ratio * Camera.scale);
            } else {
                timeline.drawScaled(x, y, angleValue, scaleFactor, Camera.scale);
            }
        }
    }

}
