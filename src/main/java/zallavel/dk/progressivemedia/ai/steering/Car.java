/*
 * Drives and draws a vehicle made of nine BodyState bodies, with body 0 as the centre that every
 * other position is measured from. Positions are 16.16 fixed point. setFormation lays the bodies
 * out and init resets the shared static state. update advances the timers, spends the move budget,
 * drops a target that has moved away and eases the turret spin. render reads the same statics to
 * draw a four-quadrant hull, stretched to the current body extents, and then the turret parts.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.rflib.util.RandomGenerator;
import zallavel.render.Tint;
import zallavel.render.FixedMath;

public final class Car {
	public static float zoomTimer;
	private static float maxTimer = 700.0f;
	public static int tileSize;
	public static int scrollOffset;
	
	public static int speedLevel = 1;
	public static int moveBudget = 0;
	public static float speed = 0;
	public static int leadBody = 2;
	public static int direction;

	private static float timeLeft;
	/**
	 * Two countdown timers. update lowers a positive one by the elapsed time; once one has run
	 * out, each update has about a one-in-150 chance of restarting it at 150.
	 */
	private static int[] cooldowns = new int[2]; 
	public static int state, mode;
	/**
	 * Sprite ids for three turret parts, indexed by frame slot. render forces slot 9 when state is
	 * 0 and slot 8 when the hull is squeezed.
	 */
	private static int[] frames0 = {42, 43, 44, 45, 46, 47, 48, 49, 73, 72};
	private static int[] frames1 = {55, 57, 56, 53, 58, 50, 54, 51, 70, 69};
	private static int[] frames2 = {64, 67, 65, 62, 66, 59, 63, 60, 68, 71};
	public static int[] leadBodyOf = {2, 1, 4, 3};
	/**
	 * Step for body 0 in each direction, indexed like angleTable. update scales it by the part of
	 * moveBudget spent in that update.
	 */
	private static int[] varx = {0, 0, -550000, 550000}; 
	private static int[] vary = {-550000, 550000, 0, 0}; 
	public static int[] vx = {1, -1, 0, 0}, vy = {0, 0, -1, 1};
	private static int[] angleTable = {0, 180, 270, 90};
	public static int[][] sideTable = {{10, 8, 10, 10}, {8, 10, 10, 10}, {10, 10, 10, 8}, {10, 10, 8, 10}};
	/**
	 * Turret rotation in degrees as 16.16 fixed point, wrapped into [0, 360) at the end of each
	 * update.
	 */
	private static int spin;
	
	public static int frame;
	public static int lastTarget = -1, target = -1;

	public static void loadSprites() {
		TextureBank.ensureLoadedRange(41, 33);
	}

	public static void update(float deltaTime) {
		if (state == 0) {
			timeLeft = MathUtil.max(0, timeLeft - deltaTime);
			zoomTimer += deltaTime;
		}
		if (target != -1) {			
			// Drops the target once its bounding box (position plus or minus radius) lies wholly
			// outside a square reaching 35 units each way from body 0.
			if (BodyState.posX[target]-BodyState.radius[target] > BodyState.posX[0]+(35<<16) ||
				BodyState.posX[target]+BodyState.radius[target] < BodyState.posX[0]-(35<<16) ||
				BodyState.posY[target]-BodyState.radius[target] > BodyState.posY[0]+(35<<16) ||
				BodyState.posY[target]+BodyState.radius[target] < BodyState.posY[0]-(35<<16))
				target = -1;
		}
		// movement
		if (moveBudget > 0) {
			// At most one unit (1<<16) of budget is spent per update, so a budget of 2.5 units
			// moves body 0 over three updates: 1, 1, then 0.5.
			int md = MathUtil.min(1<<16, moveBudget);
			BodyState.posX[0] += GameUtil.toScaledInt(FixedMath.fixedMul(varx[direction], md));
			BodyState.posY[0] += GameUtil.toScaledInt(FixedMath.fixedMul(vary[direction], md));
			moveBudget -= md;
		}
		
		// Horizontal travel of body 0 since its previous position adds to the offset only while
		// the lead body touches.
		if (LevelLoader.leadTouching) scrollOffset += BodyState.posX[0] - BodyState.prevX[0];
		scrollOffset = FixedMath.fixedMul(scrollOffset, 57671); // * 0.88f (fade)
		spin += GameUtil.toScaledInt(scrollOffset);
		// once the offset has faded, ease the rotation back towards the heading
		if (GameUtil.isWithin(scrollOffset, 9830) && state > 0) {
			// 6225920 is 95<<16 and 5898240 is 90<<16. After dividing by 100<<16, the turret keeps
			// 95% of its deviation from the heading while touching and 90% otherwise.
			int factor = 6225920;
			if (!LevelLoader.leadTouching)
				factor = 5898240;
			// The deviation is wrapped into -180..180 so the turret returns the short way round.
			spin -= angleTable[direction]<<16;
			if (spin > (180<<16))
				spin -= 360<<16;
			else if (spin < -(180<<16))
				spin += 360<<16;
			// Example: heading 90 and spin 100 give a deviation of 10, which is scaled to 9.5, so
			// spin becomes 99.5.
			spin = FixedMath.fixedDiv(FixedMath.fixedMul(factor, spin), 100<<16);
			spin = spin + (angleTable[direction]<<16);
			scrollOffset = 0;
		}
		while (spin >= 360 << 16) spin -= 360 << 16;
		while (spin < 0) spin += 360 << 16;

		for (int k = 0; k < 2; k++) {
			if (cooldowns[k] > 0)
				cooldowns[k] -= (int) deltaTime;
			else {
				if (RandomGenerator.nextBits24() % 150 == k) {
					cooldowns[k] = 150; 
				}
			}
		}		
	}

	/**
	 * Puts body 0 at (px, py), bodies 1 to 4 one tile above, below, left and right, and bodies 5
	 * to 8 half a tile out on the diagonals. tileSize must already be set.
	 */
	public static void setFormation(int px, int py) {
		int tc = tileSize;
		BodyState.posX[0] = px;
		BodyState.posY[0] = py;
		BodyState.posX[1] = px;
		BodyState.posY[1] = py - tc;
		BodyState.posX[2] = px;
		BodyState.posY[2] = py + tc;
		BodyState.posX[3] = px - tc;
		BodyState.posY[3] = py;
		BodyState.posX[4] = px + tc;
		BodyState.posY[4] = py;

		BodyState.posX[5] = px - tc / 2;
		BodyState.posY[5] = py - tc / 2;
		BodyState.posX[6] = px + tc / 2;
		BodyState.posY[6] = py - tc / 2;
	
		BodyState.posX[7] = px - tc / 2;
		BodyState.posY[7] = py + tc / 2;
		BodyState.posX[8] = px + tc / 2;
		BodyState.posY[8] = py + tc / 2;
		// Setting the previous positions equal to the new ones makes posX minus prevX start at
		// zero, so the placement is not read as motion.
		for (int k = 0; k < 9; k++) {
			BodyState.prevX[k] = BodyState.posX[k];
			BodyState.prevY[k] = BodyState.posY[k];
		}
	}

	public static void unloadSprites() {
		TextureBank.unloadRange(41, 33);
	}

	public static void init() {
		frame = 0;
		state = 3;		
		scrollOffset = 0;
		lastTarget = -1;
		target = -1;
		timeLeft = maxTimer;
		GameScene.deathTimer = 140;
		zoomTimer = 10000;
		mode = 0;
		direction = 0;
		// With direction 0 this is leadBodyOf[0] = 2.
		leadBody = leadBodyOf[direction];
	}

	public static void release() {
		ObjectPhysics.alive[28] = false;
		ObjectPhysics.solid[28] = false;
		// The flag is written through targetB[28] before that link is cleared. Reversing the order
		// would index flags with -1.
		BodyState.flags[ObjectPhysics.targetB[28]] = lastTarget;
		lastTarget = -1;
		target = ObjectPhysics.targetB[28];
		ObjectPhysics.targetB[28] = -1;
	}

	public static void render() {
		if (state == 0 && mode == 2)
			return;
		boolean firstVariant = !LevelLoader.isVariantTwo;
		float wx = Camera.worldToScreenXFloat(BodyState.posX[0], BodyState.posY[0]);
		float wy = Camera.worldToScreenYFloat(BodyState.posX[0], BodyState.posY[0]);

		// Distances from the centre to the top, right, bottom and left arm bodies, each padded by
		// body 1's radius and converted from 16.16 to float.
		float cadesX = (BodyState.posY[0]-BodyState.posY[1]+BodyState.radius[1])/65536.0f;
		float cadesXPlus = (BodyState.posX[4]-BodyState.posX[0]+BodyState.radius[1])/65536.0f;
		float cadesYPlus = (BodyState.posY[2]-BodyState.posY[0]+BodyState.radius[1])/65536.0f;
		float cadesY = (BodyState.posX[0]-BodyState.posX[3]+BodyState.radius[1])/65536.0f;

		float proc = 1;
		
		if (state == 0 && mode == 1) {
			ParticleEmitter.drawEmitterScaled(18, zoomTimer, wx, wy, 0, 1.5f, 1.5f);
			ParticleEmitter.drawEmitterScaled(18, MathUtil.max(0, zoomTimer-700), wx, wy, 0, 1.5f, 1.5f);
			
			proc = Easing.ease(4, 1.0f, 0.5f, zoomTimer, 2000);
		}
		// render scale
		float rs = proc * (Camera.scale * Camera.zoomFactor), angle = Camera.getZoomVelocity();
		if (state == 0 && mode == 1) {
			// Brightness falls from 1.0 at a full timer to 0.2 when the timer reaches zero.
			float cl = 0.2f + 0.8f * timeLeft / maxTimer;
			Tint.setColor(cl, cl, cl);
		}
		float scaledX = cadesX * rs;
		float scaledXPlus = cadesXPlus * rs;
		float scaledYPlus = cadesYPlus * rs;
		float scaledY = cadesY * rs;
		
		if (firstVariant) {
			// Each quadrant sprite is scaled by its own horizontal and vertical extent over 33, so
			// the hull stretches with the arms. Top-left uses the left and top extents, and
			// bottom-right uses the right and bottom ones.
			float dd = scaledX / 33f, ddy = scaledYPlus / 33f;						
			float ddx = scaledY / 33f, ddd = scaledXPlus / 33f;
			SpriteDraw.drawSpriteFull(255, wx, wy, false, angle, 1.0f, ddx, dd);
			SpriteDraw.drawSpriteFull(256, wx, wy, false, angle, 1.0f, ddd, dd);
			SpriteDraw.drawSpriteFull(253, wx, wy, false, angle, 1.0f, ddx, ddy);
			SpriteDraw.drawSpriteFull(254, wx, wy, false, angle, 1.0f, ddd, ddy);
		} else {
			float dd = scaledX / 33f, ddy = scaledYPlus / 33f;						
			float ddx = scaledY / 33f, ddd = scaledXPlus / 33f;
			SpriteDraw.drawSpriteFull(259, wx, wy, false, angle, 1.0f, ddx, dd);
			SpriteDraw.drawSpriteFull(260, wx, wy, false, angle, 1.0f, ddd, dd);
			SpriteDraw.drawSpriteFull(257, wx, wy, false, angle, 1.0f, ddx, ddy);
			SpriteDraw.drawSpriteFull(258, wx, wy, false, angle, 1.0f, ddd, ddy);
		}
			
		int jt = frame;
		
		// Slot 8 is chosen when either span, left plus right or top plus bottom, is under 24.
		if (state == 0) {
			jt = 9;
		} else if (cadesY + cadesXPlus < 24 || cadesX + cadesYPlus < 24)
			jt = 8;
		// 2.359296E07 is 360<<16, so this turns the fixed-point degrees of spin into a fraction of
		// a full turn before adding the camera angle.
		float turretAngle = spin / 2.359296E07f + angle;			
		
		if (lastTarget >= 0) {
			int an = ObjectPhysics.targetB[28];
			SpriteDraw.drawSpriteScaledEx(41, Camera.worldToScreenXFloat(BodyState.posX[an], BodyState.posY[an]), Camera.worldToScreenYFloat(BodyState.posX[an], BodyState.posY[an]), false, angle, 1.0f, Camera.scale);
		} else {
			// The barrel scale eases from 0.1 toward 0.7 with the smaller span over 30. The barrel
			// is offset by 6*rs along the turret angle plus 0.25.
			float ar = Easing.ease(4, 0.1f, 0.7f, MathUtil.min(cadesY+cadesXPlus, cadesX+cadesYPlus), 30);
			int wo = (int) (6 * rs);					
			float sx = wo*MathUtil.cosFraction(turretAngle+0.25f)+wx;
			float sy = wo*MathUtil.sinFraction(turretAngle+0.25f)+wy;
			SpriteDraw.drawSpriteScaledEx(frames0[jt], sx, sy, false, turretAngle, 1.0f, Camera.scale*ar);
		}

		int radius = firstVariant ? (int) (20*rs) : (int) (15*rs);
		float sx = wx+radius*MathUtil.cosFraction(turretAngle-0.33f);
		float sy = wy+radius*MathUtil.sinFraction(turretAngle-0.33f);
		float dx = wx+radius*MathUtil.cosFraction(turretAngle-0.17f);
		float dy = wy+radius*MathUtil.sinFraction(turretAngle-0.17f);
		SpriteDraw.drawSpriteScaledEx(frames1[jt], sx, sy, false, turretAngle, 1.0f, Camera.scale);
		SpriteDraw.drawSpriteScaledEx(frames2[jt], dx, dy, false, turretAngle, 1.0f, Camera.scale);
		// Resets the tint so the darkening applied above does not carry into later draws.
		Tint.setColor(1, 1, 1);
	}

	public static boolean isMoving() {
		return moveBudget > 0;
	}
}
