/*
 * Keeps one spinning entity as static state and drives nine PhysicsWorld bodies: body 0 is the
 * centre, bodies 1 to 4 sit above, below, left and right of it, and bodies 5 to 8 sit on the
 * diagonals. update drains the boost timers and pushes body 0 along the current direction. It also
 * turns body 0's horizontal motion into a rotation phase and settles that phase toward the
 * direction's angle. render reads the bodies' spread to stretch four quadrant sprites and place
 * rotating part sprites. activate loads the textures that render draws, and deactivate releases
 * the same range.
 */
package xlarge.dk.progressivemedia.entity;

import xlarge.api.ColorSetter;
import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.GameScene;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.core.LcgRandom;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

public final class Spinner {
	public static int frame;
	public static int state;
	public static int mode;
	public static float distance;
	public static int cellSize;
	/**
	 * Spin impulse in fixed point; update adds it into phase each call and scales it by 57671
	 * first, and with 16.16 values that factor is just under one, so spin dies away without fresh
	 * contact motion.
	 */
	public static int heading;
	/**
	 * Counts down from maxSpeed while state is 0; render uses it only to darken the sprite.
	 */
	private static float boostLeft;
	/**
	 * Remaining boost distance in 16.16; update consumes at most 65536 of it per call, whatever
	 * the delta.
	 */
	public static int boostTime;
	public static float spin;
	public static int spawnCount;
	public static int turn;
	/**
	 * Rotation in 16.16 degrees; update keeps it in [0, 23592960) and render divides by 23592960
	 * to get turns.
	 */
	private static int phase;
	/**
	 * Shared index into dxSteps, dySteps and angles, and into dirOrder when reset picks turn.
	 */
	public static int dirIndex;
	/**
	 * Value written into the released body's flags by releaseTarget; -1 means none, and while it
	 * is 0 or more render draws sprite 41 on body Bodies.spriteB[28].
	 */
	public static int pendingTarget;
	/**
	 * Body last released by releaseTarget; update clears it once that body's box leaves the square
	 * of half-width 2293760 around body 0.
	 */
	public static int lastTarget;
	/**
	 * Two independent random timers: an idle slot starts again at 150 when a random byte mod 150
	 * equals its index.
	 */
	private static int[] cooldowns;
	private static int[] frameTableA;
	private static int[] frameTableB;
	private static int[] frameTableC;
	public static int[] dirOrder;
	private static int[] dxSteps;
	private static int[] dySteps;
	public static int[] dxTable;
	public static int[] dyTable;
	private static int[] angles;
	private static float maxSpeed;
	public static int[][] cellCosts;

	static {
		Spinner.frame = 0;
		Spinner.state = 0;
		Spinner.mode = 0;
		Spinner.distance = 0f;
		Spinner.cellSize = 0;
		Spinner.heading = 0;
		Spinner.boostLeft = 0f;
		Spinner.boostTime = 0;
		Spinner.spin = 0f;
		Spinner.spawnCount = 1;
		Spinner.turn = 2;
		Spinner.phase = 0;
		Spinner.dirIndex = 0;
		Spinner.pendingTarget = -1;
		Spinner.lastTarget = -1;
		Spinner.cooldowns = new int[2];
		// The three frame tables are indexed by render's frameIndex; entry 8 is used when the
		// bodies are squeezed and entry 9 when state is 0.
		Spinner.frameTableA = new int[] { 42, 43, 44, 45, 46, 47, 48, 49, 73, 72 };
		Spinner.frameTableB = new int[] { 55, 57, 56, 53, 58, 50, 54, 51, 70, 69 };
		Spinner.frameTableC = new int[] { 64, 67, 65, 62, 66, 59, 63, 60, 68, 71 };
		Spinner.dirOrder = new int[] { 2, 1, 4, 3 };
		// Entries 0 and 1 move vertically and 2 and 3 horizontally; the angles entries for the
		// same direction are 0, 180, 270 and 90 degrees.
		Spinner.dxSteps = new int[] { 0, 0, -550000, 550000 };
		Spinner.dySteps = new int[] { -550000, 550000, 0, 0 };
		Spinner.dxTable = new int[] { 1, -1, 0, 0 };
		Spinner.dyTable = new int[] { 0, 0, -1, 1 };
		Spinner.angles = new int[] { 0, 180, 270, 90 };
		Spinner.maxSpeed = 700f;
		// Each row of cellCosts holds three 10s and one 8, with the 8 in a different column per
		// row.
		int[] firstRow = new int[4];
		firstRow[0] = 10;
		firstRow[1] = 8;
		firstRow[2] = 10;
		firstRow[3] = 10;
		int[] secondRow = new int[4];
		secondRow[0] = 8;
		secondRow[1] = 10;
		secondRow[2] = 10;
		secondRow[3] = 10;
		int[] thirdRow = new int[4];
		thirdRow[0] = 10;
		thirdRow[1] = 10;
		thirdRow[2] = 10;
		thirdRow[3] = 8;
		int[] fourthRow = new int[4];
		fourthRow[0] = 10;
		fourthRow[1] = 10;
		fourthRow[2] = 8;
		fourthRow[3] = 10;
		Spinner.cellCosts = new int[][] { firstRow, secondRow, thirdRow, fourthRow };
	}

	public Spinner() {
		super();
	}

	public static void activate() {
		TextureManager.loadRange(41, 33);
	}

	public static void update(float delta) {
		if (Spinner.state == 0) {
			Spinner.boostLeft = MathUtil.maxFloat(0f, Spinner.boostLeft - delta);
			Spinner.distance += delta;
		}

		// forget the last target once it has left the area around the spinner
		if (Spinner.lastTarget != -1 && (PhysicsWorld.posX[Spinner.lastTarget] - PhysicsWorld.radius[Spinner.lastTarget] > PhysicsWorld.posX[0] + 2293760 || PhysicsWorld.posX[Spinner.lastTarget] + PhysicsWorld.radius[Spinner.lastTarget] < PhysicsWorld.posX[0] - 2293760 || PhysicsWorld.posY[Spinner.lastTarget] - PhysicsWorld.radius[Spinner.lastTarget] > 2293760 + PhysicsWorld.posY[0] || PhysicsWorld.posY[Spinner.lastTarget] + PhysicsWorld.radius[Spinner.lastTarget] < PhysicsWorld.posY[0] - 2293760)) {
			Spinner.lastTarget = -1;
		}

		if (Spinner.boostTime > 0) {
			// Example: boostTime 100000 moves a full 65536 step this call and the remaining 34464
			// on the next, then stops.
			int step = MathUtil.minInt(65536, Spinner.boostTime);
			PhysicsWorld.posX[0] += BackgroundTiler.toScaledInt(FixedMath.multiply(Spinner.dxSteps[Spinner.dirIndex], step));
			PhysicsWorld.posY[0] += BackgroundTiler.toScaledInt(FixedMath.multiply(Spinner.dySteps[Spinner.dirIndex], step));
			Spinner.boostTime -= step;
		}

		if (LevelLoader.inContact) {
			// While in contact, body 0's horizontal move since the last step feeds heading, which then
			// drives phase.
			heading += PhysicsWorld.posX[0] - PhysicsWorld.prevX[0];
		}

		// Decay comes before phase is advanced, so a fresh contact push is damped once before it
		// turns the spinner.
		Spinner.heading = FixedMath.multiply(Spinner.heading, 57671);
		Spinner.phase += BackgroundTiler.toScaledInt(Spinner.heading);
		// Snapping waits until spin is nearly gone (within 9830) and is skipped while state is 0.
		if (BackgroundTiler.isWithin(Spinner.heading, 9830) && Spinner.state > 0) {
			// The phase is taken relative to the direction's angle and brought below 180 degrees.
			// It is then scaled by endAngle/100, so it settles toward that angle. For example,
			// with endAngle 90 when not in contact, a 20 degree offset becomes 18.
			int endAngle = 6225920;
			if (!LevelLoader.inContact) {
				endAngle = 5898240;
			}

			Spinner.phase -= Spinner.angles[Spinner.dirIndex] * 65536;
			if (Spinner.phase > 11796480) {
				Spinner.phase -= 23592960;
			} else if (Spinner.phase < -11796480) {
				Spinner.phase += 23592960;
			}

			Spinner.phase = FixedMath.divide(FixedMath.multiply(endAngle, Spinner.phase), 6553600);
			Spinner.phase += Spinner.angles[Spinner.dirIndex] * 65536;
			Spinner.heading = 0;
		}

		// 23592960 is 360 degrees in 16.16 fixed point
		while (Spinner.phase >= 23592960) {
			Spinner.phase -= 23592960;
		}

		while (Spinner.phase < 0) {
			Spinner.phase += 23592960;
		}

		// A cooldown above zero drops by delta cast to int.
		for (int index = 0; index < 2; ++index) {
			if (Spinner.cooldowns[index] > 0) {
				Spinner.cooldowns[index] -= ((int)delta);
			} else if (LcgRandom.nextByte() % 150 == index) {
				Spinner.cooldowns[index] = 150;
			}
		}
	}

	/**
	 * Lays the nine bodies out around (x, y): the four edge bodies are cellSize away and the four
	 * diagonal bodies are half of cellSize away on each axis.
	 */
	public static void setPosition(int x, int y) {
		int size = Spinner.cellSize;
		PhysicsWorld.posX[0] = x;
		PhysicsWorld.posY[0] = y;
		PhysicsWorld.posX[1] = x;
		PhysicsWorld.posY[1] = y - size;
		PhysicsWorld.posX[2] = x;
		PhysicsWorld.posY[2] = y + size;
		PhysicsWorld.posX[3] = x - size;
		PhysicsWorld.posY[3] = y;
		PhysicsWorld.posX[4] = x + size;
		PhysicsWorld.posY[4] = y;
		PhysicsWorld.posX[5] = x - size / 2;
		PhysicsWorld.posY[5] = y - size / 2;
		PhysicsWorld.posX[6] = size / 2 + x;
		PhysicsWorld.posY[6] = y - size / 2;
		PhysicsWorld.posX[7] = x - size / 2;
		PhysicsWorld.posY[7] = size / 2 + y;
		PhysicsWorld.posX[8] = size / 2 + x;
		PhysicsWorld.posY[8] = size / 2 + y;
		// Copying positions into prevX and prevY makes the move look motionless to the next
		// physics step, so heading gains no spin from the jump.
		for (int i = 0; i < 9; ++i) {
			PhysicsWorld.prevX[i] = PhysicsWorld.posX[i];
			PhysicsWorld.prevY[i] = PhysicsWorld.posY[i];
		}
	}

	public static void deactivate() {
		TextureManager.unloadRange(41, 33);
	}

	/**
	 * Starts a run: state 3, full boostLeft (700), distance 10000 and direction 0, so turn becomes
	 * dirOrder[0], which is 2.
	 */
	public static void reset() {
		Spinner.frame = 0;
		Spinner.state = 3;
		Spinner.heading = 0;
		Spinner.pendingTarget = -1;
		Spinner.lastTarget = -1;
		Spinner.boostLeft = Spinner.maxSpeed;
		GameScene.countdown = 140;
		Spinner.distance = 10000f;
		Spinner.mode = 0;
		Spinner.dirIndex = 0;
		Spinner.turn = Spinner.dirOrder[Spinner.dirIndex];
	}

	/**
	 * Hands slot 28's attached body back to the world with pendingTarget as its flags.
	 */
	public static void releaseTarget() {
		Bodies.active[28] = false;
		Bodies.alive[28] = false;
		// Bodies.spriteB[28] must be read here and for lastTarget before it is reset to -1 below.
		PhysicsWorld.flags[Bodies.spriteB[28]] = Spinner.pendingTarget;
		Spinner.pendingTarget = -1;
		Spinner.lastTarget = Bodies.spriteB[28];
		Bodies.spriteB[28] = -1;
	}

	/**
	 * Draws nothing only when state is 0 and mode is 2; otherwise it draws the quadrant frame,
	 * then the part sprites, then restores the colour to white.
	 */
	public static void render() {
		if (Spinner.state != 0 || Spinner.mode != 2) {
			boolean wide = true;
			if (!LevelLoader.wideView) {
				wide = false;
			}

			float screenX = Camera.toScreenXf(PhysicsWorld.posX[0], PhysicsWorld.posY[0]);
			float screenY = Camera.toScreenYf(PhysicsWorld.posX[0], PhysicsWorld.posY[0]);
			// Each extent is the distance from body 0 to an edge body plus the radius of body 1,
			// turned from 16.16 into pixels.
			float top = (PhysicsWorld.posY[0] - PhysicsWorld.posY[1] + PhysicsWorld.radius[1]) / 65536f;
			float right = (PhysicsWorld.posX[4] - PhysicsWorld.posX[0] + PhysicsWorld.radius[1]) / 65536f;
			float bottom = (PhysicsWorld.posY[2] - PhysicsWorld.posY[0] + PhysicsWorld.radius[1]) / 65536f;
			float left = (PhysicsWorld.posX[0] - PhysicsWorld.posX[3] + PhysicsWorld.radius[1]) / 65536f;
			float sizeFactor = 1f;
			if (Spinner.state == 0 && Spinner.mode == 1) {
				ParticleEmitter.emitTransformed(18, Spinner.distance, screenX, screenY, 0f, 1.5f, 1.5f);
				ParticleEmitter.emitTransformed(18, MathUtil.maxFloat(0f, Spinner.distance - 700f), screenX, screenY, 0f, 1.5f, 1.5f);
				sizeFactor = Easing.ease(4, 1f, 0.5f, Spinner.distance, 2000f);
			}

			float scale = sizeFactor * (Camera.scale * Camera.baseScale);
			float rotation = Camera.getRotation();
			if (Spinner.state == 0 && Spinner.mode == 1) {
				// Example: boostLeft 350 gives 0.2 + 0.8 * 0.5 = 0.6 grey; an empty boost leaves
				// 0.2.
				float shade = 0.2f + 0.8f * Spinner.boostLeft / Spinner.maxSpeed;
				ColorSetter.setColor(shade, shade, shade);
			}

			float scaledTop = top * scale;
			float scaledRight = right * scale;
			float scaledBottom = bottom * scale;
			float scaledLeft = left * scale;
			if (!wide) {
				// Quadrant sprites are stretched by extent over 44, so an extent of 44 pixels at
				// scale 1 draws them at natural size.
				float topScale = scaledTop / 44f;
				float bottomScale = scaledBottom / 44f;
				float leftScale = scaledLeft / 44f;
				float rightScale = scaledRight / 44f;
				SpriteRenderer.drawSpriteFull(255, screenX, screenY, false, rotation, 1f, leftScale, topScale);
				SpriteRenderer.drawSpriteFull(256, screenX, screenY, false, rotation, 1f, rightScale, topScale);
				SpriteRenderer.drawSpriteFull(253, screenX, screenY, false, rotation, 1f, leftScale, bottomScale);
				SpriteRenderer.drawSpriteFull(254, screenX, screenY, false, rotation, 1f, rightScale, bottomScale);
			} else {
				float topScale = scaledTop / 44f;
				float bottomScale = scaledBottom / 44f;
				float leftScale = scaledLeft / 44f;
				float rightScale = scaledRight / 44f;
				SpriteRenderer.drawSpriteFull(259, screenX, screenY, false, rotation, 1f, leftScale, topScale);
				SpriteRenderer.drawSpriteFull(260, screenX, screenY, false, rotation, 1f, rightScale, topScale);
				SpriteRenderer.drawSpriteFull(257, screenX, screenY, false, rotation, 1f, leftScale, bottomScale);
				SpriteRenderer.drawSpriteFull(258, screenX, screenY, false, rotation, 1f, rightScale, bottomScale);
			}

			// Frame 8 is chosen when either axis spans under 24 pixels, for example left 10 plus
			// right 12.
			int frameIndex = Spinner.frame;
			if (Spinner.state == 0) {
				frameIndex = 9;
			} else if (left + right < 24f || top + bottom < 24f) {
				frameIndex = 8;
			}

			// Phase in turns plus camera rotation, so 90 degrees of phase adds 0.25.
			float angle = Spinner.phase / 23592960f + rotation;
			if (Spinner.pendingTarget >= 0) {
				int target = Bodies.spriteB[28];
				float targetX = Camera.toScreenXf(PhysicsWorld.posX[target], PhysicsWorld.posY[target]);
				float targetY = Camera.toScreenYf(PhysicsWorld.posX[target], PhysicsWorld.posY[target]);
				SpriteRenderer.drawSpriteMirrored(41, targetX, targetY, false, rotation, 1f, Camera.scale);
			} else {
				// The body sprite fades from 0.7 toward 0.1 as the narrower axis shrinks, eased
				// over a span of 30.
				float alpha = Easing.ease(4, 0.1f, 0.7f, MathUtil.minFloat(left + right, top + bottom), 30f);
				float bodyAngle = angle + 0.25f;
				int radius = ((int)(scale * 6f));
				float bodyX = screenX + radius * MathUtil.cosTurns(bodyAngle);
				float bodyY = screenY + radius * MathUtil.sinTurns(bodyAngle);
				SpriteRenderer.drawSpriteMirrored(Spinner.frameTableA[frameIndex], bodyX, bodyY, false, angle, 1f, Camera.scale * alpha);
			}

			int orbit;
			if (!wide) {
				orbit = ((int)(scale * 20f));
			} else {
				orbit = ((int)(scale * 15f));
			}

			// The two outer parts sit on a circle of radius orbit, 0.33 and 0.17 turns behind the
			// body angle.
			float firstAngle = angle - 0.33f;
			float firstX = screenX + orbit * MathUtil.cosTurns(firstAngle);
			float firstY = screenY + orbit * MathUtil.sinTurns(firstAngle);
			float secondAngle = angle - 0.17f;
			float secondX = screenX + orbit * MathUtil.cosTurns(secondAngle);
			float secondY = screenY + orbit * MathUtil.sinTurns(secondAngle);
			SpriteRenderer.drawSpriteMirrored(Spinner.frameTableB[frameIndex], firstX, firstY, false, angle, 1f, Camera.scale);
			SpriteRenderer.drawSpriteMirrored(Spinner.frameTableC[frameIndex], secondX, secondY, false, angle, 1f, Camera.scale);
			ColorSetter.setColor(1f, 1f, 1f);
		}
	}

	public static boolean isBoosted() {
		boolean boosted = Spinner.boostTime > 0;
		return boosted;
	}
}
