/*
 * Stores links between pairs of bodies and draws them as stretched sprites between their screen
 * positions. applyPush enforces a distance between two bodies, moving each by its scale weight.
 * allocate sizes all per-link arrays and measures the two link sprites, configure fills one slot,
 * and deactivateTargets kills every live link touching a body. ZoneCollider also calls applyPush
 * with a scratch body.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.game.CollisionHandler;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.render.FixedMath;

public final class ObjectPhysics {

	public static int count;
	public static int[] targetA;
	public static int[] targetB;
	public static int[] radii;
	public static int[] energy;
	private static int[] scales;
	public static int[] speedCap;
	public static boolean[] solid;
	public static boolean[] alive;

	private static float maxDistNear;
	private static float maxDistFar;

	public static void resolveContacts() {
		// Links below index 16 are never drawn here, and of the rest only live, solid links are.
		for (int i = 16; i < count; i++) {
			if (!alive[i] || !solid[i]) {
				continue;
			}

			float xA = Camera.worldToScreenXFloat(BodyState.posX[targetA[i]], BodyState.posY[targetA[i]]);
			float yA = Camera.worldToScreenYFloat(BodyState.posX[targetA[i]], BodyState.posY[targetA[i]]);
			float xB = Camera.worldToScreenXFloat(BodyState.posX[targetB[i]], BodyState.posY[targetB[i]]);
			float yB = Camera.worldToScreenYFloat(BodyState.posX[targetB[i]], BodyState.posY[targetB[i]]);

			// A link is skipped only when both ends lie off the same side of an 854 by 480 screen;
			// a link crossing the view is still drawn.
			if ((xA < 0 && xB < 0) || (xA > 854f && xB > 854f) || (yA < 0 && yB < 0) || (yA > 480f && yB > 480f)) {
				continue;
			}

			float length = MathUtil.sqrt((xA - xB) * (xA - xB) + (yA - yB) * (yA - yB));
			float angleDeg = MathUtil.angleFraction(yB - yA, xB - xA) - 0.25f;

			// Energy below 13107200 uses sprite 177, otherwise sprite 251; each is stretched by
			// the screen length over its usable height from allocate.
			if (energy[i] < 13107200) {
				SpriteDraw.drawSpriteFull(177, xA, yA, false, angleDeg, 1f, Camera.scale, length / maxDistNear);
			} else {
				SpriteDraw.drawSpriteFull(251, xA, yA, false, angleDeg, 1f, Camera.scale, length / maxDistFar);
			}

			// Endpoint caps are drawn on bodies of any type but 3.
			if (BodyState.type[targetA[i]] != 3) {
				SpriteDraw.drawSpriteScaledEx(250, xA, yA, false, BodyState.spin[targetA[i]], 1f, Camera.scale);
			}
			if (BodyState.type[targetB[i]] != 3) {
				SpriteDraw.drawSpriteScaledEx(250, xB, yB, false, BodyState.spin[targetB[i]], 1f, Camera.scale);
			}
		}
	}

	public static void allocate(int maxBodies) {
		count = maxBodies;
		targetA = new int[maxBodies];
		targetB = new int[maxBodies];
		radii = new int[maxBodies];
		energy = new int[maxBodies];
		scales = new int[maxBodies];
		speedCap = new int[maxBodies];
		alive = new boolean[maxBodies];
		solid = new boolean[maxBodies];

		// The usable height is the texture height minus twice its source Y.
		maxDistNear = TextureBank.getHeight(177) - TextureBank.getSourceY(177) * 2f;
		maxDistFar = TextureBank.getHeight(251) - TextureBank.getSourceY(251) * 2f;
	}

	public static void configure(int idx, int maxBodyVelTableSize, int maxBodyVelTableSize2, int maxBodyVelTableSize3, int minVel, int maxBodyVelTableSize4, boolean maxBodyVelTableSize5, boolean b) {
		targetA[idx] = maxBodyVelTableSize;
		targetB[idx] = maxBodyVelTableSize2;
		radii[idx] = maxBodyVelTableSize3;

		energy[idx] = minVel;
		// scales holds energy squared through fixedMul.
		scales[idx] = FixedMath.fixedMul(minVel, minVel);
		speedCap[idx] = maxBodyVelTableSize4;
		alive[idx] = b;
		solid[idx] = maxBodyVelTableSize5;
	}

	private static final int FORCE_FULL_THRESHOLD = 65535;
	private static final int FORCE_FULL_STRENGTH = 65536;

	public static void applyPush(int bodyA, int bodyB, int requiredDistance, int forceFraction, int mode, boolean setKey) {
		int dx = BodyState.posX[bodyB] - BodyState.posX[bodyA];
		int dy = BodyState.posY[bodyB] - BodyState.posY[bodyA];
		int dist = FixedMath.fixedHypot(dx, dy);
		// Mode 3 acts only when the bodies are no farther apart than requiredDistance, and mode 4
		// only when they are no closer; other modes act in both cases.
		if ((mode == 3 && dist > requiredDistance) || (mode == 4 && dist < requiredDistance)) {
			return;
		}
		// Distances under 70000 are skipped, which also keeps the division below away from
		// near-zero divisors.
		if (dist < 70000) {
			return;
		}
		int s1 = BodyState.scale[bodyA];
		int s2 = BodyState.scale[bodyB];

		// x is the share of the offset applied per unit of dx and dy, split over both scale
		// weights. Example with 65536 as one: dist 131072, requiredDistance 65536 and s1 + s2 =
		// 65536 give x = 32768.
		int x = FixedMath.fixedDiv(dist - requiredDistance, FixedMath.fixedMul(dist, s1 + s2));
		// Values of 65535 and up count as full strength and leave x unscaled; smaller fractions
		// also rescale x with toScaledInt.
		if (forceFraction >= FORCE_FULL_THRESHOLD) {
			forceFraction = FORCE_FULL_STRENGTH;
		} else {
			x = GameUtil.toScaledInt(x);
		}

		int xforce = FixedMath.fixedMul(forceFraction, FixedMath.fixedMul(dx, x));
		int yforce = FixedMath.fixedMul(forceFraction, FixedMath.fixedMul(dy, x));
		if (BodyState.active[bodyA]) {
			// A body is not moved when its partner has type 1, unless mode is 2. Continuing the
			// example with s1 = s2 = 32768, dx = 131072 and full strength, each body moves 32768
			// toward the other, leaving them 65536 apart.
			if (BodyState.type[bodyB] != 1 || mode == 2) {
				BodyState.posX[bodyA] += FixedMath.fixedMul(xforce, s1);
				BodyState.posY[bodyA] += FixedMath.fixedMul(yforce, s1);
			}
		}

		if (BodyState.active[bodyB]) {
			if (BodyState.type[bodyA] != 1 || mode == 2) {
				BodyState.posX[bodyB] -= FixedMath.fixedMul(xforce, s2);
				BodyState.posY[bodyB] -= FixedMath.fixedMul(yforce, s2);
			}
		}

		if (setKey) {
			CollisionHandler.collide(bodyA, bodyB);
		}
	}

	public static void deactivateTargets(int target) {
		// Every live link with target at either end is killed.
		for (int i = 0; i < count; i++) {
			if (alive[i]) {
				if (targetA[i] == target || targetB[i] == target) {
					alive[i] = false;
					// Car.release runs when slot 28's targetB matches an end of a killed link,
					// once for each such link.
					if (targetB[28] == targetA[i] || targetB[28] == targetB[i]) {
						Car.release();
					}
				}
			}
		}
	}
}
