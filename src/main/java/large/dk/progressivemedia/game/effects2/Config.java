/*
 * Holds shared tuning values and per-level state as statics, and loadLevel fills them by reading
 * one level file through BfcFile from front to back. Because reading is strictly in order, each
 * field, even those that are skipped or gated by version, must be read in the same order to keep
 * later data aligned. Parsing builds entities, then links, spawners, timed effects, obstacle
 * tables, waves, homing data and effect slots. After that it builds index lists from entity flag
 * bits and loads the level's scripts. setCameraOffset turns a movement delta into a Spinner
 * direction, and markLoadFinished sets the running flag that loadLevel clears when it starts.
 */
package large.dk.progressivemedia.game.effects2;

import large.dk.progressivemedia.game.GameScreen;
import large.dk.progressivemedia.game.LevelRenderer;
import large.dk.progressivemedia.game.Stats;
import large.dk.progressivemedia.game.TextScroller;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.effects.BubbleEffect;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.effects.ParticlePool;
import large.dk.progressivemedia.effects2.*;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.gameui.ScriptQueue;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.scene.Camera;
import large.dk.progressivemedia.rflib.storage.BfcFile;

public final class Config {
    /**
     * Copied into both currentFriction and targetFriction at the end of every loadLevel.
     */
    public static float friction = 0.944f;
    public static float speedDecay = 0.985f;
    public static float bounceRatio = 0.6f;
    public static float damping = 0.99f;
    public static float heavyDamping = 0.95f;
    public static float lightDamping = 0.99f;
    public static int frameCounter = 0;
    public static float currentFriction = 0f;
    public static float targetFriction = 0f;
    /**
     * Set from the level header with the 16-bit file value shifted into the upper half, e.g. 5
     * becomes 0x50000.
     */
    public static int startX = 0;
    public static int startY = 0;
    /**
     * Set to 11 on load: slots 0-8 come from defineBoundaryFlags, 9 and 10 are built in, and file
     * entities start at 11.
     */
    public static int firstEntityIndex = 0;
    /**
     * Set to 29 on load: defineTileTypes fills links 0-27 and slot 28 is one more built-in link,
     * so file links start at 29.
     */
    public static int tetherStart = 0;
    /**
     * Taken from the second position pair in the header, shifted left 16 like startX.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int lastTileIndex = 0;
    public static float fadeLevel = 0f;

    /**
     * Writes 28 fixed links into Tether slots 0-27 and returns 28, the next free slot. The
     * endpoint pairs use entities 0-8, which are the ones defineBoundaryFlags builds. The lengths
     * scale with tileWidth, and the int cast truncates the fractional ones; e.g. a tileWidth of
     * 0x120000 times 0.5f gives exactly 0x90000.
     */
    public static int defineTileTypes(int tileWidth) {
        int total = 0;
        Tether.setLink(total++, 0, 1, 0, 0, 0, false, true);
        Tether.setLink(total++, 0, 2, 0, 0, 0, false, true);
        Tether.setLink(total++, 0, 3, 1, 0, 0, false, true);
        Tether.setLink(total++, 0, 4, 1, 0, 0, false, true);
        Tether.setLink(total++, 1, 0, 6, 0x40000, 0, false, true);
        Tether.setLink(total++, 2, 0, 6, 0x40000, 1, false, true);
        Tether.setLink(total++, 3, 0, 5, 0x40000, 0, false, true);
        Tether.setLink(total++, 4, 0, 5, 0x40000, 1, false, true);
        Tether.setLink(total++, 0, 1, 4, tileWidth, 28000, false, true);
        Tether.setLink(total++, 0, 2, 4, tileWidth, 28000, false, true);
        Tether.setLink(total++, 0, 3, 4, tileWidth, 28000, false, true);
        Tether.setLink(total++, 0, 4, 4, tileWidth, 28000, false, true);
        Tether.setLink(total++, 0, 1, 3, tileWidth, 15000, false, true);
        Tether.setLink(total++, 0, 2, 3, tileWidth, 12000, false, true);
        Tether.setLink(total++, 0, 3, 3, tileWidth, 15000, false, true);
        Tether.setLink(total++, 0, 4, 3, tileWidth, 15000, false, true);
        Tether.setLink(total++, 0, 5, 2, (int)(tileWidth * 0.7f), 65535, false, true);
        Tether.setLink(total++, 5, 3, 6, (int)(tileWidth * 0.5f), 0, false, true);
        Tether.setLink(total++, 5, 1, 5, (int)(tileWidth * 0.5f), 0, false, true);
        Tether.setLink(total++, 0, 6, 2, (int)(tileWidth * 0.7f), 65535, false, true);
        Tether.setLink(total++, 6, 4, 6, (int)(tileWidth * 0.5f), 0, false, true);
        Tether.setLink(total++, 6, 1, 5, (int)(tileWidth * 0.5f), 1, false, true);
        Tether.setLink(total++, 0, 7, 2, (int)(tileWidth * 0.7f), 65535, false, true);
        Tether.setLink(total++, 7, 3, 6, (int)(tileWidth * 0.5f), 1, false, true);
        Tether.setLink(total++, 7, 2, 5, (int)(tileWidth * 0.5f), 0, false, true);
        Tether.setLink(total++, 0, 8, 2, (int)(tileWidth * 0.7f), 65535, false, true);
        Tether.setLink(total++, 8, 4, 6, (int)(tileWidth * 0.5f), 1, false, true);
        Tether.setLink(total++, 8, 2, 5, (int)(tileWidth * 0.5f), 1, false, true);
        return total;
    }

    /**
     * Builds nine entities in slots 0-8 and returns 9: a centre with radius 0x80000, four at plus
     * or minus spacing on each axis, and four diagonals at plus or minus spacing/2. With a spacing
     * of 0x120000 the diagonals sit 0x90000 off both axes, and integer division drops any odd low
     * bit.
     */
    public static int defineBoundaryFlags(int centerX, int centerY, int spacing) {
        int index = 0;
        EntityState.initEntity(index++, centerX, centerY, 0x80000, 60, 3, 0, true, 0, -1);
        EntityState.initEntity(index++, centerX, centerY - spacing, 0x40000, 60, 3, 0, true, 0, -1);
        EntityState.initEntity(index++, centerX, centerY + spacing, 0x40000, 60, 3, 0, true, 0, -1);
        EntityState.initEntity(index++, centerX - spacing, centerY, 0x40000, 60, 3, 0, true, 0, -1);
        EntityState.initEntity(index++, centerX + spacing, centerY, 0x40000, 60, 3, 0, true, 0, -1);
        EntityState.initEntity(index++, centerX - (spacing / 2), centerY - (spacing / 2), 0x40000, 5, 2, 0, true, 0, -1);
        EntityState.initEntity(index++, (spacing / 2) + centerX, centerY - (spacing / 2), 0x40000, 5, 2, 0, true, 0, -1);
        EntityState.initEntity(index++, centerX - (spacing / 2), (spacing / 2) + centerY, 0x40000, 5, 2, 0, true, 0, -1);
        EntityState.initEntity(index++, (spacing / 2) + centerX, centerY + (spacing / 2), 0x40000, 5, 2, 0, true, 0, -1);
        return index;
    }

    /**
     * Each of these is rebuilt by loadLevel after all entities exist and is named after the flag
     * bit or tile id it holds.
     */
    public static int[] flag16384Indices = null;
    public static int[] flag256Indices = null;
    public static int[] flag8192Indices = null;
    public static int[] flag16Indices = null;
    public static int[] flag2048Indices = null;
    public static int[] flag1024Indices = null;
    public static int[] tileId370Indices = null;
    public static int[] tileId369Indices = null;
    public static int[] altTileIdsA = null;
    public static int[] altTileIdsB = null;
    public static int[] tileId175Indices = null;
    public static int[] flag8Indices = null;
    public static int[] flag128Indices = null;
    public static int selectedIndex = -1;
    /**
     * Set back to true on every load.
     */
    public static boolean needsRedraw = true;
    public static int currentLevelId = 0;

    /**
     * Recorded only when Homing.lockTarget refuses the offset.
     */
    public static int lastDeltaY = 0;
    public static int lastDeltaX = 0;
    public static boolean flagP = false;
    /**
     * Entities with bit 4 set, not alive, and none of bits 8, 8192, 256, 2048 or 1024; filled near
     * the end of loadLevel.
     */
    public static int[] selectableIndices = null;

    /**
     * loadLevel clears levelRunning first, so it stays false from the start of a load until this
     * is called.
     */
    public static void markLoadFinished() {
        levelRunning = true;
    }

    /**
     * Does nothing when Homing.lockTarget returns true. Otherwise the larger axis picks the
     * direction, with ties going to the vertical branch. For example, (0, 40000) as used by
     * loadLevel gives direction 0, and (-5, 2) gives 3.
     */
    public static void setCameraOffset(int deltaX, int deltaY) {
        if (!Homing.lockTarget(deltaX, deltaY)) {
            lastDeltaX = deltaX;
            lastDeltaY = deltaY;
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                if (deltaX < 0) {
                    Spinner.direction = 3;
                } else {
                    Spinner.direction = 2;
                }
            } else {
                if (deltaY < 0) {
                    Spinner.direction = 1;
                } else {
                    Spinner.direction = 0;
                }
            }
            // turnRate must follow the direction chosen just above.
            Spinner.turnRate = Spinner.turnOrder[Spinner.direction];
            // The guard keeps the writes to slots 12-15 inside the array when extra is missing or
            // shorter than 16.
            if (Tether.extra != null && Tether.extra.length >= 16) {
                for (int i = 0; i < 4; i++) {
                    // Multiplies before dividing, so a cell size of 4 gives 4*25000/10 = 10000.
                    Tether.extra[i + 12] = Spinner.cellSizes[Spinner.direction][i] * 25000 / 10;
                }
            }
        }
    }

    public static void loadLevel(int levelId, boolean resetState) {
        // Kept false while parsing; markLoadFinished sets it again.
        levelRunning = false;
        isBonusLevel = UnitFlags.isMarked(levelId);
        LevelRenderer.load(levelId);
        // Every BfcFile read below consumes this file in sequence.
        BfcFile.openFile(Stats.getLevelFileId(levelId));
        if (resetState) {
            StageController.reset();
        }
        needsRedraw = true;
        currentLevelId = levelId;
        // One leading byte comes before the header marker and is discarded.
        BfcFile.readByte();
        // the level data must start with the header marker
        boolean valid = true;
        for (int i = 0; i < "!LEVELHEADER!".length(); i++) {
            char expected = "!LEVELHEADER!".charAt(i);
            char actual = (char)BfcFile.readByte();
            if (actual != expected) {
                valid = false;
                break;
            }
        }
        if (!valid) {
            // A bad header leaves only the earlier steps done: the renderer is loaded, the file is
            // open, and currentLevelId and needsRedraw are set.
            return;
        }
        // Each later version >= n check reads a field that exists only from format n on; e.g. a
        // version 5 file has effectIndex (2+) but not variantFlag (14+).
        int version = BfcFile.readInt();
        startX = BfcFile.readUnsignedShort2() << 16;
        startY = BfcFile.readUnsignedShort2() << 16;
        BfcFile.readByte();
        // Stays 0 for version 1 files; a non-zero value is a 1-based index used for
        // EffectPool.repeatCounts and spawnEffects.
        byte effectIndex = 0;
        if (version >= 2) {
            effectIndex = BfcFile.readByte();
        }
        variantFlag = 0;
        if (version >= 14) {
            variantFlag = BfcFile.readByte();
        }
        // Bytes and ints read and not stored here are only read to move past them.
        BfcFile.readByte();
        BfcFile.readByte();
        BfcFile.readInt();
        selectableColor = BfcFile.readInt();
        flag256Color = BfcFile.readInt();
        highDetail = true;
        BfcFile.readByte();
        BfcFile.readByte();
        int _startX_ = BfcFile.readUnsignedShort2() << 16;
        int _startY_ = BfcFile.readUnsignedShort2() << 16;
        cameraX = _startX_;
        cameraY = _startY_;
        lastTileIndex = -1;
        int entityCount = BfcFile.readUnsignedShort2();
        pendingCount = 0;
        pendingIndex = -1;
        // When not resetting, the nine built-in entities are rebuilt around entity 0's current
        // position, which must be read before defineBoundaryFlags overwrites slot 0.
        if (!resetState) {
            _startX_ = EntityState.posX[0];
            _startY_ = EntityState.posY[0];
        }
        // Room for the 11 built-in slots, the file's entities and one more.
        EntityState.allocate(entityCount + 11 + 1);
        // Uses Spinner.cellSize as it stands at this point, since it is reassigned only further
        // down.
        int entityIndex = defineBoundaryFlags(_startX_, _startY_, Spinner.cellSize);
        EntityState.initEntity(entityIndex, 0, 0, 0xA0000, 30, 0, 0, false, 0, -1);
        entityIndex++;
        Obstacle.slot = 10;
        // Slot 10 is skipped by the counter here and initialised explicitly on the next line,
        // which brings entityIndex to 11.
        entityIndex++;
        EntityState.initEntity(10, 0, 0, 0x10000, 200, 2, 0, false, 0, -1);
        firstEntityIndex = 11;
        int markerCount = 0;
        int[] markerSlots = null;
        int[] markerValues = null;
        // Before version 3 these stay null with a count of 0, so the marker loop further down
        // never reads them.
        if (version >= 3) {
            markerCount = BfcFile.readUnsignedShort2();
            markerSlots = new int[markerCount];
            markerValues = new int[markerCount];
        }
        int markerIndex = 0;
        // Each record holds position, radius, health, flags, mode and default, then an id from
        // version 12, a spawn type from version 15, and a marker value only when flag 0x1000 is
        // set.
        for (int i = 0; i < entityCount; i++) {
            int posX = BfcFile.readUnsignedShort2() << 16;
            int posY = BfcFile.readUnsignedShort2()  << 16;
            int radius = BfcFile.readUnsignedShort2()  << 16;
            int health = BfcFile.readUnsignedShort2();
            int flags = BfcFile.readUnsignedShort2();
            int defaultModeIndex = BfcFile.readByte();
            boolean defaultValue = BfcFile.readByte() == 1;
            int stateIndex = -1;

            if (version >= 12) {
                int _id_ = BfcFile.readUnsignedShort2();
                // An id of 0 means none, so stateIndex stays -1 and no offset is set.
                if (_id_ != 0) {
                    stateIndex = LevelRenderer.getState(_id_);
                }
                if (stateIndex != -1) {
                    LevelRenderer.setOffset(stateIndex, posX, posY);
                }
            }
            int spawnType = 0;
            if (version >= 15) {
                spawnType = BfcFile.readUnsignedShort2();
            }
            EntityState.initEntity(entityIndex, posX, posY, radius, health, flags, defaultModeIndex, defaultValue, stateIndex, spawnType);
            entityIndex++;
            if (version >= 3) {
                if ((flags & 0x1000) != 0) {
                    int _val_ = BfcFile.readUnsignedShort2();
                    // entityIndex was already advanced, so minus one is the slot that was just
                    // filled.
                    markerSlots[markerIndex] = entityIndex - 1;
                    markerValues[markerIndex] = _val_;
                    markerIndex++;
                }
            }
        }

        // Counting first sizes the Marker table exactly; the second pass fills it in the same
        // order. It covers built-in slots as well as file entities.
        int markerTotalCount = 0;
        for (int i = 0; i < EntityState.count; i++) {
            if (EntityState.kinds[i] == 3) {
                markerTotalCount++;
            }
        }
        Marker.init(markerTotalCount);
        int markerEntityCount = 0;
        for (int i = 0; i < EntityState.count; i++) {
            if (EntityState.kinds[i] == 3) {
                Marker.set(markerEntityCount, i);
                markerEntityCount++;
            }
        }
        Bomb.setActive();
        Obstacle.init(version);
        int jointCount = BfcFile.readUnsignedShort2();

        // Assigned here, before defineTileTypes uses it to scale link lengths.
        Spinner.cellSize = 0x120000;
        if (!highDetail) {
            Spinner.cellSize = 0xF0000;
        }
        // 28 fixed links, one extra built-in link, and the file's joints.
        Tether.init(jointCount + 29);
        int jointIndex = defineTileTypes(Spinner.cellSize);
        Tether.setLink(jointIndex, 0, 0, 4, 0x8000, 0x10000, false, false);
        jointIndex++;
        tetherStart = 29;
        for (int i = 0; i < jointCount; i++) {
            // File entity numbers are zero-based over file entities only, so adding 11 maps file
            // entity 0 to slot 11.
            int jointA = BfcFile.readUnsignedShort2() + 11;
            int jointB = BfcFile.readUnsignedShort2() + 11;
            int jointType = BfcFile.readByte();
            int jointLength = BfcFile.readUnsignedShort2() << 16;
            int jointMaxStretch = Label.fixedMultiply(131072, BfcFile.readUnsignedShort2());
            boolean jointFixed = BfcFile.readByte() == 1;
            Tether.setLink(jointIndex, jointA, jointB, jointType, jointLength, jointMaxStretch, jointFixed, true);
            jointIndex++;
        }

        // Counts read with readByte are signed, so this and the other byte counts below must stay
        // within 0-127, or the array sizes go negative and allocation throws.
        int spawnerCount = BfcFile.readByte();
        Spawner.spriteTypes = new int[spawnerCount];
        Spawner.originX = new int[spawnerCount];
        Spawner.spawnCounts = new int[spawnerCount];
        Spawner.cycleIndex = new int[spawnerCount];
        Spawner.cycleLength = new int[spawnerCount];
        Spawner.speedScale = new int[spawnerCount];
        Spawner.countdowns = new float[spawnerCount];
        Spawner.startRadius = new int[spawnerCount];
        Spawner.baseAngle = new int[spawnerCount];
        Spawner.angleRange = new int[spawnerCount];
        Spawner.minOffset = new int[spawnerCount];
        Spawner.offsetRange = new int[spawnerCount];
        Spawner.ages = new float[spawnerCount];

        for (int i = 0; i < spawnerCount; i++) {
            int _type_ = BfcFile.readUnsignedShort2() << 16;
            int _x_ = BfcFile.readUnsignedShort2() << 16;
            // firstLink is an entity slot, so startRadius below reads the radius of an entity that
            // must already exist.
            int firstLink = BfcFile.readUnsignedByte() + 11;
            int linkCount = BfcFile.readByte();
            int speed = BfcFile.readUnsignedShort2();
            short startAngle = BfcFile.readShort();
            short endAngle = BfcFile.readShort();
            int minOffset = BfcFile.readUnsignedShort2();
            int maxOffset = BfcFile.readUnsignedShort2();
            int ageValue = 0;
            if (version >= 11) {
                ageValue = BfcFile.readInt();
            }
            Spawner.spriteTypes[i] = _type_;
            Spawner.originX[i] = _x_;
            Spawner.cycleIndex[i] = firstLink;
            // Stored as one past the last entity, e.g. firstLink 20 with linkCount 3 gives 23.
            Spawner.cycleLength[i] = firstLink + linkCount;
            Spawner.speedScale[i] = speed;
            // Starts the countdown at speed times 17, e.g. 10 gives 170.0.
            Spawner.countdowns[i] = speed * 17.0f;
            Spawner.spawnCounts[i] = firstLink;
            Spawner.startRadius[i] = EntityState.radius[firstLink];
            // Wraps negative start angles into range, e.g. -90 becomes 270; this holds for inputs
            // down to -360.
            Spawner.baseAngle[i] = (startAngle + 360) % 360;
            // Java's remainder keeps the sign, so start 350 and end 10 give -340, not 20.
            Spawner.angleRange[i] = (endAngle - startAngle)  % 360;
            Spawner.minOffset[i] = minOffset * 2;
            // Both offsets are doubled, e.g. min 5 and max 12 give minOffset 10 and offsetRange
            // 14.
            Spawner.offsetRange[i] = (maxOffset - minOffset) * 2;
            Spawner.ages[i] = ageValue;
        }

        int repeatCount = BfcFile.readByte();
        BurstEffects.allocate(repeatCount);
        for (int i = 0; i < repeatCount; i++) {
            // 11 is the same built-in slot offset used for file entity numbers.
            BurstEffects.spawn(i, 11, version);
        }

        int branchCount = BfcFile.readByte();
        // These records are read only to advance the file.
        for (int i = 0; i < branchCount; i++) {
            BfcFile.readUnsignedByte();
            BfcFile.readByte();
            BfcFile.readUnsignedShort2();
            BfcFile.readUnsignedShort2();
        }

        int switchCount = BfcFile.readByte();
        Flash.init(switchCount);
        for (int i = 0; i < switchCount; i++) {
            // Entity number offset by 11 as elsewhere; only the interval is shifted into the upper
            // 16 bits.
            int entityId = BfcFile.readUnsignedShort2() + 11;
            boolean active = BfcFile.readByte() == 1;
            int duration = BfcFile.readUnsignedShort2();
            int interval = BfcFile.readUnsignedShort2() << 16;
            Flash.set(i, entityId, active, duration, interval);
        }

        int activationCount = BfcFile.readByte();
        Bounce.init(activationCount);
        // One running counter hands consecutive Obstacle slots to bounces, then tables, then
        // waves; e.g. 2 bounces and 3 tables put the tables at 2-4 and the first wave at 5.
        int activationIndex = 0;

        for (int i = 0; i < activationCount; i++) {
            int ax = BfcFile.readUnsignedShort2() << 16;
            int ay = BfcFile.readUnsignedShort2() << 16;
            // The three parts use different shifts: ax and ay by 16, bx by 8, by not at all.
            int bx = BfcFile.readUnsignedShort2() << 8;
            int by = BfcFile.readUnsignedShort2();
            int speed = BfcFile.readUnsignedShort2();
            Bounce.set(i, activationIndex++, ax, ay, bx, by, speed);
        }
        int tableCount = BfcFile.readByte();
        ByteTables.shortTable = new short[tableCount];
        ByteTables.byteTableA = new byte[tableCount];
        ByteTables.byteTableB = new byte[tableCount];
        ByteTables.byteTableC = new byte[tableCount];
        ByteTables.intTableA = new int[tableCount];
        ByteTables.intTableB = new int[tableCount];
        ByteTables.intTableC = new int[tableCount];
        ByteTables.byteTableD = new byte[tableCount];

        for (int i = 0; i < tableCount; i++) {
            int mode = BfcFile.readByte();
            int a = BfcFile.readByte();
            int b = BfcFile.readByte();
            // Flags the table's Obstacle slot with 4.
            Obstacle.flags[activationIndex] = 4;
            ByteTables.shortTable[i] = (short) activationIndex;
            ByteTables.byteTableA[i] = (byte) a;
            ByteTables.byteTableB[i] = (byte) b;
            ByteTables.byteTableC[i] = 0;
            ByteTables.intTableA[i] = 0x30000;
            ByteTables.byteTableD[i] = (byte)mode;
            // Modes 1 and 2 copy the slot's vertical extent and centre, and modes 4 and 8 the
            // horizontal ones. Any other mode leaves intTableB and intTableC at the 0 of a new
            // array.
            if (mode == 1 || mode == 2) {
                ByteTables.intTableC[i] = Obstacle.halfHeight[activationIndex];
                ByteTables.intTableB[i] = Obstacle.centerY[activationIndex];
            }
            
            if (mode == 4 || mode == 8) {
                ByteTables.intTableC[i] = Obstacle.halfWidth[activationIndex];
                ByteTables.intTableB[i] = Obstacle.centerX[activationIndex];
            }
            activationIndex++;
        }

        if (version >= 4) {
            int waveCount = BfcFile.readByte();
            WaveEffect.init(waveCount);
            for (int i = 0; i < waveCount; i++) {
                int waveSpeed = 1;
                // Before version 6 the speed stays 1; from version 6 a read value of 3 becomes 48.
                if (version >= 6) {
                    waveSpeed = BfcFile.readShort() << 4;
                }
                WaveEffect.addWave(i, activationIndex, waveSpeed);
                activationIndex++;
            }
        }
        if (version >= 7) {
            int maxNpcs = BfcFile.readByte();
            // setCameraOffset consults this data through Homing.lockTarget, including in its call
            // further down this method.
            Homing.init(maxNpcs);
            for (int i = 0; i < maxNpcs; i++) {
                int seekerEntity = BfcFile.readUnsignedShort2() + 11;
                int tractionRadius = BfcFile.readUnsignedShort2();
                Homing.set(i, seekerEntity, tractionRadius);
            }
        }
        if (version >= 8) {
            BfcFile.readByte();
        }
        // Connector records are read only to advance the file.
        int connectorCount = BfcFile.readByte();
        for (int i = 0; i < connectorCount; i++) {
            BfcFile.readUnsignedShort2();
            BfcFile.readUnsignedShort2();
            BfcFile.readByte();
        }

        int effectSlotCount = BfcFile.readByte();
        int extraEffectSlotCount = 0;
        // Extra slots are reserved for the preset effects that spawnEffects fills later.
        if (effectIndex != 0) {
            extraEffectSlotCount = EffectPool.repeatCounts[effectIndex - 1];
        }
        // Pool layout: the file's slots first, then one per marker, then the preset effects
        // starting at effectSlotCount + markerCount.
        EffectPool.allocate(effectSlotCount + (markerCount + extraEffectSlotCount));
        for (int i = 0; i < effectSlotCount; i++) {
            int effectX = BfcFile.readUnsignedShort2()  << 16;
            int effectY = BfcFile.readUnsignedShort2()  << 16;
            int effectRadius = BfcFile.readUnsignedShort2();
            boolean effectRepeat = BfcFile.readByte() == 1;
            boolean effectFlip = false;
            if (version >= 3) {
                effectFlip = BfcFile.readByte() == 1;
            }
            int effectType = BfcFile.readUnsignedShort2();
            // A type of 0 leaves that slot unconfigured.
            if (effectType != 0) {
                EffectPool.configure(i, (short) effectType, effectRepeat, effectFlip, (short) effectRadius, effectX, effectY, 0);
            }
        }

        // Waypoint records are read only to advance the file.
        if (version >= 9) {
            int waypointCount = BfcFile.readByte();
            for (int i = 0; i < waypointCount; i++) {
                BfcFile.readUnsignedShort2();
                BfcFile.readUnsignedShort2();
                BfcFile.readUnsignedShort2();
                BfcFile.readUnsignedShort2();
                BfcFile.readUnsignedShort2();
                BfcFile.readUnsignedShort2();
            }
        }
        for (int i = 0; i < markerCount; i++) {
            int markerEntityIndex = markerSlots[i];
            int markerEffectType = markerValues[i];
            if (markerEffectType != 0) {
                // Marker effects go right after the file's slots and are attached to the entity
                // that carried flag 0x1000.
                EffectPool.setup(effectSlotCount + i, (short) markerEffectType, markerEntityIndex);
            }
        }
        Spinner.reset();
        GameScreen.respawnTimer = 140;
        // Unless Homing locks it, this sets Spinner.direction to 0, as traced in setCameraOffset.
        setCameraOffset(0, 40000);
        Bomb.deactivate();
        Spinner.wobble = 0f;
        Config.currentFriction = friction;
        targetFriction = friction;
        Camera.setView(EntityState.posX[0], EntityState.posY[0]);

        // Only a full reset of a level with variantFlag 0 moves the spinner, placing it above
        // entity 0 by the camera's zoom limit.
        if (resetState && variantFlag == 0) {
            Spinner.setPositions(EntityState.posX[0], EntityState.posY[0] - (Camera.getZoomLimit()));
        }
        // These need every entity initialised, which is why they run after all parsing.
        flag16384Indices = findIndicesWithFlag(16384);
        flag256Indices = findIndicesWithFlag(256);
        flag8192Indices = findIndicesWithFlag(8192);
        flag16Indices = findIndicesWithFlag(16);
        flag2048Indices = findIndicesWithFlag(2048);
        flag1024Indices = findIndicesWithFlag(1024);
        altTileIdsA = new int[]{363, 365, 367};
        altTileIdsB = new int[]{364, 366, 368};
        tileId369Indices = new int[]{369};
        tileId370Indices = new int[]{370};
        int[] tileId371Indices = new int[]{371};
        tileId175Indices = new int[]{175};

        // Must run after flag16Indices is built and before the selectable pass, so that flag-16
        // entities can qualify as selectable.
        for (int i = 0; i < flag16Indices.length; i++) {
            EntityState.flags[flag16Indices[i]] |= 4;
        }

        // Any entity with bit 128 counts unless its kind is 7. Counting first sizes the array, and
        // both passes must use the same test.
        int flag128Total = 0;
        for (int i = 0; i < EntityState.count; i++) {
            if ((EntityState.flags[i] & 128) > 0) {
                if (EntityState.kinds[i] != 7) {
                    flag128Total++;
                }
            }
        }
        flag128Indices = new int[flag128Total];
        flag128Total = 0;
        for (int i = 0; i < EntityState.count; i++) {
            if ((EntityState.flags[i] & 128) > 0) {
                if (EntityState.kinds[i] != 7) {
                    flag128Indices[flag128Total] = i;
                    flag128Total++;
                }
            }
        }
        
        // Two passes with identical conditions, the first to size the array and the second to fill
        // it; changing one without the other overruns the array or leaves trailing zeros.
        int selectableCount = 0;
        for (int i = 0; i < EntityState.count; i++) {
            if ((EntityState.flags[i] & 4) > 0 && !EntityState.alive[i]) {
                if ((EntityState.flags[i] & 8) == 0 && 
                        (EntityState.flags[i] & 8192) == 0 &&
                        (EntityState.flags[i] & 256) == 0 &&
                        (EntityState.flags[i] & 2048) == 0 &&
                        (EntityState.flags[i] & 1024) == 0) {
                    selectableCount++;
                }
            }
        }
        selectableIndices = new int[selectableCount];
        selectableCount = 0;
        for (int i = 0; i < EntityState.count; i++) {
            if ((EntityState.flags[i] & 4) > 0 && !EntityState.alive[i]) {
                if ((EntityState.flags[i] & 8) == 0 && 
                        (EntityState.flags[i] & 8192) == 0 &&
                        (EntityState.flags[i] & 256) == 0 &&
                        (EntityState.flags[i] & 2048) == 0 &&
                        (EntityState.flags[i] & 1024) == 0) {
                    selectableIndices[selectableCount] = i;
                    selectableCount++;
                }
            }
        }
        flag8Indices = findIndicesWithFlag(8);

        // Effect setup runs after parsing so it sees the final entity and pool layout.
        TrackManager.loadTracks(version);
        BubbleEffect.startLevel(effectIndex);
        Emitter.initPresets();
        if (effectIndex != 0) {
            EffectPool.spawnEffects(effectIndex - 1, effectSlotCount + markerCount);
        }
        EffectPool.loadAll();
        ParticlePool.allocate();
        ScriptQueue.runners = new ScriptRunner[10];
        ScriptRunner.variables = new int[10];
        // script data: a count followed by length-prefixed scripts
        short[] scriptData = BfcFile.readShortArray(Stats.getScriptFileId(levelId));
        ScriptQueue.scripts = new short[scriptData[0]][];
        int readIndex = 1;
        for (int i = 0; i < ScriptQueue.scripts.length; i++) {
            ScriptQueue.scripts[i] = new short[scriptData[readIndex]];
            readIndex++;
            for (int j = 0; j < ScriptQueue.scripts[i].length; j++) {
                ScriptQueue.scripts[i][j] = scriptData[readIndex];
                readIndex++;
           }
        }
        // Clears the selection and text, then turns controls on as the last step.
        GameScreen.selectedUnit = -1;
        TextScroller.reset();
        GameScreen.controlsEnabled = true;
    }

    // Collects the indices of all entities whose flags contain every bit of the given mask.
    private static int[] findIndicesWithFlag(int flags) {
        // A mask of several bits matches only entities that have all of them; a mask of 0 matches
        // every entity. Counting first sizes the result exactly.
        int count = 0;
        for (int i = 0; i < EntityState.count; i++) {
            if ((EntityState.flags[i] & flags) == flags) {
                count++;
            }
        }
        int[] indices = new int[count];
        int index = 0;
        for (int i = 0; i < EntityState.count; i++) {
            if ((EntityState.flags[i] & flags) == flags) {
                indices[index++] = i;
            }
        }
        return indices;
    }

    /**
     * Reset to -1 and 0 near the start of each loadLevel.
     */
    public static int pendingIndex = -1;
    public static int pendingCount = 0;
    public static boolean levelRunning = false;
    public static int lastIndex = 0;
    public static boolean isBonusLevel = false;
    /**
     * loadLevel sets this to true on every load.
     */
    public static boolean highDetail = true;
    /**
     * Read from the header from version 14 on and 0 otherwise; loadLevel places the spinner only
     * when it is 0.
     */
    public static int variantFlag = 0;
    /**
     * Both colours are ints read from the level header.
     */
    public static int selectableColor = 0;
    public static int flag256Color = 0;

}
