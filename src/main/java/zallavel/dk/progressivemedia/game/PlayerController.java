/*
 * Reads keys on each call to drive the player's Car and body state. Key 1 starts or releases
 * movement, and keys 8 and 16 set a pulse of -1 or +1. The pulse then nudges BodyState position 0
 * and the scroll offset in 16.16 fixed point. Which push applies depends on whether the Car has a
 * target and whether LevelLoader reports the lead touching.
 */
package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.ai.steering.BodyState;
import zallavel.dk.progressivemedia.ai.steering.Car;
import zallavel.dk.progressivemedia.ai.steering.LevelLoader;
import zallavel.dk.progressivemedia.rflib.input.KeyState;

import zallavel.render.FixedMath;

public final class PlayerController {
	private static float walkSpeed = 3.0F;
	private static float runThreshold = 100.0F;

	public static void updatePlayer() {
		// True when the lead is touching or when touchSpeed minus smoothFactor is under
		// runThreshold; only then does key 1 play the start sound and grant a move budget.
		boolean inSpeedZone = LevelLoader.leadTouching || CollisionHandler.touchSpeed - LevelLoader.smoothFactor < runThreshold;
		if (KeyState.isPressed(1) && (inSpeedZone || Car.lastTarget >= 0)) {
			if (Car.lastTarget >= 0) {
				Car.release();
			}

			if (inSpeedZone) {
				SoundPlayer.playStart();
				// walkSpeed 3.0 becomes 196608 in 16.16 before scaling.
				Car.moveBudget = (int) GameUtil.toScaled(walkSpeed * 65536.0F);
			}

			HudTimers.restartPulse();
		}

		if (KeyState.isHeld(8)) {
			HudTimers.setPulse(-1.0F);
		} else if (KeyState.isHeld(16)) {
			HudTimers.setPulse(1.0F);
		} else {
			HudTimers.setPulse(0.0F);
		}

		float pulse = HudTimers.getPulse();
		if (pulse != 0.0F) {
			// The pulse is scaled to -6..6 and truncated, so a magnitude under 1/6 gives 0, which
			// falls to speedLevel -1.
			int p = (int) (pulse * 6.0F);
			if (p > 0) {
				Car.speedLevel = 1;
			} else {
				Car.speedLevel = -1;
			}

			if (Car.lastTarget >= 0 && !LevelLoader.leadTouching) {
				if (p > 0) {
					// While attached, the push applies only if the body is not already moving the
					// opposite way. It adds 1.5 (98304) when the body has moved less than 1.0
					// (65536) since prevX, and 0.75 (49152) otherwise, so the push tapers as speed
					// builds.
					if (BodyState.posX[0] >= BodyState.prevX[0]) {
						if (BodyState.posX[0] - BodyState.prevX[0] < 65536) {
							BodyState.posX[0] += Car.vx[Car.direction] * GameUtil.toScaledInt(98304);
						} else {
							BodyState.posX[0] += Car.vx[Car.direction] * GameUtil.toScaledInt(49152);
						}
					}
				} else if (p < 0 && BodyState.posX[0] <= BodyState.prevX[0]) {
					if (BodyState.posX[0] - BodyState.prevX[0] > -65536) {
						BodyState.posX[0] -= Car.vx[Car.direction] * GameUtil.toScaledInt(98304);
					} else {
						BodyState.posX[0] -= Car.vx[Car.direction] * GameUtil.toScaledInt(49152);
					}
				}
			} else {
				if (LevelLoader.leadTouching && LevelLoader.startY != LevelLoader.gridSizeScale && !Car.isMoving()) {
					// A gap beyond 100000 (about 1.53 units) limits p to ±2.
					if (Math.abs(BodyState.prevX[0] - BodyState.posX[0]) > 100000) {
						p = GameUtil.clamp(p, -2, 2);
					}

					BodyState.posX[0] += Car.vx[Car.direction] * GameUtil.toScaledInt(p * 65536);
					BodyState.posY[0] += Car.vy[Car.direction] * GameUtil.toScaledInt(0);
				} else {
					// Scales p by 1.5/5 in fixed point. For example, p=6 gives 6/5 = 1.2 (78643),
					// and times 1.5 that is about 117964.
					BodyState.posX[0] += Car.vx[Car.direction] * GameUtil.toScaledInt(FixedMath.fixedMul(FixedMath.fixedDiv(p * 65536, 327680), 98304));
					BodyState.posY[0] += Car.vy[Car.direction] * GameUtil.toScaledInt(FixedMath.fixedMul(FixedMath.fixedDiv(p * 65536, 327680), 98304));
				}

				int diff = Math.abs(BodyState.posX[0] - BodyState.prevX[0]);
				if (LevelLoader.leadTouching) {
					// Within 6553 (about 0.1) the scroll offset grows by p/10, otherwise by p/5;
					// p=6 adds 39321 or 78643.
					if (GameUtil.isWithin(diff, 6553)) {
						Car.scrollOffset = (int) (p * 65536.0F / 10.0F) + Car.scrollOffset;
					} else {
						Car.scrollOffset = (int) (p * 65536.0F / 5.0F) + Car.scrollOffset;
					}
				}
			}
		}
	}
}
