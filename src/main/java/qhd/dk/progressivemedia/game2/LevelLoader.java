/*
 * Builds a level's runtime state by reading a versioned binary level file from BundleFile in one
 * fixed sequence and handing each section to the subsystem that owns it. loadLevel first places a
 * hardcoded ring of nine bodies and a player body, then the bodies from the file. It next builds
 * hardcoded links between the ring bodies, then the links from the file, then emitters, obstacles,
 * sprites and scripts. Every read advances the same stream, so the order of the reads and the
 * version checks is the file format. Results live in public static fields shared with the rest of
 * the game: body-index lists built from flag masks, gravity, damping and level extents. setGravity
 * also picks the kart's facing from the gravity vector, and markLoaded must be called from outside
 * to set loaded once loading is finished.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.game.SceneRenderer;
import qhd.dk.progressivemedia.game.TextScroller;
import qhd.dk.progressivemedia.game.GameScreen;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.StatTable;
import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.effect.RainEffect;
import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.effect.ParticlePool;
import qhd.dk.progressivemedia.script.ScriptManager;
import qhd.dk.progressivemedia.script.ScriptRunner;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;
import qhd.dk.progressivemedia.rflib.util.FixedMath;

/**
 * Holds no instance state: every field is static, and each loadLevel call overwrites the previous
 * level's values.
 */
public final class LevelLoader
{
	/**
	 * loadLevel clears loaded on entry and does not set it again, so this is how callers mark the
	 * level ready.
	 */
	public static void markLoaded() { loaded = true; }

	/**
	 * If TargetTracker handles the offset, nothing here changes, not even gravityX and gravityY.
	 */
	public static void setGravity(int dx, int dy)
	{
		if(TargetTracker.retarget(dx, dy))
			return;

		gravityX = dx;
		gravityY = dy;

		// Ties go to the vertical branch, so (30000, 30000) yields direction 0 and (-5, 5) also
		// yields 0.
		if(Math.abs(dx) > Math.abs(dy))
		{
			if(dx < 0)
				Kart.direction = 3;
			else
				Kart.direction = 2;
		} else
		{
			if(dy < 0)
				Kart.direction = 1;
			else
				Kart.direction = 0;
		}

		// Assumes footBodies has an entry for each of the four directions 0..3.
		Kart.footBody = Kart.footBodies[Kart.direction];

		// Stops before the loop if the body type table is missing or has no slots 12..15, so
		// gravity and direction still take effect on a short table.
		if(Bodies.bodyType == null || Bodies.bodyType.length < 16)
			return;

		// Each value is speedTable * 2500, so a table entry of 2 gives 5000.
		for(int i = 0; i < 4; i++)
			Bodies.bodyType[12 + i] = (Kart.speedTable[Kart.direction][i] * 25000) / 10;
	}
	/**
	 * Creates 28 fixed links numbered 0..27 and returns that count, so loadLevel puts its extra
	 * link at index 28 and the file's links from 29. The second and third arguments look like body
	 * indices from registerBlocks, since loaded links get their endpoints offset by 11, the first
	 * loaded body. In that reading, 0..3 tie the ring bodies 1..4 to nothing and 4..15 tie them to
	 * each other and to the centre. Each later triple ties the centre to one diagonal body at 0.7
	 * of dist, then that body to its two neighbouring axis bodies at half of dist.
	 */
	public static int registerTiles(int dist)
	{
		Bodies.setBody(0, 0, 1,  0, 0, 0, false, true);
								Bodies.setBody(1, 0, 2,  0, 0, 0, false, true);
								Bodies.setBody(2, 0, 3,  1, 0, 0, false, true);
								Bodies.setBody(3, 0, 4,  1, 0, 0, false, true);
								Bodies.setBody(4, 1, 0,  6, 0x40000, 0, false, true);
								Bodies.setBody(5, 2, 0,  6, 0x40000, 1, false, true);
								Bodies.setBody(6, 3, 0,  5, 0x40000, 0, false, true);
								Bodies.setBody(7, 4, 0,  5, 0x40000, 1, false, true);
					   			Bodies.setBody(8, 0, 1,  4, dist, 28000, false, true);
								Bodies.setBody(9, 0, 2,  4, dist, 28000, false, true);
								Bodies.setBody(10, 0, 3, 4, dist, 28000, false, true);
								Bodies.setBody(11, 0, 4, 4, dist, 28000, false, true);
								Bodies.setBody(12, 0, 1, 3, dist, 15000, false, true);
								Bodies.setBody(13, 0, 2, 3, dist, 12000, false, true);
								Bodies.setBody(14, 0, 3, 3, dist, 15000, false, true);
								Bodies.setBody(15, 0, 4, 3, dist, 15000, false, true);

								// With dist 1179648 (18.0 in 16.16) this gives 825753, because the
								// float product 825753.6 is truncated toward zero.
								Bodies.setBody(16, 0, 5, 2, (int) (dist * 0.7f), 0xFFFF, false, true);
								Bodies.setBody(17, 5, 3, 6, (int) (dist * 0.5f), 0, false, true);
								Bodies.setBody(18, 5, 1, 5, (int) (dist * 0.5f), 0, false, true);

								Bodies.setBody(19, 0, 6, 2, (int) (dist * 0.7f), 0xFFFF, false, true);
								Bodies.setBody(20, 6, 4, 6, (int) (dist * 0.5f), 0, false, true);
								Bodies.setBody(21, 6, 1, 5, (int) (dist * 0.5f), 1, false, true);

								Bodies.setBody(22, 0, 7, 2, (int) (dist * 0.7f), 0xFFFF, false, true);
								Bodies.setBody(23, 7, 3, 6, (int) (dist * 0.5f), 1, false, true);
								Bodies.setBody(24, 7, 2, 5, (int) (dist * 0.5f), 0, false, true);

								Bodies.setBody(25, 0, 8, 2, (int) (dist * 0.7f), 0xFFFF, false, true);
								Bodies.setBody(26, 8, 4, 6, (int) (dist * 0.5f), 1, false, true);
								Bodies.setBody(27, 8, 2, 5, (int) (dist * 0.5f), 1, false, true);


    	return 28;
	}
	/**
	 * Places nine bodies around (x, y) and returns 9, the next free body index. Body 0 is the
	 * centre with twice the radius of the others. Bodies 1..4 sit dist away up, down, left and
	 * right, and bodies 5..8 sit on the diagonals at dist/2 along each axis. Example: x 100, y
	 * 100, dist 20 puts body 1 at (100, 80) and body 8 at (110, 110).
	 */
	public static int registerBlocks(int x, int y, int dist)
	{

		BodyState.spawn(0, x, y, 0x80000, 60, 3, 0, true, 0, -1);
		BodyState.spawn(1, x, (y - dist), 0x40000, 60, 3, 0, true, 0, -1);
		BodyState.spawn(2, x, (y + dist), 0x40000, 60, 3, 0, true, 0, -1);
        BodyState.spawn(3, (x - dist), y, 0x40000, 60, 3, 0, true, 0, -1);
        BodyState.spawn(4, (x + dist), y, 0x40000, 60, 3, 0, true, 0, -1);
        BodyState.spawn(5, (x - dist / 2), (y - dist / 2), 0x40000, 5, 2, 0, true, 0, -1);
        BodyState.spawn(6, (x + dist / 2), (y - dist / 2), 0x40000, 5, 2, 0, true, 0, -1);
        BodyState.spawn(7, (x - dist / 2), (y + dist / 2), 0x40000, 5, 2, 0, true, 0, -1);
        BodyState.spawn(8, (x + dist / 2), (y + dist / 2), 0x40000, 5, 2, 0, true, 0, -1);

        return 9;
	}
	/**
	 * Reads the whole level file top to bottom. On a restart, bodies start around the file's spawn
	 * point; otherwise they start around where body 0 was before this load. Leaves loaded false;
	 * see markLoaded.
	 */
	public static void loadLevel(int levelIndex, boolean isRestart)
    {
    	loaded = false;
    	// levelLoaded comes from ObjectFlags for this index, not from whether the file parses.
    	levelLoaded = ObjectFlags.isActive(levelIndex);

    	SceneRenderer.load(levelIndex);
    	BundleFile.openFile(StatTable.getLevelFile(levelIndex));

    	if(isRestart)
    		PhaseSequencer.reset();

    	levelStarting = true;

    	LevelLoader.levelIndex = levelIndex;

    	BundleFile.readByte();

	    // The stream must begin with one skipped byte and then the exact header text. On a
	    // mismatch the load stops here: loaded stays false, levelStarting stays true and
	    // levelIndex already holds the new index.
	    for(int i = 0; i < "!LEVELHEADER!".length(); i++)
	    	if((char) BundleFile.readByte() != "!LEVELHEADER!".charAt(i))
	    		return;

    	// The version gates later fields: older files omit them, and the defaults set before each
    	// check are used instead.
    	int version = BundleFile.readInt();

        // Map extents and most coordinates below are whole units shifted into 16.16 fixed point,
        // so 320 becomes 320 << 16.
        extentX = BundleFile.readUnsignedShort() << 16;
        extentY = BundleFile.readUnsignedShort() << 16;
        BundleFile.readByte();
        byte randomSoundIndex = 0;

        if(version >= 2)
        	randomSoundIndex = BundleFile.readByte();

        startMode = 0;

        if(version >= 14)
        	startMode = BundleFile.readByte();

        BundleFile.readByte();
        BundleFile.readByte();

        BundleFile.readInt();
        solidColor = BundleFile.readInt();
        breakableColor = BundleFile.readInt();

        // Set to true on every load, so the 15.0 branch for Kart.offset further down is not taken.
        useLargeOffset = true;

        BundleFile.readByte();
        BundleFile.readByte();

        spawnX = BundleFile.readUnsignedShort() << 16;
        spawnY = BundleFile.readUnsignedShort() << 16;

        trackedIndex = -1;

        int bodies = BundleFile.readUnsignedShort();  // num BODIES
        absorbedRadius = 0;
        absorbedBody = -1;

        int startX = spawnX;
        int startY = spawnY;

        // The previous level's body 0 position is read before BodyState.allocate below, so that
        // order is what lets a non-restart keep the old position.
        if(!isRestart)
        {
        	startX = BodyState.posX[0];
        	startY = BodyState.posY[0];
        }

        // Slots 0..8 are the ring, 9 and 10 are fixed bodies, and file bodies fill from 11, so
        // bodies + 11 covers up to the last file body with one slot to spare.
        BodyState.allocate(bodies + 11 + 1);
        // Kart.offset here is the value it held on entry; this method assigns it only further
        // down, before the links are registered.
        int tmp = registerBlocks(startX, startY, Kart.offset);

        BodyState.spawn(tmp, 0, 0, 655360, 30, 0, 0, false, 0, -1);

        Obstacles.playerIndex = 10;
        // tmp is 9, so loaded bodies begin at 11, skipping 9 (just spawned) and 10 (the player,
        // spawned next).
        int bodyIndex = tmp + 1 + 1;
        BodyState.spawn(10, 0, 0, 0x10000, 200, 2, (byte) 0, false, 0, -1);

        firstLoadedBody = 11;

        int phaseCount = 0;
        int spriteCount = 0;

        int[] phaseObj = null;
        int[] phaseObjIdx = null;

        if(version >= 3)
        {
        	phaseCount = BundleFile.readUnsignedShort();
        	// spriteCount keeps the header count for sizing SpriteManager, while phaseCount is
        	// reused below as a fill counter.
        	spriteCount = phaseCount;
        	phaseObj = new int[phaseCount];
        	phaseObjIdx = new int[phaseCount];
        }

        phaseCount = 0;

        for(int i = 0; i < bodies; i++)
        {
                int b_x = BundleFile.readUnsignedShort() << 16;
                int b_y = BundleFile.readUnsignedShort() << 16;
                int b_r = BundleFile.readUnsignedShort() << 16;
                int b_t = BundleFile.readUnsignedShort();  					// type
                int b_material = BundleFile.readUnsignedShort();
                byte b_face = BundleFile.readByte();
                boolean b_active = BundleFile.readByte() == 1;

                int m_i = -1;

                if(version >= 12)
                {
                    int b_sprite = BundleFile.readUnsignedShort();

                    if(b_sprite != 0)
                    	m_i = SceneRenderer.sampleLayer(b_sprite);

                    if(m_i != -1)
                    	SceneRenderer.setOffset(m_i, b_x, b_y);
                }

                int b_link = 0;

                if(version >= 15)
                	b_link = BundleFile.readUnsignedShort();

                BodyState.spawn(bodyIndex, b_x, b_y, b_r, b_t, b_material, b_face, b_active, m_i, b_link);

                // Only bodies whose material has bit 4096 carry this extra short, and only in
                // version 3 and later, where the arrays exist.
                if(version >= 3 && (b_material & 4096) != 0)
                {
                    int ofi = BundleFile.readUnsignedShort();
                    phaseObj[phaseCount] = bodyIndex;
                    phaseObjIdx[phaseCount] = ofi;
                    phaseCount++;
                }

                bodyIndex++;
        }

        // bodies is reused here as a counter. The two passes first count the kind 3 bodies to size
        // MarkerRenderer, then record each one's body index in order.
        bodies = 0;

        for(int i = 0; i < BodyState.count; i++)
        	if(BodyState.kind[i] == 3)
        		bodies++;

        MarkerRenderer.allocate(bodies);
        int p = 0;

        for(int i = 0; i < BodyState.count; i++)
        	if(BodyState.kind[i] == 3)
        	{
        		MarkerRenderer.setEntry(p, i);
        		p++;
        	}

        Player.resetSelectedSlot();

        Obstacles.load(version);

        bodies = BundleFile.readUnsignedShort();

        // 1179648 is 18.0 and 983040 is 15.0 in 16.16 fixed point.
        Kart.offset = 1179648;

        if(!useLargeOffset)
        	Kart.offset = 983040;

        // registerTiles fills 0..27, index 28 gets the extra link below, and file links start at
        // 29, so the allocation is bodies + 29.
        Bodies.allocate(bodies + 29);
        int tmp2 = registerTiles(Kart.offset);

        Bodies.setBody(tmp2, 0, 0, 4, 1 << 15, 1 << 16, false, false);

        firstLoadedLink = 29;
        int bodyIndex2 = tmp2 + 1;

        for(int i = 0; i < bodies; i++)
        {
	        int v_x = BundleFile.readUnsignedShort();
            int v_y = BundleFile.readUnsignedShort();

            // File endpoints count from the first loaded body, so adding 11 turns them into
            // BodyState indices: a stored 0 becomes body 11.
            v_x += 11;
            v_y += 11;

            byte v_o = BundleFile.readByte();


            int v_a = BundleFile.readUnsignedShort() << 16;


            // Starts at 2.0 in 16.16 fixed point and is then scaled by the file value through
            // FixedMath.multiply.
            int v_t = 131072;

            v_t = FixedMath.multiply(v_t, BundleFile.readUnsignedShort());

            boolean v_s = (BundleFile.readByte() == 1);
            Bodies.setBody(bodyIndex2, v_x, v_y, v_o, v_a, v_t, v_s, true);
            bodyIndex2++;
        }


        // The count is a signed byte, and each emitter array below is sized by it.
        byte partEmit = BundleFile.readByte();  // Number of emmiters

        ParticleEmitter.startX = new int[partEmit];
        ParticleEmitter.startY = new int[partEmit];
        ParticleEmitter.poolStart = new int[partEmit];
        ParticleEmitter.poolIndex = new int[partEmit];
        ParticleEmitter.poolLimit = new int[partEmit];
        ParticleEmitter.periodFrames = new int[partEmit];
        ParticleEmitter.cooldown = new float[partEmit];
        ParticleEmitter.startRadius = new int[partEmit];
        ParticleEmitter.angleBase = new int[partEmit];
        ParticleEmitter.angleRange = new int[partEmit];
        ParticleEmitter.speedBase = new int[partEmit];
        ParticleEmitter.speedRange = new int[partEmit];
        ParticleEmitter.startTimes = new float[partEmit];

        for(int i = 0; i < partEmit; i++)
        {
            int emi_x = BundleFile.readUnsignedShort() << 16;
            int emi_y = BundleFile.readUnsignedShort() << 16;
            int poolStart = BundleFile.readUnsignedByte();
            // The pool start counts from the first loaded body, like link endpoints.
            poolStart += 11;
            byte poolCount = BundleFile.readByte();

            int period = BundleFile.readUnsignedShort();

            short angleFrom = BundleFile.readShort();
            short angleTo = BundleFile.readShort();

            int speedMin = BundleFile.readUnsignedShort();
            int speedMax = BundleFile.readUnsignedShort();
            int startTime = 0;

            if(version >= 11)
            	startTime = BundleFile.readInt();

            ParticleEmitter.startX[i] = emi_x;
            ParticleEmitter.startY[i] = emi_y;
            ParticleEmitter.poolStart[i] = poolStart;
            // The limit is poolStart plus poolCount, so with 20 and 5 the pool runs
            // 20..25.
            ParticleEmitter.poolLimit[i] = poolStart + poolCount;
            ParticleEmitter.periodFrames[i] = period;
            // Example: a period of 10 gives a cooldown of 170.
            ParticleEmitter.cooldown[i] = 17 * period;
            ParticleEmitter.poolIndex[i] = poolStart;
            // poolStart is used as a body index here, so it must be below BodyState.count.
            ParticleEmitter.startRadius[i] = BodyState.radius[poolStart];
            // Wraps angles from -360 upward into 0..359, so -90 becomes 270. The range below keeps
            // Java's sign: angleFrom 350 and angleTo 10 give -340.
            ParticleEmitter.angleBase[i] = (angleFrom + 360) % 360;
            ParticleEmitter.angleRange[i] = (angleTo - angleFrom) % 360;
            // Speeds are doubled, so min 100 and max 150 give a base of 200 and a range of 100.
            ParticleEmitter.speedBase[i] = 2 * speedMin;
            ParticleEmitter.speedRange[i] = 2 * (speedMax - speedMin);
            ParticleEmitter.startTimes[i] = startTime;
        }

        partEmit = BundleFile.readByte();

        EntityManager.allocate(partEmit);

        // Each entity is given 11, the index where loaded bodies begin.
        for(int i = 0; i < partEmit; i++)
    		EntityManager.spawn(i, 11, version);

        partEmit = BundleFile.readByte();

        // skipped records
        for(int i =0; i < partEmit; i++)
        {
            int s_g = BundleFile.readUnsignedByte();
            byte s_h = BundleFile.readByte();

            int s_start = BundleFile.readUnsignedShort();
            int s_end = BundleFile.readUnsignedShort();
        }

        partEmit = BundleFile.readByte();
        Stun.allocate(partEmit);
        for(int i = 0; i < partEmit; i++)
        	Stun.attach(i, 11 + BundleFile.readUnsignedShort(), (BundleFile.readByte() == 1),	BundleFile.readUnsignedShort(), BundleFile.readUnsignedShort() << 16);

        partEmit = BundleFile.readByte();

        Animator.allocate(partEmit);

        // p is a running obstacle index shared across sections. Animators take 0..n-1, the
        // LevelTables entries continue after them, and EffectSystem continues after those.
        p = 0;
        for(int i = 0; i < partEmit; i++)
        {
            Animator.start(i, p, BundleFile.readUnsignedShort() << 16, BundleFile.readUnsignedShort() << 16, BundleFile.readUnsignedShort() << 8, BundleFile.readUnsignedShort(), BundleFile.readUnsignedShort());
            p++;
        }

        partEmit = BundleFile.readByte();

        LevelTables.obstacle = new short[partEmit];
        LevelTables.pressScript = new byte[partEmit];
        LevelTables.releaseScript = new byte[partEmit];
        LevelTables.state = new byte[partEmit];
        LevelTables.extension = new int[partEmit];
        LevelTables.baseCenter = new int[partEmit];
        LevelTables.baseHalfSize = new int[partEmit];
        LevelTables.direction = new byte[partEmit];

        for(int i = 0; i < partEmit; i++)
        {
            byte direction = BundleFile.readByte();
            byte pressScript = BundleFile.readByte();
            byte releaseScript = BundleFile.readByte();

            // Each LevelTables entry claims the next obstacle and marks its kind as 4.
            Obstacles.kinds[p] = 4;
                                LevelTables.obstacle[i] = (short) p;
                                LevelTables.pressScript[i] = pressScript;
                                LevelTables.releaseScript[i] = releaseScript;
                                LevelTables.state[i] = 0;
                                // 3 << 16 is 3.0 in 16.16 fixed point.
                                LevelTables.extension[i] = 3 << 16;
                                LevelTables.direction[i] = direction;
                                // Types 1 and 2 take vertical extents and types 4 and 8 take
                                // horizontal ones. Any other type leaves both base values at 0.
                                if(direction == 1 || direction == 2)
                                {
                                	LevelTables.baseHalfSize[i] = Obstacles.halfHeights[p];
                                	LevelTables.baseCenter[i] = Obstacles.centerY[p];
                                }
                                if(direction == 4 || direction == 8)
                                {
                                	LevelTables.baseHalfSize[i] = Obstacles.halfWidths[p];
                                	LevelTables.baseCenter[i] = Obstacles.centerX[p];
                                }
            p++;
        }

        if(version >= 4)
        {
            partEmit = BundleFile.readByte();

            EffectSystem.allocate(partEmit);

            for(int i = 0; i < partEmit; i++)
            {
                int lr_scale = 1;

                if(version >= 6)
                    lr_scale = (int) (BundleFile.readShort() << 4);

                EffectSystem.configure(i, p, lr_scale);
                p++;
            }
        }

        if(version >= 7)
        {
            partEmit = BundleFile.readByte();

            TargetTracker.allocate(partEmit);

            for(int i = 0; i < partEmit; i++)
            	TargetTracker.setTarget(i, (11 + BundleFile.readUnsignedShort()), BundleFile.readUnsignedShort());
        }

        if(version >= 8)
        	BundleFile.readByte();

        partEmit = BundleFile.readByte();

        // skipped records
        for(int i = 0; i < partEmit; i++)
        {
            int z_min = BundleFile.readUnsignedShort();
            int z_max = BundleFile.readUnsignedShort();
                byte z_assigned = BundleFile.readByte();
        }


        byte animCount = BundleFile.readByte();
        // Slots are laid out as animCount file sprites, then spriteCount phase-body sprites, then
        // the scattered set chosen by randomSoundIndex. Example: 3 sprites, 2 phase bodies and an
        // indices entry of 5 allocate 10 slots.
        SpriteManager.allocate(((randomSoundIndex != 0) ? SpriteManager.indices[randomSoundIndex - 1] : 0) + (animCount + spriteCount));

        for(int i = 0; i < animCount; i++)
        {
        	int scr_x = BundleFile.readUnsignedShort() << 16;
            int scr_y = BundleFile.readUnsignedShort() << 16;
            int scr_s = BundleFile.readUnsignedShort();
            boolean scr_gravity = BundleFile.readByte() == 1;
            boolean scr_fixed = false;

            if(version >= 3)
            	scr_fixed = BundleFile.readByte() == 1;

            int scr_sprite = BundleFile.readUnsignedShort();

            // A sprite of 0 leaves that slot uninitialised rather than creating it.
            if(scr_sprite != 0)
            	SpriteManager.initSlotFull(i, (short) scr_sprite, scr_gravity, scr_fixed, (short) scr_s, scr_x, scr_y, 0);
        }

        if(version >= 9)
        {
        	partEmit = BundleFile.readByte();

            // skipped records
            for(int i = 0; i < partEmit; i++)
            {
                int l_x = BundleFile.readUnsignedShort();
                int l_y = BundleFile.readUnsignedShort();
                int l_time = BundleFile.readUnsignedShort();
                int l_start = BundleFile.readUnsignedShort();
                int l_end = BundleFile.readUnsignedShort();
                int l_spread = BundleFile.readUnsignedShort();
            }
        }

		// Phase-body sprites fill the slots after the file sprites; an index of 0 leaves its slot
		// empty.
		for(int i = 0; i < phaseCount; i++)
		{
			int opi = phaseObj[i];
			int oi = phaseObjIdx[i];
			if(!(oi == 0))
                {
                    SpriteManager.initSlot(animCount + i, (short) oi, opi);
                }
		}

        Kart.reset();
        GameScreen.deathTimer = 140;

        // Runs after TargetTracker is filled, so a tracker can take the call; otherwise it sets
        // downward gravity and direction 0.
        setGravity(0, 40000);

        Player.clearCharge();
        Kart.hurtCooldown = 0;
		damping = defaultDamping;
		groundDamping = defaultDamping;
		Camera.setTarget(BodyState.posX[0], BodyState.posY[0]);

		// Only on a restart with start mode 0 is the kart moved to body 0, raised by the camera
		// scale.
		if(isRestart && startMode == 0)
			Kart.setPosition(BodyState.posX[0], BodyState.posY[0] - Camera.getScale());

        // These lists are built before flag 4 is added below, so they reflect the flags as
        // spawned.
        bodiesWithFlag16384 = bodiesWithFlags(16384);

        bodiesWithFlag256 = bodiesWithFlags(256);
        bodiesWithFlag8192 = bodiesWithFlags(8192);

        bodiesWithFlag16 = bodiesWithFlags(16);
        bodiesWithFlag2048 = bodiesWithFlags(2048);

        bodiesWithFlag1024 = bodiesWithFlags(1024);

        fixedIds363 = new int[] {363,365,367};
        fixedIds364 = new int[] {364,366,368};


        fixedIds369 = new int[] {369};
        fixedIds370 = new int[] {370};

        // built and discarded
        (new int[1])[0] = 371;

        fixedIds175 = new int[] {175};

        // Bodies with flag 16 gain flag 4 here, which is what lets them enter freeFlag4Bodies
        // further down.
        for(int i = 0; i<bodiesWithFlag16.length; i++)
        {
        	BodyState.flags[bodiesWithFlag16[i]] |= 4;
        }

        bodyIndex = 0;

        // Counts, then fills, bodies with flag 128 that are not kind 7; both passes use the same
        // test, so the array is exactly filled.
        for(int i = 0; i< BodyState.count; i++)
        	if ((BodyState.flags[i] & 128) > 0 && BodyState.kind[i] != 7)
        		bodyIndex++;

        bodiesWithFlag128 = new int[bodyIndex];

        p = 0;

        for(int i = 0; i< BodyState.count; i++)
        	if ((BodyState.flags[i] & 128) > 0 && BodyState.kind[i] !=7)
        	{
        		bodiesWithFlag128[p] = i;
                p++;
        	}

        bodyIndex = 0;

        // Selects inactive bodies with flag 4 that have none of the flags 8, 8192, 256, 2048 or
        // 1024.
        for(int i = 0; i< BodyState.count; i++)
        	if ((BodyState.flags[i] & 4) > 0 && !(BodyState.active[i]) && (BodyState.flags[i] & 8) == 0 && (BodyState.flags[i] & 8192) == 0 && (BodyState.flags[i] & 256) == 0 && (BodyState.flags[i] & 2048) == 0 && (BodyState.flags[i] & 1024) == 0)
        		bodyIndex++;

        freeFlag4Bodies = new int[bodyIndex];

        p = 0;
        for(int i = 0; i< BodyState.count; i++)
        	if ((BodyState.flags[i] & 4) > 0 && !(BodyState.active[i]) && (BodyState.flags[i] & 8) == 0 && (BodyState.flags[i] & 8192) == 0 && (BodyState.flags[i] & 256) == 0 && (BodyState.flags[i] & 2048) == 0 && (BodyState.flags[i] & 1024) == 0)
        	{
        		freeFlag4Bodies[p] = i;
                p++;
        	}

        bodiesWithFlag8 = bodiesWithFlags(8);

        KeyframeAnimator.load(version);

        RainEffect.start(randomSoundIndex);

    	ParticleSystem.initPresets();

        // Fills the scattered set starting right after the file and phase-body sprites.
        if(randomSoundIndex != 0)
        	SpriteManager.scatter(randomSoundIndex - 1, animCount + spriteCount);

        SpriteManager.loadAll();
        ParticlePool.initPool();

        // Ten runners and ten script variables on every load, however many scripts the level has.
        ScriptManager.runners = new ScriptRunner[10];
        ScriptRunner.variables = new int[10];

        // Layout: data[0] is the script count, then each script is its length followed by that
        // many shorts. Example: {2, 3, a, b, c, 1, d} yields scripts {a, b, c} and {d}.
        short data[] = BundleFile.loadShortArray(StatTable.getScriptFile(levelIndex));
        short scriptCount = data[0];

        ScriptManager.scripts = new short[scriptCount][];

        p = 1;
        for(int i = 0; i < ScriptManager.scripts.length; i++)
        {
            ScriptManager.scripts[i] = new short[(data[p])];
            p++;
            for(int j = 0; j < ScriptManager.scripts[i].length; j++)
            {
                ScriptManager.scripts[i][j] = data[p];
                p++;
            }
        }

        GameScreen.selectedUnit = -1;
        TextScroller.reset();
        GameScreen.enabled = true;
    }

	// indices of all bodies whose flags contain every bit of the mask
	private static int[] bodiesWithFlags(int mask)
	{
		// Two passes, one to size the result and one to fill it; a mask of 0 matches every body.
		int count = 0;

		for(int i = 0; i < BodyState.count; i++)
			if((BodyState.flags[i] & mask) == mask)
				count++;

		int[] result = new int[count];
		int n = 0;

		for(int i = 0; i < BodyState.count; i++)
			if((BodyState.flags[i] & mask) == mask)
			{
				result[n] = i;
				n++;
			}

		return result;
	}

	/**
	 * Index lists rebuilt by loadLevel. The fixedIds arrays hold constant ids, and the others hold
	 * body indices whose flags matched a mask.
	 */
	public static int[] bodiesWithFlag16384, fixedIds370, bodiesWithFlag8192, fixedIds369,bodiesWithFlag256, fixedIds363,fixedIds364,bodiesWithFlag16,fixedIds175,bodiesWithFlag8,bodiesWithFlag128,freeFlag4Bodies,bodiesWithFlag2048,bodiesWithFlag1024;
	public static boolean grounded;
	/**
	 * Fixed damping presets; loadLevel copies defaultDamping into damping and groundDamping on
	 * each load.
	 */
	public static float defaultDamping = 0.94400F;
	public static float turboDamping = 0.98500F;
	public static float oilDamping = 0.60000F;
	public static float holdingDamping =0.99000F;
	public static float airDamping =0.95000f;
	public static float grabbableDamping =0.99000f;
	public static float damping;
	public static float groundDamping;
	public static int spawnX;
	public static int spawnY;
	public static int trackedIndex;
	/**
	 * Level extents in 16.16 fixed point, read from the header.
	 */
	public static int extentX;
	public static int extentY;
	/**
	 * Last gravity accepted by setGravity; left unchanged when TargetTracker takes the call.
	 */
	public static int gravityY;
	public static int gravityX;
	public static int groundBody;
	public static float groundedTime;
	/**
	 * Starts at -1 and is not reset by loadLevel.
	 */
	public static int groundObstacle = -1;
	public static boolean loaded;
	public static boolean levelStarting = true;
	public static boolean useLargeOffset;
	public static int levelIndex = 0;
	public static int startMode;
	public static int solidColor;
	public static int breakableColor;
	/**
	 * Reset to 0 and -1 at each load.
	 */
	public static int absorbedRadius = 0;
	public static int absorbedBody = -1;
	/**
	 * Fixed at 11 and 29 by loadLevel: the first body and link indices read from the file.
	 */
	public static int firstLoadedBody, firstLoadedLink;
	public static boolean levelLoaded;


}
