/*
 * Parses one binary level file from BfcFile into the static state of many systems: BodyState
 * bodies, ObjectPhysics slots, emitters, hazards, timers, pulse, buffer and trail zones, homing
 * targets, sprites and scripts. It then builds lists of body indices grouped by flag bits. The
 * fields hold header values, damping factors that BodyState.step reads each frame, and those
 * lists, and other classes read them directly. Fixed slots come first (bodies 0..10 and physics
 * slots 0..28), and file data follows. Body references in the file are offset by 11 to become
 * BodyState indices.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.StageRenderer;
import zallavel.dk.progressivemedia.game.TextScroller;
import zallavel.dk.progressivemedia.game.UnitStats;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.particles.ParticlePool;
import zallavel.dk.progressivemedia.particles.Sparkles;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.dk.progressivemedia.script.ScriptQueue;
import zallavel.dk.progressivemedia.script.ScriptRunner;
import zallavel.render.FixedMath;

/**
 * Global state for the level currently loaded; loadLevel overwrites most of it on every call.
 */
public final class LevelLoader {
    /**
     * gridSizeScale is the retention factor BodyState.step uses for bodies 0..8 while leadTouching
     * holds and Car.moveBudget is non-zero. loadLevel also copies it into startX and startY.
     */
    public static float gridSizeScale = 0.944F;
    public static float dampingX = 0.985F;
    public static float dampingMain = 0.6F;
    /**
     * dampingY applies to bodies 0..8 when Car has a target, and dampingSlow when it has none.
     * dampingFast applies to every type-3 body and overrides all other choices.
     */
    public static float dampingY = 0.99F;
    public static float dampingSlow = 0.95F;
    public static float dampingFast = 0.99F;
    /**
     * Each flaggedTilesN array holds the body indices whose flags include bit N, rebuilt by
     * collectTileIndices near the end of loadLevel. The idTile arrays are fixed literal lists that
     * do not depend on the file.
     */
    public static int[] flaggedTiles16384;
    public static int[] idTile370;
    public static int[] flaggedTiles8192;
    public static int[] idTile369;
    public static int[] flaggedTiles256;
    public static int[] idTilesRed;
    public static int[] idTilesGreen;
    public static int[] flaggedTiles16;
    public static int[] idTile175;
    public static int[] flaggedTiles8;
    /**
     * tilesWithFlag128 leaves out type-7 bodies. tilesSolid uses the combined bit and active test
     * in loadLevel.
     */
    public static int[] tilesWithFlag128;
    public static int[] tilesSolid;
    public static int[] flaggedTiles2048;
    public static int[] flaggedTiles1024;
    /**
     * tileBaseIndex is the first body read from the file (11), and objectBaseIndex is the first
     * ObjectPhysics slot read from the file (29).
     */
    public static int tileBaseIndex;
    public static int objectBaseIndex;
    public static boolean levelFlagS;
    /**
     * startX is the default damping for bodies outside the lead group. startY is used for the lead
     * group when leadTouching holds and Car.moveBudget is 0.
     */
    public static float startX;
    public static float startY;
    /**
     * Set to the file's spawn point in 16.16. It is still set even when keepPosition is false and
     * body 0's existing position is used instead.
     */
    public static int cameraX;
    public static int cameraY;
    public static int lastSectorIndex;
    /**
     * Level limits in 16.16 from the header. BodyState.step resets Car.state when body 0 goes past
     * them.
     */
    public static int playerShiftX;
    public static int playerShiftY;
    /**
     * Last delta stored by setFacingFromDelta. Each step adds it to flag-1 bodies, and to the lead
     * group only when HomingTracker has no target.
     */
    public static int facingDeltaY;
    public static int facingDeltaX;
    /**
     * Per-pass collision state, cleared at the start of every BodyState.resolveCollisions call.
     */
    public static boolean leadTouching;
    public static int timeCounter;
    public static float smoothFactor;
    public static boolean levelReady;
    public static int lastLevelId = -1;
    public static boolean resetPending = true;
    public static int currentLevelId = 0;
    /**
     * loadLevel sets this true just before choosing Car.tileSize, so a completed load always
     * leaves tileSize at 1179648.
     */
    public static boolean isVariantTwo;
    public static int headerFlagX;
    public static int headerCountY;
    public static int headerCountZ;
    /**
     * Every loadLevel that passes the signature check resets these to 0 and -1.
     */
    public static int spawnCount = 0;
    public static int spawnIndex = -1;

    /**
     * Fills object slots 0..27 and returns 28, the first free slot. The numbers are passed through
     * to ObjectPhysics as written. Derived scales truncate, e.g. scale 1179648 gives about 825753
     * at 0.7 and 589824 at 0.5.
     */
    public static int registerSpriteSet(int scale) {
        ObjectPhysics.configure(0, 0, 1, 0, 0, 0, false, true);
        ObjectPhysics.configure(1, 0, 2, 0, 0, 0, false, true);
        ObjectPhysics.configure(2, 0, 3, 1, 0, 0, false, true);
        ObjectPhysics.configure(3, 0, 4, 1, 0, 0, false, true);
        // Slots 4..7 use the fixed value 262144 (4.0 in 16.16) instead of the scale argument.
        ObjectPhysics.configure(4, 1, 0, 6, 262144, 0, false, true);
        ObjectPhysics.configure(5, 2, 0, 6, 262144, 1, false, true);
        ObjectPhysics.configure(6, 3, 0, 5, 262144, 0, false, true);
        ObjectPhysics.configure(7, 4, 0, 5, 262144, 1, false, true);
        // Slots 8..15 take the scale unchanged. Slots 16..27 come in triples: one slot at 0.7 of
        // the scale, then two at 0.5.
        ObjectPhysics.configure(8, 0, 1, 4, scale, 28000, false, true);
        ObjectPhysics.configure(9, 0, 2, 4, scale, 28000, false, true);
        ObjectPhysics.configure(10, 0, 3, 4, scale, 28000, false, true);
        ObjectPhysics.configure(11, 0, 4, 4, scale, 28000, false, true);
        ObjectPhysics.configure(12, 0, 1, 3, scale, 15000, false, true);
        ObjectPhysics.configure(13, 0, 2, 3, scale, 12000, false, true);
        ObjectPhysics.configure(14, 0, 3, 3, scale, 15000, false, true);
        ObjectPhysics.configure(15, 0, 4, 3, scale, 15000, false, true);
        ObjectPhysics.configure(16, 0, 5, 2, (int) ((float) scale * 0.7F), 65535, false, true);
        ObjectPhysics.configure(17, 5, 3, 6, (int) ((float) scale * 0.5F), 0, false, true);
        ObjectPhysics.configure(18, 5, 1, 5, (int) ((float) scale * 0.5F), 0, false, true);
        ObjectPhysics.configure(19, 0, 6, 2, (int) ((float) scale * 0.7F), 65535, false, true);
        ObjectPhysics.configure(20, 6, 4, 6, (int) ((float) scale * 0.5F), 0, false, true);
        ObjectPhysics.configure(21, 6, 1, 5, (int) ((float) scale * 0.5F), 1, false, true);
        ObjectPhysics.configure(22, 0, 7, 2, (int) ((float) scale * 0.7F), 65535, false, true);
        ObjectPhysics.configure(23, 7, 3, 6, (int) ((float) scale * 0.5F), 1, false, true);
        ObjectPhysics.configure(24, 7, 2, 5, (int) ((float) scale * 0.5F), 0, false, true);
        ObjectPhysics.configure(25, 0, 8, 2, (int) ((float) scale * 0.7F), 65535, false, true);
        ObjectPhysics.configure(26, 8, 4, 6, (int) ((float) scale * 0.5F), 1, false, true);
        ObjectPhysics.configure(27, 8, 2, 5, (int) ((float) scale * 0.5F), 1, false, true);
        return 28;
    }

    /**
     * Builds bodies 0..8 around (x, y) and returns 9, the next free body index. Body 0 sits at the
     * centre with radius 524288 (8.0 in 16.16). Bodies 1..4 sit one spacing away on each axis, and
     * bodies 5..8 sit half a spacing away on both axes.
     */
    public static int registerDirectionalSprites(int x, int y, int spacing) {
        // Bodies 0..4 get flags 3: bit 1 drives them in step and bit 2 lets them be hit. Bodies
        // 5..8 get flags 2 and are not driven. Selector -1 gives all nine bodies frame 174.
        BodyState.initBody(0, x, y, 524288, 60, 3, 0, true, 0, -1);
        BodyState.initBody(1, x, y - spacing, 262144, 60, 3, 0, true, 0, -1);
        BodyState.initBody(2, x, y + spacing, 262144, 60, 3, 0, true, 0, -1);
        BodyState.initBody(3, x - spacing, y, 262144, 60, 3, 0, true, 0, -1);
        BodyState.initBody(4, x + spacing, y, 262144, 60, 3, 0, true, 0, -1);
        // For example, spacing 1179648 puts body 5 at (x - 589824, y - 589824). Halving an odd
        // spacing rounds toward zero.
        BodyState.initBody(5, x - spacing / 2, y - spacing / 2, 262144, 5, 2, 0, true, 0, -1);
        BodyState.initBody(6, x + spacing / 2, y - spacing / 2, 262144, 5, 2, 0, true, 0, -1);
        BodyState.initBody(7, x - spacing / 2, y + spacing / 2, 262144, 5, 2, 0, true, 0, -1);
        BodyState.initBody(8, x + spacing / 2, y + spacing / 2, 262144, 5, 2, 0, true, 0, -1);
        return 9;
    }

    public static void markLevelReady() {
        levelReady = true;
    }

    /**
     * Does nothing when HomingTracker.retarget accepts the delta. Otherwise the larger axis picks
     * one of four directions. A tie, including (0, 0), goes to the vertical axis.
     */
    public static void setFacingFromDelta(int dx, int dy) {
        if(!HomingTracker.retarget(dx, dy)) {
            facingDeltaX = dx;
            facingDeltaY = dy;
            // Examples: (-5, 3) gives direction 3; (5, 5) is a tie and gives 0; (0, -1) gives 1.
            if(Math.abs(dx) > Math.abs(dy)) {
                if(dx < 0) {
                    Car.direction = 3;
                } else {
                    Car.direction = 2;
                }
            } else if(dy < 0) {
                Car.direction = 1;
            } else {
                Car.direction = 0;
            }

            // leadBody is looked up from the new direction, so the two always change together.
            Car.leadBody = Car.leadBodyOf[Car.direction];
            // speedCap can be null or shorter before ObjectPhysics.allocate, so slots 12..15 are
            // refreshed only once the array holds them. Each becomes sideTable * 2500, e.g. 4
            // gives 10000.
            if(ObjectPhysics.speedCap != null && ObjectPhysics.speedCap.length >= 16) {
                for(int index = 0; index < 4; ++index) {
                    ObjectPhysics.speedCap[index + 12] = Car.sideTable[Car.direction][index] * 25000 / 10;
                }
            }

        }
    }

    /**
     * Reads one level file in a fixed order. Every read, including the ones whose value is
     * dropped, must stay in place or all later fields shift. Gated fields appear only when
     * formatVersion is at least the number tested.
     */
    public static void loadLevel(int levelId, boolean keepPosition) {
        // loadLevel never sets this back to true itself; only markLevelReady does.
        levelReady = false;
        levelFlagS = EntityFlags.isVisible(levelId);
        StageRenderer.loadLevel(levelId);
        // UnitStats.getAttackStat(levelId) chooses which file is opened. Every BfcFile read below
        // then advances through that one stream in order.
        BfcFile.openFile(UnitStats.getAttackStat(levelId));
        if(keepPosition) {
            PhaseTimer.reset();
        }

        // These are set before the signature check, so a rejected file still leaves levelReady
        // false and currentLevelId changed.
        resetPending = true;
        currentLevelId = levelId;
        BfcFile.readByte();

        // Abort silently if the level header signature does not match
        for(int headerIndex = 0; headerIndex < "!LEVELHEADER!".length(); ++headerIndex) {
            char expected = "!LEVELHEADER!".charAt(headerIndex);
            if((char)BfcFile.readByte() != expected) {
                // Returning here leaves StageRenderer, PhaseTimer, resetPending and currentLevelId
                // already updated, while bodies and every other system keep the previous level's
                // data.
                return;
            }
        }

        // Each version gate below is a minimum, so a newer file carries every field an older one
        // has, plus its own.
        int formatVersion = BfcFile.readInt();
        // File coordinates are whole units; << 16 turns them into 16.16 fixed point, e.g. 3
        // becomes 196608.
        playerShiftX = BfcFile.readUnsignedShort3() << 16;
        playerShiftY = BfcFile.readUnsignedShort3() << 16;
        BfcFile.readByte();
        // 0 means there is no base level. Otherwise baseLevel - 1 indexes the sprite data
        // SpriteManager keeps, which is used below for sizing and placement.
        byte baseLevel;
        if(formatVersion >= 2) {
            baseLevel = BfcFile.readByte();
        } else {
            baseLevel = 0;
        }

        headerFlagX = 0;
        if(formatVersion >= 14) {
            headerFlagX = BfcFile.readByte();
        }

        // These header fields are read only to stay aligned with the file layout.
        BfcFile.readByte();
        BfcFile.readByte();
        BfcFile.readInt();
        headerCountY = BfcFile.readInt();
        headerCountZ = BfcFile.readInt();
        isVariantTwo = true;
        BfcFile.readByte();
        BfcFile.readByte();
        int spawnX = BfcFile.readUnsignedShort3() << 16;
        int spawnY = BfcFile.readUnsignedShort3() << 16;
        cameraX = spawnX;
        cameraY = spawnY;
        lastSectorIndex = -1;
        int entityCount = BfcFile.readUnsignedShort3();
        spawnCount = 0;
        spawnIndex = -1;
        // Without keepPosition the group is rebuilt where body 0 already stands. This must be read
        // before allocate and registerDirectionalSprites overwrite body 0.
        if(!keepPosition) {
            spawnX = BodyState.posX[0];
            spawnY = BodyState.posY[0];
        }

        // Entity bodies start at 11, after bodies 0..8, the body at index 9 and body 10.
        BodyState.allocate(entityCount + 10 + 1 + 1);
        // Car.tileSize still holds the value from the previous load here; it is reassigned further
        // down.
        int bodyCount = registerDirectionalSprites(spawnX, spawnY, Car.tileSize);
        // Body 9 is created inactive at the origin with flags 0. Since nothing can hit it and it
        // never pushes, it stays inert until other code changes it.
        BodyState.initBody(bodyCount, 0, 0, 655360, 30, 0, 0, false, 0, -1);
        ZoneCollider.capacity = 10;
        // 9 + 2 = 11, the same index as tileBaseIndex.
        int nextBody = bodyCount + 1 + 1;
        // Body 10 is inactive but has flag bit 2. The lead-group collision loop does not check
        // active, so bodies 0..8 can still push it.
        BodyState.initBody(10, 0, 0, 65536, 200, 2, 0, false, 0, -1);
        tileBaseIndex = 11;
        int[] flagValues;
        int[] bodyIndices;
        int flaggedCount;
        // Bodies flagged with 4096 carry an extra value. Its body index and value are kept so they
        // can become sprites after the regular sprite list.
        if(formatVersion >= 3) {
            flaggedCount = BfcFile.readUnsignedShort3();
            bodyIndices = new int[flaggedCount];
            flagValues = new int[flaggedCount];
        } else {
            flagValues = null;
            bodyIndices = null;
            flaggedCount = 0;
        }

        int flagSlot = 0;

        // Each entity record is read field by field in file order, while nextBody walks upward
        // from 11.
        for(int entityIndex = 0; entityIndex < entityCount; ++entityIndex) {
            int bodyX = BfcFile.readUnsignedShort3() << 16;
            int bodyY = BfcFile.readUnsignedShort3() << 16;
            int radius = BfcFile.readUnsignedShort3() << 16;
            // Arguments reach initBody by position: spriteFrame becomes sc, which is a divisor and
            // must be non-zero; group becomes type; spriteId becomes group; and extra becomes the
            // sprite selector, which must be below 6.
            int spriteFrame = BfcFile.readUnsignedShort3();
            int flags = BfcFile.readUnsignedShort3();
            byte group = BfcFile.readByte();
            boolean active = BfcFile.readByte() == 1;
            int spriteId = -1;
            if(formatVersion >= 12) {
                int layerValue = BfcFile.readUnsignedShort3();
                if(layerValue != 0) {
                    // A non-zero layer value is mapped to a renderer id, and the renderer is then
                    // scrolled to this body's position.
                    spriteId = StageRenderer.getLayerValue(layerValue);
                }

                if(spriteId != -1) {
                    StageRenderer.scrollTo(spriteId, bodyX, bodyY);
                }
            }

            int extra = 0;
            if(formatVersion >= 15) {
                extra = BfcFile.readUnsignedShort3();
            }

            int nextIndex = nextBody + 1;
            BodyState.initBody(nextBody, bodyX, bodyY, radius, spriteFrame, flags, group, active, spriteId, extra);
            // This value exists only in the file for 4096-flagged entities, so the flag test
            // decides whether the stream advances.
            if(formatVersion >= 3 && (flags & 4096) != 0) {
                int flagValue = BfcFile.readUnsignedShort3();
                // nextIndex - 1 equals nextBody, the slot initBody has just filled.
                bodyIndices[flagSlot] = nextIndex - 1;
                flagValues[flagSlot] = flagValue;
                ++flagSlot;
            }

            nextBody = nextIndex;
        }

        int markerCount = 0;

        int index;
        // Two passes, count then fill, so the marker table is sized exactly.
        for(index = 0; index < BodyState.bodyCount; ++index) {
            if(BodyState.type[index] == 3) {
                ++markerCount;
            }
        }

        MarkerRenderer.allocate(markerCount);
        int markerIndex = 0;

        for(index = 0; index < BodyState.bodyCount; ++index) {
            if(BodyState.type[index] == 3) {
                MarkerRenderer.setIndex(markerIndex, index);
                ++markerIndex;
            }
        }

        Boost.activate();
        // The buffer loop below reads ZoneCollider's halfWidths, halfHeights and centre arrays by
        // zoneIndex, so this allocation must come first.
        ZoneCollider.allocate(formatVersion);
        int objectCount = BfcFile.readUnsignedShort3();
        // 983040 + 196608 = 1179648, that is 15.0 + 3.0 in 16.16.
        Car.tileSize = 983040 + 196608;
        if(!isVariantTwo) {
            Car.tileSize = 983040;
        }

        // Object slots 0..27 come from registerSpriteSet, slot 28 is configured below, and file
        // objects start at 29 (objectBaseIndex).
        ObjectPhysics.allocate(objectCount + 9 + 20);
        int objectBase = registerSpriteSet(Car.tileSize);
        ObjectPhysics.configure(objectBase, 0, 0, 4, 32768, 65536, false, false);
        objectBaseIndex = 9 + 20;
        int nextObject = objectBase + 1;

        for(int objIndex = 0; objIndex < objectCount; ++objIndex) {
            // Indices in the file count from the first entity body. Adding 11 makes them BodyState
            // indices; the same offset is used for emitters, hazard timers and homing targets.
            int ox = BfcFile.readUnsignedShort3() + 11;
            int oy = BfcFile.readUnsignedShort3() + 11;
            byte energy = BfcFile.readByte();
            int speedCap = BfcFile.readUnsignedShort3() << 16;
            int maxDistance = FixedMath.fixedMul(131072, BfcFile.readUnsignedShort3());
            boolean solid = BfcFile.readByte() == 1;
            int afterObject = nextObject + 1;
            ObjectPhysics.configure(nextObject, ox, oy, energy, speedCap, maxDistance, solid, true);
            nextObject = afterObject;
        }

        // Section counts are read as signed bytes, so each section holds at most 127 entries.
        byte emitterCount = BfcFile.readByte();
        Emitter.xs = new int[emitterCount];
        Emitter.ys = new int[emitterCount];
        Emitter.counts = new int[emitterCount];
        Emitter.indices = new int[emitterCount];
        Emitter.limits = new int[emitterCount];
        Emitter.speeds = new int[emitterCount];
        Emitter.fades = new float[emitterCount];
        Emitter.startSizes = new int[emitterCount];
        Emitter.angleBases = new int[emitterCount];
        Emitter.angleRanges = new int[emitterCount];
        Emitter.spreadBases = new int[emitterCount];
        Emitter.spreadRanges = new int[emitterCount];
        Emitter.delays = new float[emitterCount];

        for(int emitterIndex = 0; emitterIndex < emitterCount; ++emitterIndex) {
            int xVal = BfcFile.readUnsignedShort3() << 16;
            int yVal = BfcFile.readUnsignedShort3() << 16;
            // firstBody is a file body index made absolute by adding 11. range is a signed byte,
            // so a limit can end up below firstBody.
            int firstBody = BfcFile.readUnsignedByte() + 11;
            byte range = BfcFile.readByte();
            int speed = BfcFile.readUnsignedShort3();
            short angleStart = BfcFile.readShort();
            short angleEnd = BfcFile.readShort();
            int spreadStart = BfcFile.readUnsignedShort3();
            int spreadEnd = BfcFile.readUnsignedShort3();
            int delay = 0;
            if(formatVersion >= 11) {
                delay = BfcFile.readInt();
            }

            Emitter.xs[emitterIndex] = xVal;
            Emitter.ys[emitterIndex] = yVal;
            // counts and indices both start at firstBody. For example, a stored first body of 2
            // and a range of 5 give 13 and a limit of 18.
            Emitter.counts[emitterIndex] = firstBody;
            Emitter.limits[emitterIndex] = firstBody + range;
            Emitter.speeds[emitterIndex] = speed;
            // For example, speed 10 gives a fade of 170.0.
            Emitter.fades[emitterIndex] = (float)speed * 17.0F;
            Emitter.indices[emitterIndex] = firstBody;
            // This reads BodyState.radius, so the entity bodies must already exist and firstBody
            // must be below bodyCount.
            Emitter.startSizes[emitterIndex] = BodyState.radius[firstBody];
            // Normalises the start angle into 0..359 for starts down to -360, e.g. -90 becomes
            // 270.
            Emitter.angleBases[emitterIndex] = (angleStart + 360) % 360;
            // Java % keeps the sign, so the range can be negative, e.g. start 350 and end 10 give
            // -340.
            Emitter.angleRanges[emitterIndex] = (angleEnd - angleStart) % 360;
            // For example, spreads from 3 to 8 give a base of 6 and a range of 10.
            Emitter.spreadBases[emitterIndex] = spreadStart * 2;
            Emitter.spreadRanges[emitterIndex] = (spreadEnd - spreadStart) * 2;
            Emitter.delays[emitterIndex] = (float)delay;
        }

        byte hazardCount = BfcFile.readByte();
        Hazard.allocate(hazardCount);

        for(int hazardIndex = 0; hazardIndex < hazardCount; ++hazardIndex) {
            // Each hazard gets the same +11 body offset and the format version.
            Hazard.spawn(hazardIndex, 11, formatVersion);
        }

        byte entryCount = BfcFile.readByte();

        // These entries are read only to move past them; their values are not kept.
        for(int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
            BfcFile.readUnsignedByte();
            BfcFile.readByte();
            BfcFile.readUnsignedShort3();
            BfcFile.readUnsignedShort3();
        }

        byte triggerCount = BfcFile.readByte();
        HazardTimer.allocate(triggerCount);

        for(int triggerIndex = 0; triggerIndex < triggerCount; ++triggerIndex) {
            // Java evaluates arguments left to right, so the four reads happen in file order: a
            // body index with the offset, a flag byte, a raw value, and a value shifted into
            // 16.16.
            HazardTimer.register(triggerIndex, BfcFile.readUnsignedShort3() + 11, BfcFile.readByte() == 1, BfcFile.readUnsignedShort3(), BfcFile.readUnsignedShort3() << 16);
        }

        byte pulseCount = BfcFile.readByte();
        PulseEffect.allocate(pulseCount);
        // Running slot in the zone arrays, shared by pulses, buffers and trails
        int zoneIndex = 0;

        for(int pulseIndex = 0; pulseIndex < pulseCount; ++pulseIndex) {
            // Arguments are read left to right: x and y shifted into 16.16, one value shifted by
            // 8, then two raw values.
            PulseEffect.start(pulseIndex, zoneIndex, BfcFile.readUnsignedShort3() << 16, BfcFile.readUnsignedShort3() << 16, BfcFile.readUnsignedShort3() << 8, BfcFile.readUnsignedShort3(), BfcFile.readUnsignedShort3());
            ++zoneIndex;
        }

        byte bufferCount = BfcFile.readByte();
        Buffers.keys = new short[bufferCount];
        Buffers.tileBytes = new byte[bufferCount];
        Buffers.flagBytes = new byte[bufferCount];
        Buffers.indexBytes = new byte[bufferCount];
        Buffers.widths = new int[bufferCount];
        Buffers.heights = new int[bufferCount];
        Buffers.offsets = new int[bufferCount];
        Buffers.palette = new byte[bufferCount];

        for(int bufferIndex = 0; bufferIndex < bufferCount; ++bufferIndex) {
            byte kind = BfcFile.readByte();
            byte tileByte = BfcFile.readByte();
            byte flagByte = BfcFile.readByte();
            // Each buffer claims the next zone slot and sets that slot's layer flag to 4.
            // zoneIndex continues after the pulses, so buffer b uses zone pulseCount + b.
            ZoneCollider.layerFlags[zoneIndex] = 4;
            Buffers.keys[bufferIndex] = (short)zoneIndex;
            Buffers.tileBytes[bufferIndex] = (byte)tileByte;
            Buffers.flagBytes[bufferIndex] = (byte)flagByte;
            Buffers.indexBytes[bufferIndex] = 0;
            // Every buffer gets the same width, 196608, which is 3.0 in 16.16.
            Buffers.widths[bufferIndex] = 196608;
            Buffers.palette[bufferIndex] = (byte)kind;
            // Kinds 1 and 2 take the zone's vertical extent and kinds 4 and 8 its horizontal
            // extent; other kinds keep offsets and heights at 0.
            if(kind == 1 || kind == 2) {
                Buffers.offsets[bufferIndex] = ZoneCollider.halfHeights[zoneIndex];
                Buffers.heights[bufferIndex] = ZoneCollider.centersY[zoneIndex];
            }

            if(kind == 4 || kind == 8) {
                Buffers.offsets[bufferIndex] = ZoneCollider.halfWidths[zoneIndex];
                Buffers.heights[bufferIndex] = ZoneCollider.centersX[zoneIndex];
            }

            ++zoneIndex;
        }

        if(formatVersion >= 4) {
            byte trailCount = BfcFile.readByte();
            TrailEffect.init(trailCount);

            for(int trailIndex = 0; trailIndex < trailCount; ++trailIndex) {
                // Files below version 6 have no magnitude field and use 1. Otherwise the stored
                // short is scaled by 16.
                int magnitude = 1;
                if(formatVersion >= 6) {
                    magnitude = BfcFile.readShort() << 4;
                }

                // Trail segments continue the zone numbering after the buffers.
                TrailEffect.addSegment(trailIndex, zoneIndex, magnitude);
                ++zoneIndex;
            }
        }

        if(formatVersion >= 7) {
            byte targetCount = BfcFile.readByte();
            HomingTracker.allocate(targetCount);

            for(int targetIndex = 0; targetIndex < targetCount; ++targetIndex) {
                // The target's body index gets the +11 offset, and the arguments are read left to
                // right.
                HomingTracker.setTarget(targetIndex, BfcFile.readUnsignedShort3() + 11, BfcFile.readUnsignedShort3());
            }
        }

        if(formatVersion >= 8) {
            BfcFile.readByte();
        }

        // Read and discarded to keep the stream aligned for the sprite section.
        byte tailCount = BfcFile.readByte();

        for(int tailIndex = 0; tailIndex < tailCount; ++tailIndex) {
            BfcFile.readUnsignedShort3();
            BfcFile.readUnsignedShort3();
            BfcFile.readByte();
        }

        byte spriteCount = BfcFile.readByte();
        // Capacity covers the base level's sprites when baseLevel is non-zero, this level's
        // sprites, and one slot per 4096-flagged entity.
        SpriteManager.allocate((baseLevel != 0?SpriteManager.activeIndices[baseLevel - 1]:0) + (spriteCount + flaggedCount));

        // Serves as the sprite slot counter here and is reused below for the flagged sprites.
        int spriteId;
        for(spriteId = 0; spriteId < spriteCount; ++spriteId) {
            int posX = BfcFile.readUnsignedShort3() << 16;
            int posY = BfcFile.readUnsignedShort3() << 16;
            int spriteFlag = BfcFile.readUnsignedShort3();
            boolean isStatic = BfcFile.readByte() == 1;
            boolean isMoving = false;
            if(formatVersion >= 3) {
                isMoving = BfcFile.readByte() == 1;
            }

            int spriteIdValue = BfcFile.readUnsignedShort3();
            // A zero sprite id leaves that slot unconfigured.
            if(spriteIdValue != 0) {
                // Slots follow file order, so any slot skipped because its id is zero stays as
                // SpriteManager.allocate left it.
                SpriteManager.configure(spriteId, (short)spriteIdValue, isStatic, isMoving, (short)spriteFlag, posX, posY, 0);
            }
        }

        // From version 9 on, each extra record has six values, which are read and dropped.
        if(formatVersion >= 9) {
            byte extraCount = BfcFile.readByte();

            for(int extraIndex = 0; extraIndex < extraCount; ++extraIndex) {
                BfcFile.readUnsignedShort3();
                BfcFile.readUnsignedShort3();
                BfcFile.readUnsignedShort3();
                BfcFile.readUnsignedShort3();
                BfcFile.readUnsignedShort3();
                BfcFile.readUnsignedShort3();
            }
        }

        // Flagged entities occupy sprite slots right after the file's own sprites, starting at
        // spriteCount.
        for(spriteId = 0; spriteId < flaggedCount; ++spriteId) {
            int bodyIndex = bodyIndices[spriteId];
            int flagValue = flagValues[spriteId];
            // A zero value leaves the slot unset, the same rule as for file sprites with a zero
            // id.
            if(flagValue != 0) {
                SpriteManager.setSprite(spriteCount + spriteId, (short)flagValue, bodyIndex);
            }
        }

        // Car.init runs only after every body exists. The later facing call changes nothing if
        // HomingTracker.retarget accepts the delta.
        Car.init();
        GameScene.deathTimer = 140;
        // dy is positive and dominates, so the car starts in direction 0.
        setFacingFromDelta(0, 40000);
        Boost.clear();
        Car.speed = 0.0F;
        // Every load resets both start factors to gridSizeScale.
        startX = gridSizeScale;
        startY = gridSizeScale;
        // The camera snaps to body 0. That is the spawn point, or body 0's previous position when
        // keepPosition is false.
        Camera.jumpTo(BodyState.posX[0], BodyState.posY[0]);
        if(keepPosition && headerFlagX == 0) {
            // The formation is placed at body 0's x and at its y minus Camera.getTileSpan().
            Car.setFormation(BodyState.posX[0], BodyState.posY[0] - Camera.getTileSpan());
        }

        // These lists are built only now, after every body and the type-3 markers exist, because
        // they scan BodyState directly.
        flaggedTiles16384 = collectTileIndices(16384);
        flaggedTiles256 = collectTileIndices(256);
        flaggedTiles8192 = collectTileIndices(8192);
        flaggedTiles16 = collectTileIndices(16);
        flaggedTiles2048 = collectTileIndices(2048);
        flaggedTiles1024 = collectTileIndices(1024);
        // These id lists are literals and do not depend on the file.
        idTilesRed = new int[] {363, 365, 367};
        idTilesGreen = new int[] {364, 366, 368};
        idTile369 = new int[] {369};
        idTile370 = new int[] {370};
        int[] idTile371 = new int[] {371};
        idTile175 = new int[] {175};
        // This must run before tilesSolid is built, since bit 4 is one of its selection
        // conditions.
        for(index = 0; index < flaggedTiles16.length; ++index) {
            BodyState.flags[flaggedTiles16[index]] |= 4;
        }

        int movingCount = 0;

        for(index = 0; index < BodyState.bodyCount; ++index) {
            // Collects bodies with bit 128 set, except those of type 7.
            if((BodyState.flags[index] & 128) > 0 && BodyState.type[index] != 7) {
                ++movingCount;
            }
        }

        tilesWithFlag128 = new int[movingCount];
        int movingSlot = 0;

        for(index = 0; index < BodyState.bodyCount; ++index) {
            if((BodyState.flags[index] & 128) > 0 && BodyState.type[index] != 7) {
                tilesWithFlag128[movingSlot] = index;
                ++movingSlot;
            }
        }

        int solidCount = 0;

        for(index = 0; index < BodyState.bodyCount; ++index) {
            // Solid tiles are bodies with bit 4, not active, and none of bits 8, 8192, 256, 2048
            // or 1024. The same test is repeated in the fill pass and both must stay identical.
            if((BodyState.flags[index] & 4) > 0 && !BodyState.active[index] && (BodyState.flags[index] & 8) == 0 && (BodyState.flags[index] & 8192) == 0 && (BodyState.flags[index] & 256) == 0 && (BodyState.flags[index] & 2048) == 0 && (BodyState.flags[index] & 1024) == 0) {
                ++solidCount;
            }
        }

        tilesSolid = new int[solidCount];
        int solidSlot = 0;

        for(index = 0; index < BodyState.bodyCount; ++index) {
            if((BodyState.flags[index] & 4) > 0 && !BodyState.active[index] && (BodyState.flags[index] & 8) == 0 && (BodyState.flags[index] & 8192) == 0 && (BodyState.flags[index] & 256) == 0 && (BodyState.flags[index] & 2048) == 0 && (BodyState.flags[index] & 1024) == 0) {
                tilesSolid[solidSlot] = index;
                ++solidSlot;
            }
        }

        flaggedTiles8 = collectTileIndices(8);
        PathMotion.init(formatVersion);
        Sparkles.start(baseLevel);
        ParticleEmitter.initEmitters();
        // placeObjects starts at slot spriteCount + flaggedCount, after the file sprites and the
        // flagged sprites. This uses the extra capacity reserved for the base level.
        if(baseLevel != 0) {
            SpriteManager.placeObjects(baseLevel - 1, spriteCount + flaggedCount);
        }

        SpriteManager.loadAll();
        ParticlePool.init();
        // Ten runner slots and ten variables are recreated, which drops any script state left from
        // the previous level.
        ScriptQueue.queue = new ScriptRunner[10];
        ScriptRunner.variables = new int[10];
        // Script data: script count, then for each script its length followed by its codes
        short[] scriptData = BfcFile.readShortArray(UnitStats.getDefenseStat(levelId));
        // Example: data {2, 3, a, b, c, 1, d} gives the scripts {a, b, c} and {d}. A script length
        // of 0 gives an empty array.
        ScriptQueue.scripts = new short[scriptData[0]][];
        int scriptDataIndex = 1;

        for(int scriptIndex = 0; scriptIndex < ScriptQueue.scripts.length; ++scriptIndex) {
            ScriptQueue.scripts[scriptIndex] = new short[scriptData[scriptDataIndex]];
            int codeIndex = 0;
            ++scriptDataIndex;

            while(codeIndex < ScriptQueue.scripts[scriptIndex].length) {
                ScriptQueue.scripts[scriptIndex][codeIndex] = scriptData[scriptDataIndex];
                ++codeIndex;
                ++scriptDataIndex;
            }
        }

        // These resets run only when the whole file has loaded, since the early return skips them.
        GameScene.selectedEntity = -1;
        TextScroller.reset();
        GameScene.inputEnabled = true;
    }

    /**
     * Returns, in ascending order, every body index whose flags contain all bits of mask; the
     * result is empty when none match. Counting first sizes the array exactly.
     */
    private static int[] collectTileIndices(int mask) {
        int count = 0;

        int index;
        for(index = 0; index < BodyState.bodyCount; ++index) {
            // A mask of 0 matches every body, because x & 0 == 0 is always true.
            if((BodyState.flags[index] & mask) == mask) {
                ++count;
            }
        }

        int[] indices = new int[count];
        int slot = 0;

        for(index = 0; index < BodyState.bodyCount; ++index) {
            if((BodyState.flags[index] & mask) == mask) {
                indices[slot] = index;
                ++slot;
            }
        }

        return indices;
    }
}
