/*
 * Builds a level's runtime state from one archive file. loadLevel reads the header and spawns the
 * fixed slots 0 to 10. It then reads objects, joints, emitters, trackers, markers, blinkers,
 * resource tables, trails, homing targets and sprites strictly in file order, and ends by building
 * the flag index arrays and the script table. All results go into public static fields here and in
 * the other game classes, replacing the previous level's. addSpritesAround, initSprites and
 * updateCameraOffset run from inside loadLevel at fixed points, because they write slots and
 * bodies it has just allocated. Positions, sizes and radii are 16.16 fixed point throughout.
 */
package xlarge.dk.progressivemedia.entity;

import xlarge.dk.progressivemedia.game.GameScene;
import xlarge.dk.progressivemedia.game.SceneRenderer;
import xlarge.dk.progressivemedia.game.TextScroller;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.effects.particles.ParticlePool;
import xlarge.dk.progressivemedia.effects.particles.SparkleField;
import xlarge.dk.progressivemedia.script.ScriptQueue;
import xlarge.dk.progressivemedia.script.ScriptRunner;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;

public final class LevelLoader {
    /**
     * bonusCount and enemyCount are plain header ints, replaced on every load that gets past the
     * header.
     */
    public static int bonusCount = 0;
    public static boolean firstLoad = true;
    /**
     * Each of these index arrays is replaced near the end of loadLevel by an exact-size list of
     * PhysicsWorld slots whose flags match the mask used there.
     */
    public static int[] flag128Tiles;
    public static int[] flag16Tiles;
    public static int[] flag4Tiles;
    public static int[] flaggedTilesA;
    public static int[] flaggedTilesB;
    public static int[] flaggedTilesBSpriteIds;
    public static int[] flaggedTilesC;
    public static int[] flaggedTilesD;
    public static int[] flaggedTilesE;
    public static int[] flaggedTilesF;
    /**
     * Always 11 after a load, the first slot that holds a level object.
     */
    public static int firstSpriteIndex;
    /**
     * loadLevel copies this into freeFriction and contactFriction at the end of every load.
     */
    public static float friction = 0.944f;
    public static int enemyCount;
    public static boolean hasDataFlag;
    public static int contactZone = -1;
    public static float drag = 0.985f;
    /**
     * blueIds, greenIds and the single-id arrays are constant lists that loadLevel recreates on
     * every load without reading the file.
     */
    public static int[] blueIds;
    public static int[] greenIds;
    public static int[] id175Tiles;
    public static int[] id369Tiles;
    public static int[] id370Tiles;
    public static boolean inContact;
    /**
     * Cleared at the start of loadLevel; markReady is the only code here that sets it.
     */
    public static boolean levelReady;
    public static float contactTime;
    /**
     * Set to -1 on every load that passes the header.
     */
    public static int startIndex;
    /**
     * The level start in 16.16 from the header; a fresh load spawns slot 0 here.
     */
    public static int startX;
    public static int startY;
    /**
     * loadLevel sets this to true before Spinner.cellSize is chosen; false would select 983040
     * (15.0) instead of 1179648 (18.0).
     */
    public static boolean wideView;
    public static int currentLevel = 0;
    /**
     * Header origin, shifted into 16.16.
     */
    public static int originX;
    public static int originY;
    /**
     * Written only by updateCameraOffset, and only when HomingTracker declines the offset.
     */
    public static int scrollX;
    public static int scrollY;
    public static int contactBody;
    /**
     * absorbedRadius and absorbingBody go back to 0 and -1 on every load, including reloads that
     * keep the player's position.
     */
    public static int absorbedRadius = 0;
    public static int extraBase;
    public static int absorbingBody = -1;
    /**
     * Zero for files before version 14; a nonzero value skips the spinner placement at the end of
     * a fresh load.
     */
    public static int timeLimit;
    public static float freeFriction;
    public static float contactFriction;
    public static float gravity = 0.6f;
    public static float damping = 0.99f;
    public static float bounce = 0.95f;
    public static float angularDamping = 0.99f;

    /**
     * Writes bodies 0 to 27 and returns 28, the next free body index. With size equal to the
     * spacing in addSpritesAround, 0.7 of size is near the centre-to-diagonal distance s·√2/2 ≈
     * 0.707·s. For size 1179648 (18.0) that gives about 12.6, and 0.5 gives 9.0.
     */
    public static int initSprites(int size) {
        // Arguments match the joint loop in loadLevel: body index, two object slots, kind, length,
        // strength. Bodies 0 to 15 join centre slot 0 to each axis slot 1 to 4 in four sets of
        // four, and the last two sets use size as their length.
        Bodies.setBody(0, 0, 1, 0, 0, 0, false, true);
        Bodies.setBody(1, 0, 2, 0, 0, 0, false, true);
        Bodies.setBody(2, 0, 3, 1, 0, 0, false, true);
        Bodies.setBody(3, 0, 4, 1, 0, 0, false, true);
        Bodies.setBody(4, 1, 0, 6, 262144, 0, false, true);
        Bodies.setBody(5, 2, 0, 6, 262144, 1, false, true);
        Bodies.setBody(6, 3, 0, 5, 262144, 0, false, true);
        Bodies.setBody(7, 4, 0, 5, 262144, 1, false, true);
        Bodies.setBody(8, 0, 1, 4, size, 28000, false, true);
        Bodies.setBody(9, 0, 2, 4, size, 28000, false, true);
        Bodies.setBody(10, 0, 3, 4, size, 28000, false, true);
        Bodies.setBody(11, 0, 4, 4, size, 28000, false, true);
        Bodies.setBody(12, 0, 1, 3, size, 15000, false, true);
        Bodies.setBody(13, 0, 2, 3, size, 12000, false, true);
        Bodies.setBody(14, 0, 3, 3, size, 15000, false, true);
        Bodies.setBody(15, 0, 4, 3, size, 15000, false, true);
        // Each diagonal slot 5 to 8 gets one kind-2 body to the centre and two bodies to the axis
        // slots beside it; for example, slot 5, offset by -spacing/2 on both axes, joins slot 3
        // (-spacing on x) and slot 1 (-spacing on y).
        Bodies.setBody(16, 0, 5, 2, (int) (((float) size) * 0.7f), 65535, false, true);
        Bodies.setBody(17, 5, 3, 6, (int) (((float) size) * 0.5f), 0, false, true);
        Bodies.setBody(18, 5, 1, 5, (int) (((float) size) * 0.5f), 0, false, true);
        Bodies.setBody(19, 0, 6, 2, (int) (((float) size) * 0.7f), 65535, false, true);
        Bodies.setBody(20, 6, 4, 6, (int) (((float) size) * 0.5f), 0, false, true);
        Bodies.setBody(21, 6, 1, 5, (int) (((float) size) * 0.5f), 1, false, true);
        Bodies.setBody(22, 0, 7, 2, (int) (((float) size) * 0.7f), 65535, false, true);
        Bodies.setBody(23, 7, 3, 6, (int) (((float) size) * 0.5f), 1, false, true);
        Bodies.setBody(24, 7, 2, 5, (int) (((float) size) * 0.5f), 0, false, true);
        Bodies.setBody(25, 0, 8, 2, (int) (((float) size) * 0.7f), 65535, false, true);
        Bodies.setBody(26, 8, 4, 6, (int) (((float) size) * 0.5f), 1, false, true);
        Bodies.setBody(27, 8, 2, 5, (int) (((float) size) * 0.5f), 1, false, true);
        return 28;
    }

    /**
     * Spawns the centre at slot 0 with radius 8.0 in 16.16 fixed point, four slots at full spacing
     * along the axes and four diagonal slots at half spacing. It returns 9, the next free slot.
     */
    public static int addSpritesAround(int x, int y, int spacing) {
        // Axis slots get radius 262144 (4.0) and flags 3, and diagonal slots get flags 2 and a
        // different param. All nine are solid, and because the slot numbers are fixed, a second
        // call overwrites them.
        PhysicsWorld.spawn(0, x, y, 524288, 60, 3, 0, true, 0, -1);
        PhysicsWorld.spawn(1, x, y - spacing, 262144, 60, 3, 0, true, 0, -1);
        PhysicsWorld.spawn(2, x, y + spacing, 262144, 60, 3, 0, true, 0, -1);
        PhysicsWorld.spawn(3, x - spacing, y, 262144, 60, 3, 0, true, 0, -1);
        PhysicsWorld.spawn(4, x + spacing, y, 262144, 60, 3, 0, true, 0, -1);
        // Diagonal offsets use integer halves of spacing; spacing 1179648 (18.0) puts slot 5 9.0
        // back on each axis, about 12.7 from the centre.
        PhysicsWorld.spawn(5, x - spacing / 2, y - spacing / 2, 262144, 5, 2, 0, true, 0, -1);
        PhysicsWorld.spawn(6, spacing / 2 + x, y - spacing / 2, 262144, 5, 2, 0, true, 0, -1);
        PhysicsWorld.spawn(7, x - spacing / 2, spacing / 2 + y, 262144, 5, 2, 0, true, 0, -1);
        PhysicsWorld.spawn(8, spacing / 2 + x, y + spacing / 2, 262144, 5, 2, 0, true, 0, -1);
        return 9;
    }

    public static void markReady() {
        levelReady = true;
    }

    /**
     * Offsets go to HomingTracker first; only when it declines do they set the scroll and the spin
     * direction. The larger axis wins and a tie counts as vertical: left 3, right 2, up 1, down 0.
     */
    public static void updateCameraOffset(int dx, int dy) {
        if (!HomingTracker.setTargetPosition(dx, dy)) {
            scrollX = dx;
            scrollY = dy;
            // For example, (5, -5) is a tie, so dy < 0 picks up (1), while (-6, 5) picks left (3).
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx < 0) {
                    Spinner.dirIndex = 3;
                } else {
                    Spinner.dirIndex = 2;
                }
            } else if (dy < 0) {
                Spinner.dirIndex = 1;
            } else {
                Spinner.dirIndex = 0;
            }
            // The chosen index selects both the turn value from dirOrder and the cellCosts row
            // applied to the bodies below.
            Spinner.turn = Spinner.dirOrder[Spinner.dirIndex];
            // Bodies 12 to 15 are the four kind-3 bodies from initSprites. Multiplying before
            // dividing keeps precision, e.g. a cost of 4 gives 4 * 25000 / 10 = 10000.
            if (Bodies.power != null && Bodies.power.length >= 16) {
                for (int k = 0; k < 4; k++) {
                    Bodies.power[k + 12] = Spinner.cellCosts[Spinner.dirIndex][k] * 25000 / 10;
                }
            }
        }
    }

    /**
     * Reads one level file strictly in order; every read advances the stream, so unused fields
     * must still be read, and each version gate has to match the file layout exactly or every
     * later field shifts.
     */
    public static void loadLevel(int level, boolean resetState) {
        // Stays false for the whole load, including an early return on a bad header tag.
        levelReady = false;
        hasDataFlag = xlarge.dk.progressivemedia.game.UnitFlags.isActive(level);
        SceneRenderer.loadLevel(level);
        // The reads below consume this file in sequence.
        AssetArchive.openFile(xlarge.dk.progressivemedia.game.UnitStats.getPower(level));
        if (resetState) {
            // Only a fresh start resets StageSequencer; a reload leaves it untouched.
            StageSequencer.reset();
        }
        firstLoad = true;
        currentLevel = level;
        // One leading byte comes before the tag and is discarded.
        AssetArchive.readByte();
        // the level data must start with the header tag
        for (int k = 0; k < "!LEVELHEADER!".length(); k++) {
            // On a mismatch the method returns with currentLevel and firstLoad already updated but
            // none of the level state below rebuilt.
            if (((char) AssetArchive.readByte()) != "!LEVELHEADER!".charAt(k)) {
                return;
            }
        }
        // The version gates below are: 2 preset byte, 3 links and the second sprite flag, 4
        // trails, 6 trail length, 7 homing targets, 8 one extra byte, 9 ignored records, 11
        // emitter start time, 12 object frame, 14 time limit, 15 object extra.
        int version = AssetArchive.readInt();
        // File coordinates are whole units shifted into 16.16 fixed point. Values of 32768 or more
        // wrap to negative ints.
        originX = AssetArchive.readUnsignedShort() << 16;
        originY = AssetArchive.readUnsignedShort() << 16;
        AssetArchive.readByte();
        byte presetIndex;
        if (version >= 2) {
            presetIndex = AssetArchive.readByte();
        } else {
            presetIndex = 0;
        }
        // Cleared before the gate, so files older than version 14 load with no time limit.
        timeLimit = 0;
        if (version >= 14) {
            timeLimit = AssetArchive.readByte();
        }
        AssetArchive.readByte();
        AssetArchive.readByte();
        AssetArchive.readInt();
        bonusCount = AssetArchive.readInt();
        enemyCount = AssetArchive.readInt();
        wideView = true;
        AssetArchive.readByte();
        AssetArchive.readByte();
        int levelStartX = AssetArchive.readUnsignedShort() << 16;
        int levelStartY = AssetArchive.readUnsignedShort() << 16;
        startX = levelStartX;
        startY = levelStartY;
        startIndex = -1;
        int objectCount = AssetArchive.readUnsignedShort();
        absorbedRadius = 0;
        absorbingBody = -1;
        int spawnX;
        int spawnY;
        // Slot 0 is read before addSpritesAround respawns it, so a reload without reset keeps the
        // player where it was.
        if (resetState) {
            spawnX = levelStartX;
            spawnY = levelStartY;
        } else {
            spawnX = PhysicsWorld.posX[0];
            spawnY = PhysicsWorld.posY[0];
        }
        // Slots 0 to 10 are fixed: nine from addSpritesAround, slot 9 and player slot 10. Level
        // objects start at 11, which is why every object index read from the file below gets +11.
        PhysicsWorld.allocate(objectCount + 11 + 1);
        int aroundCount = addSpritesAround(spawnX, spawnY, Spinner.cellSize);
        // aroundCount is 9, so this fills slot 9 at the origin with radius 655360 (10.0), flags 0
        // and not solid.
        PhysicsWorld.spawn(aroundCount, 0, 0, 655360, 30, 0, 0, false, 0, -1);
        Objects.playerSlot = 10;
        // Evaluates to 11, the first slot for level objects.
        int slot = aroundCount + 1 + 1;
        // Player slot 10 starts at the origin with radius 65536 (1.0), flags 2 and not solid.
        PhysicsWorld.spawn(10, 0, 0, 65536, 200, 2, 0, false, 0, -1);
        firstSpriteIndex = 11;
        int[] linkIds;
        int[] linkSlots;
        int linkCount;
        // Before version 3 the link arrays stay null and linkCount stays 0, which keeps the sprite
        // allocation and the final link loop from touching them.
        if (version >= 3) {
            linkCount = AssetArchive.readUnsignedShort();
            linkSlots = new int[linkCount];
            linkIds = new int[linkCount];
        } else {
            linkIds = null;
            linkSlots = null;
            linkCount = 0;
        }
        int linkPos = 0;
        for (int n = 0; n < objectCount; n++) {
            // Each record holds x, y and radius in whole units, then param, flags, kind and a
            // solid byte, followed by the frame and extra fields in newer files.
            int x = AssetArchive.readUnsignedShort() << 16;
            int y = AssetArchive.readUnsignedShort() << 16;
            int radius = AssetArchive.readUnsignedShort() << 16;
            int param = AssetArchive.readUnsignedShort();
            int objectFlags = AssetArchive.readUnsignedShort();
            byte kind = AssetArchive.readByte();
            boolean solid = AssetArchive.readByte() == 1;
            int frame = -1;
            if (version >= 12) {
                int frameId = AssetArchive.readUnsignedShort();
                // A frame id of 0 means no frame, so frame stays -1 and no scroll is applied.
                if (frameId != 0) {
                    frame = SceneRenderer.getFrameFor(frameId);
                }
                if (frame != -1) {
                    SceneRenderer.scrollTo(frame, x, y);
                }
            }
            int extra = 0;
            if (version >= 15) {
                extra = AssetArchive.readUnsignedShort();
            }
            int nextSlot = slot + 1;
            PhysicsWorld.spawn(slot, x, y, radius, param, objectFlags, kind, solid, frame, extra);
            // The link id follows the object record only when bit 4096 is set. linkCount from the
            // header must be at least the number of such objects, or the arrays overflow.
            if (version >= 3 && (objectFlags & 4096) != 0) {
                int linkId = AssetArchive.readUnsignedShort();
                // nextSlot - 1 is the slot just spawned, so the link belongs to this object.
                linkSlots[linkPos] = nextSlot - 1;
                linkIds[linkPos] = linkId;
                linkPos++;
            }
            slot = nextSlot;
        }
        int effectCount = 0;
        // Counts first so EffectRenderer can be sized exactly, then the second pass records the
        // slot of each kind-3 object.
        for (int n = 0; n < PhysicsWorld.count; n++) {
            if (PhysicsWorld.kind[n] == 3) {
                effectCount++;
            }
        }
        EffectRenderer.allocate(effectCount);
        int effectPos = 0;
        for (int n = 0; n < PhysicsWorld.count; n++) {
            if (PhysicsWorld.kind[n] == 3) {
                EffectRenderer.setIndex(effectPos, n);
                effectPos++;
            }
        }
        Aura.select();
        // Runs after every physics slot exists and before the resource-table section, which writes
        // Objects.kinds and reads the Objects extents.
        Objects.load(version);
        int jointCount = AssetArchive.readUnsignedShort();
        // 1179648 is 18.0 and 983040 is 15.0 in 16.16; initSprites uses this value as the base
        // length for bodies 8 to 27.
        Spinner.cellSize = 1179648;
        if (!wideView) {
            Spinner.cellSize = 983040;
        }
        // initSprites fills bodies 0 to 27, one extra body goes at 28, and file joints start at 29
        // (extraBase), hence jointCount + 29.
        Bodies.allocate(jointCount + 29);
        int firstBody = initSprites(Spinner.cellSize);
        // Body 28, the one extra body, has kind 4, length 32768 (0.5), strength 65536 and both
        // slots 0, and it is the only body given a final false.
        Bodies.setBody(firstBody, 0, 0, 4, 32768, 65536, false, false);
        extraBase = 29;
        int bodyIndex = firstBody + 1;
        for (int n = 0; n < jointCount; n++) {
            // Joint endpoints are file object indices shifted past the 11 fixed slots.
            int first = AssetArchive.readUnsignedShort() + 11;
            int second = AssetArchive.readUnsignedShort() + 11;
            byte kind = AssetArchive.readByte();
            int length = AssetArchive.readUnsignedShort() << 16;
            // Lengths are whole units shifted into 16.16, while strength is the raw stored value
            // passed through FixedMath.multiply with 131072, which is 2.0 in 16.16.
            int strength = FixedMath.multiply(131072, AssetArchive.readUnsignedShort());
            boolean flag = AssetArchive.readByte() == 1;
            int nextBody = bodyIndex + 1;
            Bodies.setBody(bodyIndex, first, second, kind, length, strength, flag, true);
            bodyIndex = nextBody;
        }
        byte emitterCount = AssetArchive.readByte();
        // Counts are read as signed bytes; a value above 127 becomes negative and the array
        // allocation throws.
        Emitter.startX = new int[emitterCount];
        Emitter.startY = new int[emitterCount];
        Emitter.counts = new int[emitterCount];
        Emitter.currentIndex = new int[emitterCount];
        Emitter.maxIndex = new int[emitterCount];
        Emitter.speedScale = new int[emitterCount];
        Emitter.timers = new float[emitterCount];
        Emitter.startSize = new int[emitterCount];
        Emitter.baseAngle = new int[emitterCount];
        Emitter.angleRange = new int[emitterCount];
        Emitter.offsetMin = new int[emitterCount];
        Emitter.offsetRange = new int[emitterCount];
        Emitter.startTimes = new float[emitterCount];
        for (int n = 0; n < emitterCount; n++) {
            int x = AssetArchive.readUnsignedShort() << 16;
            int y = AssetArchive.readUnsignedShort() << 16;
            // counts and currentIndex both start at this object slot; maxIndex = first + span
            // marks the end of the range.
            int first = AssetArchive.readUnsignedByte() + 11;
            // span is signed, so a stored value above 127 makes maxIndex fall below first.
            byte span = AssetArchive.readByte();
            int speed = AssetArchive.readUnsignedShort();
            short angleFrom = AssetArchive.readShort();
            short angleTo = AssetArchive.readShort();
            int offsetFrom = AssetArchive.readUnsignedShort();
            int offsetTo = AssetArchive.readUnsignedShort();
            int startTime = 0;
            if (version >= 11) {
                startTime = AssetArchive.readInt();
            }
            Emitter.startX[n] = x;
            Emitter.startY[n] = y;
            Emitter.counts[n] = first;
            Emitter.maxIndex[n] = first + span;
            Emitter.speedScale[n] = speed;
            // e.g. a speed of 10 starts the timer at 170.0.
            Emitter.timers[n] = speed * 17.0f;
            Emitter.currentIndex[n] = first;
            // Emitters read object radii, so they must be loaded after the objects are spawned.
            Emitter.startSize[n] = PhysicsWorld.radius[first];
            // Adding 360 normalises angles down to -360, e.g. -90 becomes 270. The range keeps
            // Java's sign for %, so from 350 to 10 gives -340.
            Emitter.baseAngle[n] = (angleFrom + 360) % 360;
            Emitter.angleRange[n] = (angleTo - angleFrom) % 360;
            // Offsets are doubled; a range from 10 to 25 gives offsetMin 20 and offsetRange 30.
            Emitter.offsetMin[n] = offsetFrom * 2;
            Emitter.offsetRange[n] = (offsetTo - offsetFrom) * 2;
            Emitter.startTimes[n] = startTime;
        }
        byte trackerCount = AssetArchive.readByte();
        Tracker.allocate(trackerCount);
        for (int n = 0; n < trackerCount; n++) {
            // Each call gets the 11-slot offset and the version rather than values read here.
            Tracker.spawn(n, 11, version);
        }
        // records not used by this game are read and skipped
        byte skippedCount = AssetArchive.readByte();
        // Each skipped record is six bytes: two single bytes and two shorts.
        for (int n = 0; n < skippedCount; n++) {
            AssetArchive.readUnsignedByte();
            AssetArchive.readByte();
            AssetArchive.readUnsignedShort();
            AssetArchive.readUnsignedShort();
        }
        byte markerCount = AssetArchive.readByte();
        Marker.allocate(markerCount);
        for (int n = 0; n < markerCount; n++) {
            // Java evaluates arguments left to right, so the four reads happen in file order:
            // slot, flag byte, a raw short, then a short shifted into 16.16.
            Marker.set(n, AssetArchive.readUnsignedShort() + 11, AssetArchive.readByte() == 1, AssetArchive.readUnsignedShort(), AssetArchive.readUnsignedShort() << 16);
        }
        byte blinkerCount = AssetArchive.readByte();
        Blinker.allocate(blinkerCount);
        // Blinkers, resource tables and trails take consecutive object slots from this one
        // counter, so their read order fixes which slot each gets.
        int objectSlot = 0;
        for (int n = 0; n < blinkerCount; n++) {
            // The same left-to-right order applies: two positions shifted into 16.16, one value
            // shifted by 8, then two raw shorts.
            Blinker.setAnim(n, objectSlot, AssetArchive.readUnsignedShort() << 16, AssetArchive.readUnsignedShort() << 16, AssetArchive.readUnsignedShort() << 8, AssetArchive.readUnsignedShort(), AssetArchive.readUnsignedShort());
            objectSlot++;
        }
        byte tableCount = AssetArchive.readByte();
        ResourceTables.shortTable = new short[tableCount];
        ResourceTables.byteTableB = new byte[tableCount];
        ResourceTables.byteTableC = new byte[tableCount];
        ResourceTables.byteTableD = new byte[tableCount];
        ResourceTables.intTableE = new int[tableCount];
        ResourceTables.intTableF = new int[tableCount];
        ResourceTables.intTableG = new int[tableCount];
        ResourceTables.byteTableH = new byte[tableCount];
        for (int n = 0; n < tableCount; n++) {
            byte side = AssetArchive.readByte();
            byte valueB = AssetArchive.readByte();
            byte valueC = AssetArchive.readByte();
            // Tags the slot as Objects kind 4 before its extents are copied.
            Objects.kinds[objectSlot] = 4;
            ResourceTables.shortTable[n] = (short) objectSlot;
            ResourceTables.byteTableB[n] = valueB;
            ResourceTables.byteTableC[n] = valueC;
            ResourceTables.byteTableD[n] = 0;
            // 196608 is 3.0 in 16.16.
            ResourceTables.intTableE[n] = 196608;
            ResourceTables.byteTableH[n] = side;
            // Sides 1 and 2 use the vertical extent, 4 and 8 the horizontal one; any other value
            // leaves F and G at 0.
            if (side == 1 || side == 2) {
                ResourceTables.intTableG[n] = Objects.halfHeight[objectSlot];
                ResourceTables.intTableF[n] = Objects.centerY[objectSlot];
            }
            if (side == 4 || side == 8) {
                ResourceTables.intTableG[n] = Objects.halfWidth[objectSlot];
                ResourceTables.intTableF[n] = Objects.centerX[objectSlot];
            }
            objectSlot++;
        }
        if (version >= 4) {
            byte trailCount = AssetArchive.readByte();
            Trails.allocate(trailCount);
            for (int n = 0; n < trailCount; n++) {
                int length = 1;
                if (version >= 6) {
                    // e.g. a stored 100 gives 1600; files before version 6 use 1.
                    length = AssetArchive.readShort() << 4;
                }
                // Trails take the slots after the resource tables, continuing the same objectSlot
                // count.
                Trails.configure(n, objectSlot, length);
                objectSlot++;
            }
        }
        if (version >= 7) {
            byte targetCount = AssetArchive.readByte();
            HomingTracker.allocate(targetCount);
            for (int n = 0; n < targetCount; n++) {
                // Reads the target slot first and then a raw short, following left-to-right
                // evaluation.
                HomingTracker.addTarget(n, AssetArchive.readUnsignedShort() + 11, AssetArchive.readUnsignedShort());
            }
        }
        if (version >= 8) {
            AssetArchive.readByte();
        }
        byte unusedCount = AssetArchive.readByte();
        // Each unused record is five bytes: two shorts and a byte.
        for (int n = 0; n < unusedCount; n++) {
            AssetArchive.readUnsignedShort();
            AssetArchive.readUnsignedShort();
            AssetArchive.readByte();
        }
        byte spriteCount = AssetArchive.readByte();
        // Capacity is the file sprites plus one per link, plus SpriteManager.indices[presetIndex -
        // 1] when a preset is set; preset 2 with indices[1] = 6, 10 sprites and 3 links gives 19.
        SpriteManager.allocate((presetIndex != 0 ? SpriteManager.indices[presetIndex - 1] : 0) + (spriteCount + linkCount));
        for (int n = 0; n < spriteCount; n++) {
            int x = AssetArchive.readUnsignedShort() << 16;
            int y = AssetArchive.readUnsignedShort() << 16;
            int layer = AssetArchive.readUnsignedShort();
            boolean firstFlag = AssetArchive.readByte() == 1;
            boolean secondFlag = version >= 3 ? AssetArchive.readByte() == 1 : false;
            int spriteId = AssetArchive.readUnsignedShort();
            // A sprite id of 0 leaves the slot unconfigured but still counts toward spriteCount.
            if (spriteId != 0) {
                // File sprites take indices 0 to spriteCount - 1, links follow from spriteCount,
                // and preset sprites start at spriteCount + linkCount.
                SpriteManager.configure(n, (short) spriteId, firstFlag, secondFlag, (short) layer, x, y, 0);
            }
        }
        if (version >= 9) {
            byte ignoredCount = AssetArchive.readByte();
            // Each ignored record is six shorts, twelve bytes.
            for (int n = 0; n < ignoredCount; n++) {
                AssetArchive.readUnsignedShort();
                AssetArchive.readUnsignedShort();
                AssetArchive.readUnsignedShort();
                AssetArchive.readUnsignedShort();
                AssetArchive.readUnsignedShort();
                AssetArchive.readUnsignedShort();
            }
        }
        // Loops to the header linkCount, not linkPos; entries that were never filled keep id 0
        // from array creation and are skipped by the test below.
        for (int n = 0; n < linkCount; n++) {
            int linkSlot = linkSlots[n];
            int linkId = linkIds[n];
            if (linkId != 0) {
                SpriteManager.setup(spriteCount + n, (short) linkId, linkSlot);
            }
        }
        Spinner.reset();
        GameScene.countdown = 140;
        // (0, 40000) picks the downward direction (index 0) unless HomingTracker takes the target.
        // It must run after the homing targets and bodies exist, because it writes bodies 12 to
        // 15.
        updateCameraOffset(0, 40000);
        Aura.stop();
        Spinner.spin = 0.0f;
        // Both frictions restart from friction on every load, dropping any change made during the
        // previous level.
        freeFriction = friction;
        contactFriction = friction;
        // Slot 0 holds either the level start or the kept position, so the camera starts on the
        // player in both cases.
        Camera.setOrigin(PhysicsWorld.posX[0], PhysicsWorld.posY[0]);
        // Only a fresh start without a time limit places the spinner one unit above the player.
        if (resetState && timeLimit == 0) {
            Spinner.setPosition(PhysicsWorld.posX[0], PhysicsWorld.posY[0] - Camera.getPixelsPerUnit());
        }
        // Collected only after every spawn, so each array covers all slots, including the fixed
        // ones.
        flaggedTilesA = collectIndicesWithFlag(16384);
        flaggedTilesC = collectIndicesWithFlag(256);
        flaggedTilesB = collectIndicesWithFlag(8192);
        flag16Tiles = collectIndicesWithFlag(16);
        flaggedTilesE = collectIndicesWithFlag(2048);
        flaggedTilesF = collectIndicesWithFlag(1024);
        greenIds = new int[]{363, 365, 367};
        blueIds = new int[]{364, 366, 368};
        id369Tiles = new int[]{369};
        id370Tiles = new int[]{370};
        flaggedTilesBSpriteIds = new int[]{371};
        id175Tiles = new int[]{175};
        // Objects flagged 16 also gain flag 4 here, before flag4Tiles is built, so they become
        // candidates for it. The masks collected above never test bit 4, so they are unaffected.
        for (int n = 0; n < flag16Tiles.length; n++) {
            PhysicsWorld.flags[flag16Tiles[n]] |= 4;
        }
        int flag128Count = 0;
        for (int n = 0; n < PhysicsWorld.count; n++) {
            // Objects of kind 7 are excluded even when they carry flag 128.
            if ((PhysicsWorld.flags[n] & 128) > 0 && PhysicsWorld.kind[n] != 7) {
                flag128Count++;
            }
        }
        flag128Tiles = new int[flag128Count];
        int flag128Pos = 0;
        for (int n = 0; n < PhysicsWorld.count; n++) {
            if ((PhysicsWorld.flags[n] & 128) > 0 && PhysicsWorld.kind[n] != 7) {
                flag128Tiles[flag128Pos] = n;
                flag128Pos++;
            }
        }
        int flag4Count = 0;
        for (int n = 0; n < PhysicsWorld.count; n++) {
            // Candidates need flag 4 and must be inactive, with none of flags 8, 8192, 256, 2048
            // or 1024. The same test appears in both passes and must stay identical, or the fill
            // overruns or leaves gaps.
            if ((PhysicsWorld.flags[n] & 4) > 0 && !PhysicsWorld.active[n] && (PhysicsWorld.flags[n] & 8) == 0 && (PhysicsWorld.flags[n] & 8192) == 0
                    && (PhysicsWorld.flags[n] & 256) == 0 && (PhysicsWorld.flags[n] & 2048) == 0 && (PhysicsWorld.flags[n] & 1024) == 0) {
                flag4Count++;
            }
        }
        flag4Tiles = new int[flag4Count];
        int flag4Pos = 0;
        for (int n = 0; n < PhysicsWorld.count; n++) {
            if ((PhysicsWorld.flags[n] & 4) > 0 && !PhysicsWorld.active[n] && (PhysicsWorld.flags[n] & 8) == 0 && (PhysicsWorld.flags[n] & 8192) == 0
                    && (PhysicsWorld.flags[n] & 256) == 0 && (PhysicsWorld.flags[n] & 2048) == 0 && (PhysicsWorld.flags[n] & 1024) == 0) {
                flag4Tiles[flag4Pos] = n;
                flag4Pos++;
            }
        }
        // Objects with flag 8 were kept out of flag4Tiles above and are gathered here instead.
        flaggedTilesD = collectIndicesWithFlag(8);
        PathMover.initialize(version);
        SparkleField.start(presetIndex);
        ParticleEmitter.initPresets();
        if (presetIndex != 0) {
            // Preset sprites go after the file and link sprites, matching the capacity allocated
            // above.
            SpriteManager.spawn(presetIndex - 1, spriteCount + linkCount);
        }
        SpriteManager.loadAll();
        ParticlePool.allocate();
        // Fresh arrays are made on each load, so no runner or register survives from the previous
        // level.
        ScriptQueue.runners = new ScriptRunner[10];
        ScriptRunner.registers = new int[10];
        short[] scriptData = AssetArchive.readShortArray(xlarge.dk.progressivemedia.game.UnitStats.getDefense(level));
        // Layout is [scriptCount, len0, data0..., len1, data1...]; e.g. {2, 3, a, b, c, 1, d}
        // gives scripts {a, b, c} and {d}.
        ScriptQueue.scripts = new short[scriptData[0]][];
        int dataPos = 1;
        for (int n = 0; n < ScriptQueue.scripts.length; n++) {
            ScriptQueue.scripts[n] = new short[scriptData[dataPos]];
            int k = 0;
            dataPos++;
            while (k < ScriptQueue.scripts[n].length) {
                ScriptQueue.scripts[n][k] = scriptData[dataPos];
                k++;
                dataPos++;
            }
        }
        // Selection is cleared and input enabled only after a complete load, so an early return
        // leaves both as they were.
        GameScene.selectedIndex = -1;
        TextScroller.reset();
        GameScene.inputEnabled = true;
    }

    /**
     * Two passes give an exact-size array. All mask bits must be set; a mask of 0 matches every
     * index.
     */
    private static int[] collectIndicesWithFlag(int mask) {
        int count = 0;
        for (int i = 0; i < PhysicsWorld.count; i++) {
            // A multi-bit mask needs every bit: mask 12 matches flags 13 but not flags 4.
            if ((PhysicsWorld.flags[i] & mask) == mask) {
                count++;
            }
        }
        int[] result = new int[count];
        int pos = 0;
        for (int i = 0; i < PhysicsWorld.count; i++) {
            if ((PhysicsWorld.flags[i] & mask) == mask) {
                result[pos] = i;
                pos++;
            }
        }
        return result;
    }
}
