/*
 * Applies one frame of player steering input to the kart body. A press of key 1 releases any held
 * kart target and, when steering is allowed, plays a sound and sets a boost time. Keys 8 and 16
 * set EffectTimer's scale to -1 or 1. A nonzero scale moves body 0 along the kart's current
 * direction vector and, while grounded, adds to the heading. Which movement rule applies depends
 * on whether a target is held, on ground contact and damping, and on boosting, all read from
 * shared static state in Kart, LevelLoader and BodyState.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.game2.BodyState;
import qhd.dk.progressivemedia.game2.Kart;
import qhd.dk.progressivemedia.game2.LevelLoader;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.util.FixedMath;

public final class PlayerController {

    /**
     * Multiplied by 65536 to give the boost time in 16.16 fixed point before time scaling.
     */
    private static float maxSpeed = 3.0f;
    private static float turnThreshold = 100.0f;

    public static void updateMovement() {
        final int defaultLaneX = 65536;
        final int maxLaneX = 98304;
        final int minLaneX = 49152;
        final int laneRange = 5 * 65536;
        final int smallGap = 6553;
        final int turnDivisor = 10;
        final int bigTurnDivisor = 5;
        final int bigGapLimit = 100000;

        // Steering is allowed while grounded or within turnThreshold (100) of the last ground contact.
        boolean allowSteer = LevelLoader.grounded || (UnitCollision.currentTime - LevelLoader.groundedTime < turnThreshold);

        // A held target is released whether or not steering is allowed; the sound and boost need
        // allowSteer.
        if (KeyState.isPressed(1) && (allowSteer || Kart.lastTarget >= 0)) {
            if (Kart.lastTarget >= 0) {
                Kart.releaseTarget();
            }
            if (allowSteer) {
                SoundEffects.playSlotZero();
                Kart.boostTime = (int) GameMath.scaleByTime(maxSpeed * 65536.0f);
            }
            EffectTimer.resetPhaseA();
        }

        if (KeyState.isDown(8)) {
            EffectTimer.setScale(-1.0f);
        } else if (KeyState.isDown(16)) {
            EffectTimer.setScale(1.0f);
        } else {
            EffectTimer.setScale(0.0f);
        }

        float request = EffectTimer.getScale();
        if (request != 0.0f) {
            // A scale of 1.0 gives input 6 and -1.0 gives -6.
            int input = (int) (request * 6.0f);
            if (input > 0) {
                Kart.turnDir = 1;
            } else {
                Kart.turnDir = -1;
            }
            // With a target and not grounded, posX is only pushed further in the direction it
            // already lies from prevX. The step is 98304 (1.5 in 16.16) until the gap reaches
            // 65536, then 49152 (0.75).
            if (Kart.lastTarget >= 0 && !LevelLoader.grounded) {
                if (input > 0) {
                    if (BodyState.posX[0] >= BodyState.prevX[0]) {
                        if (BodyState.posX[0] - BodyState.prevX[0] < defaultLaneX) {
                            BodyState.posX[0] += Kart.dirX[Kart.direction] * GameMath.scaleByTime(maxLaneX);
                        } else {
                            BodyState.posX[0] += Kart.dirX[Kart.direction] * GameMath.scaleByTime(minLaneX);
                        }
                    }
                } else if (input < 0 && BodyState.posX[0] <= BodyState.prevX[0]) {
                    // Mirror of the branch above for leftward input: posX must already be at or
                    // left of prevX, and a gap above -65536 still takes the larger step.
                    if (BodyState.posX[0] - BodyState.prevX[0] > -defaultLaneX) {
                        BodyState.posX[0] -= Kart.dirX[Kart.direction] * GameMath.scaleByTime(maxLaneX);
                    } else {
                        BodyState.posX[0] -= Kart.dirX[Kart.direction] * GameMath.scaleByTime(minLaneX);
                    }
                }
            } else if (!LevelLoader.grounded || LevelLoader.groundDamping == LevelLoader.defaultDamping || Kart.isBoosting()) {
                // Used when airborne without a target, when grounded on the default damping, or
                // when boosting. The step is input divided by laneRange (5 units) times maxLaneX,
                // so it grows linearly with input.
                BodyState.posX[0] += Kart.dirX[Kart.direction] * GameMath.scaleByTime(FixedMath.multiply(FixedMath.divide(input * defaultLaneX, laneRange), maxLaneX));
                BodyState.posY[0] += Kart.dirY[Kart.direction] * GameMath.scaleByTime(FixedMath.multiply(FixedMath.divide(input * defaultLaneX, laneRange), maxLaneX));
            } else {
                // Grounded on other damping: once posX lies more than 100000 from prevX, input is
                // clamped, so 6 becomes 2 and the step drops to a third.
                if (Math.abs(BodyState.prevX[0] - BodyState.posX[0]) > bigGapLimit) {
                    input = GameMath.clamp(input, -2, 2);
                }
                BodyState.posX[0] += Kart.dirX[Kart.direction] * GameMath.scaleByTime(input * defaultLaneX);
                BodyState.posY[0] += Kart.dirY[Kart.direction] * GameMath.scaleByTime(0);
            }

            int dist = Math.abs(BodyState.posX[0] - BodyState.prevX[0]);
            // Heading changes only while grounded; otherwise the method returns after moving.
            if (!LevelLoader.grounded) {
                return;
            }
            final float turnBase = 65536.0f;
            // When GameMath.isWithin(dist, 6553) holds, the turn is input/10 of 65536, so input 6
            // adds 39321. Otherwise it is input/5, adding 78643.
            if (GameMath.isWithin(dist, smallGap)) {
                Kart.heading = (int) (turnBase * input / turnDivisor) + Kart.heading;
            } else {
                Kart.heading = (int) (turnBase * input / bigTurnDivisor) + Kart.heading;
            }
        }
    }
}
