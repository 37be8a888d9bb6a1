/*
 * Parses one level file from the asset archive into static tables on this class and others. It
 * reads, in order, the header and the tile bodies, which follow eleven fixed player bodies, then
 * the links, debris spawners, attachments, regenerators, wobblers, gates, waves, targeting slots,
 * sprites and scripts. Everything comes from one sequential stream, so the order of the reads is
 * the file format, and versioned fields decide which reads happen. Body references in the file are
 * offset by 11 to skip the fixed bodies. Once every body is set, index lists are built by scanning
 * the bodies' flags.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.Level;
import normal.dk.progressivemedia.game.TextScroller;
import normal.dk.progressivemedia.game.GameScene;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.Stats;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.effects.ParticlePool;
import normal.dk.progressivemedia.effects.Swarm;
import normal.dk.progressivemedia.script.ScriptManager;
import normal.dk.progressivemedia.script.ScriptRunner;
import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.util.FixedMath;

/**
 * Static-only holder for the current level's state; loadLevel fills it, and values stay until the
 * next load.
 */
public final class LevelLoader {
    /**
     * Each of these lists is rebuilt on every load, either from body flags or from fixed values,
     * near the end of loadLevel.
     */
    public static int[] tileIndicesA;
    public static int[] tileIndicesB;
    public static int[] tileIndicesC;
    public static int[] tileIndicesD;
    public static int[] tileIndicesE;
    public static int[] tileIndicesF;
    public static int[] tileIndicesG;
    public static int[] tileIndicesH;
    public static int[] tileIndicesI;
    public static int[] tileIndicesJ;
    /**
     * Bodies with bit 128 that are not of type 7, in ascending order.
     */
    public static int[] movingIndices;
    /**
     * Bodies that pass the static test near the end of loadLevel.
     */
    public static int[] staticIndices;
    public static int[] tileIndicesK;
    public static int[] tileIndicesL;
    public static short[] spriteIds;
    /**
     * Set to 11, the count of fixed bodies placed before the file's tiles; the tiles are not added
     * to it.
     */
    public static int objectCount;
    /**
     * The first projectile slot filled from the file, which is 29 after a load.
     */
    public static int projectileBase;
    /**
     * Whether FlagTable had this level marked at load time.
     */
    public static boolean loaded;
    public static float baseFriction;
    public static float contactFriction;
    /**
     * The header's start centre in 16.16 fixed point; startFlag is reset to -1 on every load.
     */
    public static int startX,startY,startFlag;
    /**
     * originX and originY come from the header in 16.16. lastX and lastY hold the last vector
     * setDirection did not hand to Targeting.
     */
    public static int originX,originY,lastY,lastX;
    public static boolean inContact;
    public static int contactBody;
    public static float contactTime;
    /**
     * Set by reset, and cleared at the start of loadLevel.
     */
    public static boolean dirty;
    /**
     * baseFriction and contactFriction are both reset to this value on every load.
     */
    public static float friction=0.944f;
    public static float airFriction=0.985f;
    public static float gravityFactor=0.6f;
    public static float bounce=0.99f;
    public static float slowdown=0.95f;
    public static float drag=0.99f;
    public static int lastIndex = -1;
    /**
     * Set to true by every loadLevel.
     */
    public static boolean firstLoad = true;
    /**
     * Stays 0 for files before version 14, and only mode 0 lets a fresh start move the walker.
     */
    public static int modeX;
    /**
     * Read from the header as raw ints.
     */
    public static int staticColor;
    public static int backdropColor;
    public static boolean hasExtendedHeader;
    public static int levelId = 0;
    /**
     * Reset to 0 and -1 on every load.
     */
    public static int absorbedRadius = 0;
    public static int absorbingBody = -1;

    /**
     * Fills projectile slots 0 to 27 and returns 28, the next free slot. loadLevel adds one more
     * entry at 28, so entries read from the file start at 29.
     */
    public static int addPlayerLinks(int spriteBase) {
        // The arguments are slot, two body indices, mode, length in 16.16, strength and two flags,
        // the same order loadLevel uses for file entries. Slots 0 to 3 join body 0 to bodies 1 to
        // 4.
        Projectiles.configure(0, 0, 1, 0, 0, 0, false, true);
        Projectiles.configure(1, 0, 2, 0, 0, 0, false, true);
        Projectiles.configure(2, 0, 3, 1, 0, 0, false, true);
        Projectiles.configure(3, 0, 4, 1, 0, 0, false, true);
        // 262144 is 4.0 in 16.16 fixed point. Slots 4 to 7 join bodies 1 to 4 to bodies 1 to 4,
        // with the length set here instead of by spriteBase.
        Projectiles.configure(4, 1, 0, 6, 262144, 0, false, true);
        Projectiles.configure(5, 2, 0, 6, 262144, 1, false, true);
        Projectiles.configure(6, 3, 0, 5, 262144, 0, false, true);
        Projectiles.configure(7, 4, 0, 5, 262144, 1, false, true);
        // Slots 8 to 11 join body 0 to bodies 1 to 4 again, with length spriteBase and strength
        // 28000.
        Projectiles.configure(8, 0, 1, 4, spriteBase, 28000, false, true);
        Projectiles.configure(9, 0, 2, 4, spriteBase, 28000, false, true);
        Projectiles.configure(10, 0, 3, 4, spriteBase, 28000, false, true);
        Projectiles.configure(11, 0, 4, 4, spriteBase, 28000, false, true);
        // Slots 12 to 15 are the entries whose strengths setDirection rewrites from the facing's
        // hit boxes.
        Projectiles.configure(12, 0, 1, 3, spriteBase, 15000, false, true);
        Projectiles.configure(13, 0, 2, 3, spriteBase, 12000, false, true);
        Projectiles.configure(14, 0, 3, 3, spriteBase, 15000, false, true);
        Projectiles.configure(15, 0, 4, 3, spriteBase, 15000, false, true);
        // Float scaling truncates toward zero. With spriteBase 18 * 65536 = 1179648, 0.7f gives
        // 825753 and 0.5f gives 589824.
        Projectiles.configure(16, 0, 5, 2, (int) (spriteBase * 0.7f), 65535, false, true);
        // From slot 16 on, each diagonal body 5 to 8 gets three slots. The first joins it to body
        // 0 at 0.7 of spriteBase; the other two join it to its two neighbouring axis bodies at
        // half of spriteBase, so body 5 goes to bodies 3 and 1.
        Projectiles.configure(17, 5, 3, 6, (int) (spriteBase * 0.5f), 0, false, true);
        Projectiles.configure(18, 5, 1, 5, (int) (spriteBase * 0.5f), 0, false, true);
        Projectiles.configure(19, 0, 6, 2, (int) (spriteBase * 0.7f), 65535, false, true);
        Projectiles.configure(20, 6, 4, 6, (int) (spriteBase * 0.5f), 0, false, true);
        Projectiles.configure(21, 6, 1, 5, (int) (spriteBase * 0.5f), 1, false, true);
        Projectiles.configure(22, 0, 7, 2, (int) (spriteBase * 0.7f), 65535, false, true);
        Projectiles.configure(23, 7, 3, 6, (int) (spriteBase * 0.5f), 1, false, true);
        Projectiles.configure(24, 7, 2, 5, (int) (spriteBase * 0.5f), 0, false, true);
        Projectiles.configure(25, 0, 8, 2, (int) (spriteBase * 0.7f), 65535, false, true);
        Projectiles.configure(26, 8, 4, 6, (int) (spriteBase * 0.5f), 1, false, true);
        Projectiles.configure(27, 8, 2, 5, (int) (spriteBase * 0.5f), 1, false, true);
        return 28;
    }

    /**
     * Places bodies 0 to 8: one at the origin, four a whole tileSize away along each axis, and
     * four at half-tile diagonals. Returns 9, the first index left for the caller.
     */
    public static int addPlayerBodies(int originX, int originY, int tileSize) {
        // The fourth argument for body 0 is 8.0 in 16.16, twice the 4.0 given to bodies 1 to 8.
        Bodies.setBody(0, originX, originY, 524288, 60, 3, 0, true, 0, -1);
        Bodies.setBody(1, originX, originY - tileSize, 262144, 60, 3, 0, true, 0, -1);
        Bodies.setBody(2, originX, originY + tileSize, 262144, 60, 3, 0, true, 0, -1);
        Bodies.setBody(3, originX - tileSize, originY, 262144, 60, 3, 0, true, 0, -1);
        Bodies.setBody(4, originX + tileSize, originY, 262144, 60, 3, 0, true, 0, -1);
        // tileSize / 2 is an integer divide; 18 * 65536 halves exactly to 589824.
        Bodies.setBody(5, originX - tileSize/2, originY - tileSize/2, 262144, 5, 2, 0, true, 0, -1);
        Bodies.setBody(6, originX + tileSize / 2, originY - tileSize / 2, 262144, 5, 2, 0, true, 0, -1);
        Bodies.setBody(7, originX - tileSize/2, originY + tileSize / 2, 262144, 5, 2, 0, true, 0, -1);
        Bodies.setBody(8, originX + tileSize / 2, originY + tileSize / 2, 262144, 5, 2, 0, true, 0, -1);

        return 9;
    }

    /**
     * Only sets the dirty mark, which loadLevel clears.
     */
    public static void reset() {
        dirty = true;
    }

    /**
     * If Targeting.tryAim accepts the vector, nothing else changes. Otherwise the larger axis
     * picks dirIndex, and ties, including (0, 0), count as vertical. So (0, 40000) gives 0 and
     * (-5, 2) gives 3.
     */
    public static void setDirection(int dx, int dy) {
        if (!Targeting.tryAim(dx, dy)) {
            // Only vectors Targeting did not take are kept in lastX and lastY.
            lastX = dx;
            lastY = dy;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx < 0) {
                Walker.dirIndex = 3;
            } else {
                Walker.dirIndex = 2;
            }
        } else if (dy < 0) {
            Walker.dirIndex = 1;
        } else {
            Walker.dirIndex = 0;
        }

        // lastDirection takes the turnOrder entry for the index just chosen.
        Walker.lastDirection = Walker.turnOrder[Walker.dirIndex];
        // Entries 12 to 15 are written, so the array needs at least 16 slots. The multiply happens
        // before the divide: a hit box value of 3 gives 75000 / 10 = 7500.
        if (Projectiles.strengths != null && Projectiles.strengths.length >= 16) {
            for (int i = 0; i < 4; i++) {
                Projectiles.strengths[i + 12] = Walker.hitBoxes[Walker.dirIndex][i] * 25000 / 10;
            }
        }
        }
    }

    /**
     * Loads the level definition with the given id from the asset archive.
     */
    public static void loadLevel(int level, boolean playerFacing) {
        // Cleared first, so a load that stops at the header still leaves the level not dirty.
        dirty=false;
        // Read before Level.load runs, so it reflects the flag as it was when the load began.
        loaded=FlagTable.isMarked(level);
        Level.load(level);
        AssetArchive.openFile(Stats.getLevelFileId(level));
        // Only a fresh start resets StageSequencer; a reload keeps its state.
        if (playerFacing) {
            StageSequencer.reset();
        }
        firstLoad=true;
        levelId=level;

        // One byte comes before the marker text and is skipped.
        AssetArchive.readByte();
        // stop loading if the header marker does not match
        for (int i = 0; i < "!LEVELHEADER!".length(); i++) {
            char expected = "!LEVELHEADER!".charAt(i);
            if ((char) AssetArchive.readByte() != expected) {
                // On a mismatch, only the fields set above this point have changed for the new
                // level.
                return;
            }
        }

        // read version of level format
        int version = AssetArchive.readInt();
        // Whole units shifted left 16 become 16.16 fixed point; 5 becomes 327680.
        originX = AssetArchive.readUnsignedShort4() << 16;
        originY = AssetArchive.readUnsignedShort4() << 16;
        AssetArchive.readByte();

        // Stays 0 for version 1 files. That turns off both the extra sprite count and spawnEffects
        // near the end.
        byte tileFirst = 0;
        // Fields exist only from the version shown. The stream is read in sequence, so every read
        // must keep this exact order or everything after it shifts.
        if (version >= 2) {
            tileFirst = AssetArchive.readByte();
        }
        // read level mode
        modeX = 0;
        if (version >= 14) {
            modeX = AssetArchive.readByte();
        }
        // Two bytes and an int are skipped here, but they must still be read to keep the stream
        // aligned.
        AssetArchive.readByte();
        AssetArchive.readByte();
        AssetArchive.readInt();
        staticColor = AssetArchive.readInt();
        backdropColor = AssetArchive.readInt();
        hasExtendedHeader=true;
        AssetArchive.readByte();
        AssetArchive.readByte();
        // The start centre is read in whole units and shifted to 16.16; it places the fixed bodies
        // unless the level is being reloaded.
        int startCenterX=AssetArchive.readUnsignedShort4() << 16;
        int startCenterY=AssetArchive.readUnsignedShort4() << 16;
        startX=startCenterX;
        startY=startCenterY;
        startFlag=-1;
        // The number of tile records; it sizes Bodies and drives the tile loop.
        int tileTotal = AssetArchive.readUnsignedShort4();
        absorbedRadius=0;
        absorbingBody=-1;

        // keep the current position of the first body unless starting fresh
        if (!playerFacing) {
            // This must be read before addPlayerBodies overwrites body 0 with startCenterX and
            // startCenterY.
            startCenterX=Bodies.xs[0];
            startCenterY=Bodies.ys[0];
        }

        // This allows 12 slots beyond the file's tiles: the 11 fixed bodies plus one more. For
        // example, 40 tiles allocate 52 bodies.
        Bodies.allocate(tileTotal + 11 + 1);
        // Walker.tileSize is only assigned further down in this method, so this call uses the
        // value left from an earlier load.
        int charIndex = addPlayerBodies(startCenterX, startCenterY, Walker.tileSize);
        // Body 9 takes charIndex. Both increments then skip past body 10, which is set explicitly,
        // so file tiles begin at body 11. This is why indices read later add 11.
        Bodies.setBody(charIndex, 0, 0, 655360, 30, 0, 0, false, 0, -1);
        // Body 10 is recorded as Obstacles.spare before it is set.
        Obstacles.spare=10;
        charIndex++;
        charIndex++;
        Bodies.setBody(10, 0, 0, 65536, 200, 2, 0, false, 0, -1);
        objectCount=11;

        int[] moveObjects = null;
        int[] moveKinds = null;
        int pointCount = 0;

        // Before version 3 these arrays stay null, but pointCount stays 0, so the loop that reads
        // them does not run.
        if (version >= 3) {
            // One slot pair per moving-object record, filled in the tile loop.
            pointCount = AssetArchive.readUnsignedShort4();
            moveObjects = new int[pointCount];
            moveKinds = new int[pointCount];
        }

        int moveIndex = 0;
        int bodyIndex = 0;
        // Each pass reads one tile record into body charIndex, which started at 11.
        while (bodyIndex < tileTotal) {
            // x, y and right are whole units shifted into 16.16.
            int x1=AssetArchive.readUnsignedShort4() << 16;
            int y1=AssetArchive.readUnsignedShort4() << 16;
            int right=AssetArchive.readUnsignedShort4() << 16;
            // Unlike the three values above, this one is not shifted into fixed point.
            int bottom=AssetArchive.readUnsignedShort4();
            int flags=AssetArchive.readUnsignedShort4();
            byte kind=AssetArchive.readByte();
            // Only a stored 1 counts as active; any other byte gives false.
            boolean active=(AssetArchive.readByte() == 1);
            // ret stays -1 for files before version 12, when tileRef is 0, or when Level.getTileAt
            // gives -1; it is passed to setBody either way.
            int ret = -1;
            if (version >= 12) {
                int tileRef = AssetArchive.readUnsignedShort4();
                if (tileRef != 0) {
                    ret = Level.getTileAt(tileRef);
                }
                if (ret != -1) {
                    Level.scrollTo(ret, x1, y1);
                }
            }
            // Health stays 0 for files before version 15.
            int health = 0;
            if (version >= 15) {
                health = AssetArchive.readUnsignedShort4();
            }
            Bodies.setBody(charIndex, x1, y1, right, bottom, flags, kind, active, ret, health);
            // Only tiles with bit 4096 carry an extra reference. The tile's body index and that
            // reference are kept in parallel for the sprite slots near the end.
            if (version >= 3 && (flags & 4096) != 0) {
                // This field is read only for flagged tiles, so a record without bit 4096 is one
                // field shorter.
                int obsRef = AssetArchive.readUnsignedShort4();
                moveObjects[moveIndex] = charIndex;
                moveKinds[moveIndex] = obsRef;
                // The arrays were sized from pointCount, so the file must flag no more tiles than
                // that count.
                moveIndex++;
            }
            bodyIndex++;
            charIndex++;
        }

        // The first pass counts type-3 bodies so Markers is sized exactly. The second pass fills
        // the slots in ascending body order.
        int moveTotal = 0;
        int pointId;
        for (pointId = 0; pointId < Bodies.bodyCount; pointId++) {
            if (Bodies.types[pointId]==3) {
                moveTotal++;
            }
        }
        // Markers is sized before the second pass writes into it.
        Markers.init(moveTotal);

        moveIndex = 0;
        for (pointId = 0; pointId < Bodies.bodyCount; pointId++) {
            if (Bodies.types[pointId]==3) {
                Markers.set(moveIndex, pointId);
                moveIndex++;
            }
        }
        // Any reads these calls make from the archive fall between the tile records and the link
        // count read next.
        Shooter.selectSlot();
        Obstacles.load(version);
        // The number of link records; each one fills a projectile slot from 29 on.
        int pointTotal = AssetArchive.readUnsignedShort4();
        // 18 whole units in 16.16. It is used as spriteBase below, and it is what the next load's
        // addPlayerBodies sees.
        Walker.tileSize = 18 * 65536;
        if (!hasExtendedHeader) {
            Walker.tileSize=15 * 65536;
        }

        // 29 fixed entries plus one per file record.
        Projectiles.init(29 + pointTotal);
        // Returns 28, so the local starts at the slot for the one extra entry.
        int projectileBase = addPlayerLinks(Walker.tileSize);
        // Slot 28 joins body 0 to itself with length 0.5 and strength 1.0 in 16.16. Its last flag
        // is false, unlike every other slot.
        Projectiles.configure(projectileBase, 0, 0, 4, 32768, 65536, false, false);
        // The local of the same name shadows the field, hence the qualified name. 29 is the first
        // slot filled from the file.
        LevelLoader.projectileBase=29;
        projectileBase++;

        for (pointId = 0; pointId < pointTotal; pointId++) {
            // File references count from the first tile, so 11 is added; a stored 0 means body 11.
            int bodyA = AssetArchive.readUnsignedShort4() + 11;
            int bodyB = AssetArchive.readUnsignedShort4() + 11;
            byte mode = AssetArchive.readByte();
            // Length in whole units, shifted to 16.16.
            int length = AssetArchive.readUnsignedShort4() << 16;
            // 131072 is 2.0 in 16.16 fixed point.
            int strength = FixedMath.multiply(131072, AssetArchive.readUnsignedShort4());
            boolean isActive = AssetArchive.readByte() == 1;
            Projectiles.configure(projectileBase, bodyA, bodyB, mode, length, strength, isActive, true);
            projectileBase++;
        }
        // The count is a signed byte, so at most 127 entries fit. A stored value of 128 or more
        // reads negative, and the allocations below throw NegativeArraySizeException.
        byte spawnerCount = AssetArchive.readByte();
        // Thirteen parallel arrays, one slot per spawner, all replaced on each load so nothing
        // carries over from the last level.
        DebrisSpawner.baseX = new int[spawnerCount];
        DebrisSpawner.baseY = new int[spawnerCount];
        DebrisSpawner.loopStarts = new int[spawnerCount];
        DebrisSpawner.spawnCursors = new int[spawnerCount];
        DebrisSpawner.loopEnds = new int[spawnerCount];
        DebrisSpawner.lifetimes = new int[spawnerCount];
        DebrisSpawner.cooldowns = new float[spawnerCount];
        DebrisSpawner.startMasses = new int[spawnerCount];
        DebrisSpawner.angleBases = new int[spawnerCount];
        DebrisSpawner.angleSpans = new int[spawnerCount];
        DebrisSpawner.offsetBases = new int[spawnerCount];
        DebrisSpawner.offsetSpans = new int[spawnerCount];
        DebrisSpawner.spawnTimes = new float[spawnerCount];

        for (pointId = 0; pointId < spawnerCount; pointId++) {
            int x = AssetArchive.readUnsignedShort4() << 16;
            int y = AssetArchive.readUnsignedShort4() << 16;
            // This body reference is read with readUnsignedByte, not readUnsignedShort4 like the
            // link references, and is also offset by 11.
            int bodyId = AssetArchive.readUnsignedByte() + 11;

            byte bodySpan = AssetArchive.readByte();
            int interval = AssetArchive.readUnsignedShort4();
            short angleBase = AssetArchive.readShort();
            short angleRandom = AssetArchive.readShort();
            int radius = AssetArchive.readUnsignedShort4();
            int radiusMax = AssetArchive.readUnsignedShort4();
            // phase stays 0 for files before version 11.
            int phase = 0;
            if (version >= 11) {
                phase = AssetArchive.readInt();
            }
            DebrisSpawner.baseX[pointId] = x;
            DebrisSpawner.baseY[pointId] = y;
            DebrisSpawner.loopStarts[pointId] = bodyId;
            // Example: bodyId 14 with a span of 3 gives bodies 14 to 17.
            DebrisSpawner.loopEnds[pointId] = bodyId + bodySpan;
            DebrisSpawner.lifetimes[pointId] = interval;
            // An interval of 60 gives 1020.0.
            DebrisSpawner.cooldowns[pointId] = interval * 17.0f;
            // The cursor starts at the first body of the range, the same value as loopStarts.
            DebrisSpawner.spawnCursors[pointId] = bodyId;

            // The body must already exist, which is why this section comes after the tile loop.
            DebrisSpawner.startMasses[pointId] = Bodies.radii[bodyId];
            // Maps -90 to 270. Java's % keeps the sign of the dividend, so values below -360 stay
            // negative.
            DebrisSpawner.angleBases[pointId]=(angleBase + 360) % 360;
            // Example: base 30 and random 90 give 60. It goes negative when random is below base.
            DebrisSpawner.angleSpans[pointId]=(angleRandom - angleBase) % 360;
            // Example: radius 10 and max 25 give a minimum of 20 and a span of 30.
            DebrisSpawner.offsetBases[pointId]=radius * 2;
            DebrisSpawner.offsetSpans[pointId]=(radiusMax - radius) * 2;
            DebrisSpawner.spawnTimes[pointId]= phase;
        }
        byte entryCount = AssetArchive.readByte();
        Attachments.allocate(entryCount);
        // Each entry is given the same offset of 11 that the other body references use.
        for (pointId=0; pointId < entryCount; pointId++) {
            Attachments.spawn(pointId, 11, version);
        }
        // entries that are read but not used
        int skipCount = AssetArchive.readByte();
        for (pointId=0; pointId < skipCount; pointId++) {
            AssetArchive.readUnsignedByte();
            AssetArchive.readByte();
            AssetArchive.readUnsignedShort4();
            AssetArchive.readUnsignedShort4();
        }
        byte regeneratorCount = AssetArchive.readByte();
        Regenerators.init(regeneratorCount);
        for (pointId = 0; pointId < regeneratorCount; pointId++) {
            // Offset by 11 again. bonusRadius is shifted to 16.16, but interval is not.
            int body = AssetArchive.readUnsignedShort4() + 11;
            // Only a stored 1 makes the regenerator triggerable.
            boolean triggerable = AssetArchive.readByte() == 1;
            int interval = AssetArchive.readUnsignedShort4();
            int bonusRadius = AssetArchive.readUnsignedShort4() << 16;
            Regenerators.register(pointId, body, triggerable, interval, bonusRadius);
        }
        byte wobblerCount = AssetArchive.readByte();
        Wobblers.init(wobblerCount);
        // Wobblers, sprite table entries and wave trail entries take consecutive obstacle slots in
        // that order, so these sections must stay in this sequence.
        int obstacleIndex = 0;
        for (pointId = 0; pointId < wobblerCount; pointId++) {
            int targetWidth = AssetArchive.readUnsignedShort4() << 16;
            int targetHeight = AssetArchive.readUnsignedShort4() << 16;
            // Shifted by 8, not 16 like the sizes.
            int step = AssetArchive.readUnsignedShort4() << 8;
            int holdFrames = AssetArchive.readUnsignedShort4();
            int startTimer = AssetArchive.readUnsignedShort4();
            // Wobbler i takes obstacle slot i, because obstacleIndex starts at 0.
            Wobblers.register(pointId, obstacleIndex, targetWidth, targetHeight, step, holdFrames, startTimer);
            obstacleIndex++;
        }
        // Gates follow the wobblers in obstacle slots: with 2 wobblers and 3 gates, the gates take
        // slots 2, 3 and 4.
        int gateCount = AssetArchive.readByte();
        // Eight parallel tables, one slot per gate, replaced on each load.
        SpriteTables.shortTable = new short[gateCount];
        SpriteTables.byteTableB = new byte[gateCount];
        SpriteTables.byteTableC = new byte[gateCount];
        SpriteTables.byteTableD = new byte[gateCount];
        SpriteTables.intTableE = new int[gateCount];
        SpriteTables.intTableF = new int[gateCount];
        SpriteTables.intTableG = new int[gateCount];
        SpriteTables.byteTableH = new byte[gateCount];
        for (pointId = 0; pointId < gateCount; pointId++) {
            byte direction = AssetArchive.readByte();
            byte setting = AssetArchive.readByte();
            byte type = AssetArchive.readByte();
            // Each gate's obstacle slot gets kind 4.
            Obstacles.kinds[obstacleIndex] = (5 - 1);
            // The slot number is stored as a short, and it maps the gate back to its Obstacles
            // entries.
            SpriteTables.shortTable[pointId] = (short) obstacleIndex;
            SpriteTables.byteTableB[pointId] = (byte) setting;
            SpriteTables.byteTableC[pointId] = (byte) type;
            SpriteTables.byteTableD[pointId] = (byte) 0;
            // Every gate starts with 3.0 in 16.16 here and 0 in byteTableD.
            SpriteTables.intTableE[pointId] = 3 * 65536;
            SpriteTables.byteTableH[pointId]= (byte) direction;
            // Directions 1 and 2 use the vertical extent, and 4 and 8 the horizontal one. Any
            // other value leaves F and G at 0.
            if (direction == 1 || direction == 2) {
                // For vertical directions, F holds the obstacle's centre Y and G its half height;
                // the horizontal branch below uses X and the half width.
                SpriteTables.intTableG[pointId] = Obstacles.halfHeight[obstacleIndex];
                SpriteTables.intTableF[pointId] = Obstacles.centerY[obstacleIndex];
            }
            if (direction == 4 || direction == 8) {
                SpriteTables.intTableG[pointId] = Obstacles.halfWidth[obstacleIndex];
                SpriteTables.intTableF[pointId] = Obstacles.centerX[obstacleIndex];
            }
            obstacleIndex++;
        }
        // Files before version 4 have no wave section, and WaveTrail.allocate is not called for
        // them.
        if (version >= 4) {
            byte waveCount = AssetArchive.readByte();
            WaveTrail.allocate(waveCount);
            for (pointId=0; pointId < waveCount; pointId++) {
                int strength = 1;
                if (version >= 6) {
                    // Versions 4 and 5 have no strength field and use 1.
                    strength = AssetArchive.readShort() << 4;
                }
                WaveTrail.addWave(pointId, obstacleIndex, strength);
                obstacleIndex++;
            }
        }
        // Targeting.init is called only for version 7 files and later.
        if (version >= 7) {
            byte slotCount = AssetArchive.readByte();
            Targeting.init(slotCount);
            for (pointId=0; pointId < slotCount; pointId++) {
                // The first value is a body reference offset by 11; the second is passed on as
                // read.
                int x = AssetArchive.readUnsignedShort4() + 11;
                int y = AssetArchive.readUnsignedShort4();
                Targeting.addCandidate(pointId, x, y);
            }
        }
        // One byte that exists from version 8 on is skipped here.
        if (version>=8) {
            AssetArchive.readByte();
        }
        // more entries that are read but not used
        skipCount = AssetArchive.readByte();
        for (pointId = 0; pointId < skipCount; pointId++) {
            AssetArchive.readUnsignedShort4();
            AssetArchive.readUnsignedShort4();
            AssetArchive.readByte();
        }

        // read keys
        byte tileCount = AssetArchive.readByte();
        // Key sprites take slots from 0 up to tileCount. Moving-object sprites follow at tileCount
        // + pointId; for example, tileCount 5 and pointCount 3 use 5, 6 and 7. A nonzero tileFirst
        // adds the count for entry tileFirst - 1.
        SpriteManager.allocate((tileFirst != 0 ? SpriteManager.counts[tileFirst - 1] : 0) + (tileCount + pointCount));
        // Each record is a key sprite, and its slot is its position in this list.
        for (pointId=0; pointId < tileCount; pointId++) {
                int x = AssetArchive.readUnsignedShort4()<<16;
                int y = AssetArchive.readUnsignedShort4()<<16;

                // right is not shifted here, and it is passed to initSprite as a short.
                int right = AssetArchive.readUnsignedShort4();
                boolean fixedFirst=(AssetArchive.readByte() == 1);
                boolean fixedSecond=false;
                // The second flag exists only from version 3, so older records are one byte
                // shorter.
                if (version >= 3) {
                    fixedSecond=(AssetArchive.readByte() == 1);
                }

                // read animation id
                int animId = AssetArchive.readUnsignedShort4();
                // An id of 0 means no sprite, and the slot is left unset.
                if (animId!=0) {
                    SpriteManager.initSprite(pointId, (short) animId, fixedFirst, fixedSecond, (short) right, x, y, 0);
                }
            }

            // Version 9 adds a section with six values per entry, which is read and skipped.
            if (version >= 9) {
            int skipped = AssetArchive.readByte();
            for (pointId = 0; pointId < skipped; pointId++) {
                AssetArchive.readUnsignedShort4();
                AssetArchive.readUnsignedShort4();
                AssetArchive.readUnsignedShort4();
                AssetArchive.readUnsignedShort4();
                AssetArchive.readUnsignedShort4();
                AssetArchive.readUnsignedShort4();
            }
        }

        // Moving-object record i uses sprite slot tileCount + i, with the reference read in the
        // tile loop; a reference of 0 leaves that slot unset.
        for (pointId = 0; pointId < pointCount; pointId++) {
            int spriteIndex = moveObjects[pointId];
            int colorIndex = moveKinds[pointId];
            if (colorIndex != 0) {
                // The body index kept in moveObjects is passed along with the reference.
                SpriteManager.configureSlot(tileCount + pointId, (short) colorIndex, spriteIndex);
            }
        }
        // Walker, the death timer and the shooter are reset only after all the file data is in
        // place.
        Walker.reset();
        GameScene.deathTimer=140;
        // Resets facing through the normal path; this vector gives dirIndex 0 unless
        // Targeting.tryAim takes it.
        setDirection(0, 40000);
        Shooter.clear();
        Walker.moveFraction=0;
        // Both values start equal to friction on every load.
        baseFriction=friction;
        contactFriction=friction;

        // The camera target is body 0, which addPlayerBodies set at the start centre or, on a
        // reload, at body 0's earlier position.
        Camera.setTarget(Bodies.xs[0], Bodies.ys[0]);

        // Only a fresh start in mode 0 moves the walker, to Camera.getScaleLimit above body 0.
        if (playerFacing && modeX==0) {
            Walker.placeAt(Bodies.xs[0], Bodies.ys[0] - Camera.getScaleLimit());
        }

        // These lists are built only after every body is set, and each holds indices in ascending
        // order.
        tileIndicesA = indicesWithFlag(16384);
        // A body with flags 16384 | 16 appears in both tileIndicesA and tileIndicesH.
        tileIndicesE = indicesWithFlag(256);
        tileIndicesC = indicesWithFlag(8192);
        tileIndicesH = indicesWithFlag(16);
        tileIndicesK = indicesWithFlag(2048);
        tileIndicesL = indicesWithFlag(1024);
        // These lists hold fixed values, not body indices, and are the same on every load.
        tileIndicesF = new int[]{363, 365, 367};
        tileIndicesG = new int[]{364, 366, 368};
        tileIndicesD = new int[]{369};
        tileIndicesB = new int[]{370};
        int[] incline = new int[1];
        incline[0] = 371;
        tileIndicesI = new int[]{175};
        // Must run before the static list below, which selects on bit 4.
        for (int i = 0; i < tileIndicesH.length; i++) {
            // After this, every body with bit 16 also has bit 4.
            Bodies.flags[tileIndicesH[i]] |= 4;
        }
        moveTotal = 0;
        // Same count-then-fill pattern as above; bodies of type 7 are excluded.
        for (int i = 0; i < Bodies.bodyCount; i++) {
            if ((Bodies.flags[i] & 128) > 0 && Bodies.types[i]!=7) {
                moveTotal++;
            }
        }
        // The array is sized exactly by the count pass above.
        movingIndices = new int[moveTotal];
        moveIndex = 0;
        for (pointId = 0; pointId < Bodies.bodyCount; pointId++) {
            if ((Bodies.flags[pointId] & 128) > 0 && Bodies.types[pointId]!=7) {
                movingIndices[moveIndex] = pointId;
                moveIndex++;
            }
        }
        // pointId is reused here to hold the static count.
        pointId = 0;
        for (int i = 0; i < Bodies.bodyCount; i++) {
            // Static means bit 4 is set, the body is not alive, and none of bits 8, 8192, 256,
            // 2048 or 1024 is set.
            if ((Bodies.flags[i] & 4) > 0 && !Bodies.alive[i] && ((Bodies.flags[i] & 8) == 0) &&  ((Bodies.flags[i] & 8192) == 0) && ((Bodies.flags[i] & 256) == 0) && ((Bodies.flags[i] & 2048) == 0) && ((Bodies.flags[i] & 1024) == 0)) {
                pointId++;
            }
        }
        // The fill pass below must use the same test as the count pass, or the array size won't
        // match.
        staticIndices = new int[pointId];
        moveIndex = 0;
        for (pointId = 0; pointId < Bodies.bodyCount; pointId++) {
            if ((Bodies.flags[pointId] & 4) > 0 && !Bodies.alive[pointId] && ((Bodies.flags[pointId] & 8) == 0) && ((Bodies.flags[pointId] & 8192) == 0) && ((Bodies.flags[pointId] & 256) == 0) && ((Bodies.flags[pointId] & 2048) == 0) && ((Bodies.flags[pointId] & 1024) == 0)) {
                staticIndices[moveIndex] = pointId;
                moveIndex++;
            }
        }
        tileIndicesJ = indicesWithFlag(8);
        PathManager.load(version);
        // tileFirst is 0 for version 1 files.
        Swarm.begin(tileFirst);
        ParticleEmitter.loadPresets();
        if (tileFirst != 0) {
            // Effects start at slot tileCount + pointCount, just past the key and moving-object
            // sprites; that is where the extra count added to SpriteManager.allocate goes.
            SpriteManager.spawnEffects(tileFirst - 1, tileCount + pointCount);
        }
        SpriteManager.loadAll();
        ParticlePool.init();
        // Ten script runners and ten variables are made fresh on every load, so no script state
        // carries over.
        ScriptManager.activeScripts = new ScriptRunner[10];
        ScriptRunner.variables = new int[10];
        int scriptId = Stats.getScriptId(level);
        short[] scriptData = AssetArchive.readShortArray((short) scriptId);
        // The layout is the script count, then each script's length followed by its values.
        // Example: {2, 3, a, b, c, 1, d} yields scripts {a, b, c} and {d}.
        ScriptManager.scripts = new short[scriptData[0]][];
        // pos starts after the count held at index 0.
        int pos = 1;
        for (int i = 0; i < ScriptManager.scripts.length; i++) {
            ScriptManager.scripts[i] = new short[scriptData[pos]];
            pos++;
            for (int j = 0; j < ScriptManager.scripts[i].length; j++) {
                ScriptManager.scripts[i][j] = scriptData[pos];
                pos++;
            }
        }
        // Selection, text and control are reset last, after all the level data is in place.
        GameScene.selectedUnit = -1;
        TextScroller.reset();
        GameScene.canControl = true;
    }

    /**
     * Returns the indices of bodies that have every bit of targetFlags set, in ascending order.
     * The count pass sizes the array exactly, and targetFlags 0 matches every body.
     */
    private static int[] indicesWithFlag(int targetFlags) {
        int count = 0;
        for (int i = 0; i < Bodies.bodyCount; ++i) {
            // Flags 0x4010 with targetFlags 16 gives 0x10, a match; targetFlags 24 would also need
            // bit 8.
            if ((Bodies.flags[i] & targetFlags) == targetFlags) {
                ++count;
            }
        }

        int[] indices = new int[count];
        int next = 0;

        for(int i = 0; i < Bodies.bodyCount; ++i) {
            if ((Bodies.flags[i] & targetFlags) == targetFlags) {
                indices[next] = i;
                ++next;
            }
        }

        return indices;
    }
}
