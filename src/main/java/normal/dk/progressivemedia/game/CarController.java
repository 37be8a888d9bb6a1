/*
 * Turns each frame's key input into sideways motion and spin for body 0. A press of key 1 clears
 * the walker's target and, while in contact or shortly after, plays a sound and resets moveSteps.
 * Keys 8 and 16 set a slide of -1 or 1, and the slide pushes body 0 along the current direction
 * step. How far it pushes depends on whether a target is set and on the contact state. All state
 * lives in static fields of Walker, Bodies, LevelLoader and HudOverlay.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.effects2.LevelLoader;
import normal.dk.progressivemedia.effects2.Bodies;
import normal.dk.progressivemedia.effects2.Walker;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.util.FixedMath;

public final class CarController {

    private static float topSpeed = 3f;
    /**
     * Time window after contactTime, in the units of Interaction.elapsed, during which sensitive
     * steering is still allowed.
     */
    private static float proximityLimit = 100f;

    public static void update() {
        // True while in contact, or when fewer than proximityLimit units have passed since the
        // last contact.
        boolean canSensitiveSteer = LevelLoader.inContact
                || (Interaction.elapsed - LevelLoader.contactTime) < proximityLimit;

        //------------------------
        // Car change
        if (KeyInput.isPressed(1)) {
            if (canSensitiveSteer || (Walker.targetId >= 0)) {
                if (Walker.targetId >= 0) {
                    Walker.clearTarget();
                }

                if (canSensitiveSteer) {
                    SoundEffects.playLow();
                    // topSpeed is multiplied by 65536 (196608 for 3) before SceneDraw.unscale
                    // converts it to steps.
                    Walker.moveSteps = (int) SceneDraw.unscale(topSpeed * 65536.0f);
                }
                HudOverlay.resetIntro();
            }

        }

        //------------------------
        // Steering
        if (KeyInput.isDown(8)) {
            HudOverlay.setSlide(-1f);
        } else if (KeyInput.isDown(16)) {
            HudOverlay.setSlide(1f);
        } else {
            HudOverlay.setSlide(0f);
        }

        float accel = HudOverlay.getSlide();

        if (accel != 0) {
            // A slide of ±1 gives an xSpeed of ±6; a zero slide never gets here.
            int xSpeed = (int) (accel * 6.0f);
            // UP DOWN
            if (xSpeed > 0) {
                Walker.speedLevel = 1;
            } else {
                Walker.speedLevel = -1;
            }

            if ((Walker.targetId >= 0) && !LevelLoader.inContact) {
                if (xSpeed > 0) {
                    // Only pushes further when body 0 has not moved the other way since the
                    // previous frame. The step is 98304 while that movement is under 65536, and
                    // half that once it reaches 65536, so the push tapers off.
                    if (Bodies.xs[0] >= Bodies.previousXs[0]) {
                        if (Bodies.xs[0] - Bodies.previousXs[0] < 65536) {
                            Bodies.xs[0] += Walker.stepX[Walker.dirIndex] * SceneDraw.toScaledInt(98304);
                        } else {
                            Bodies.xs[0] += Walker.stepX[Walker.dirIndex] * SceneDraw.toScaledInt(49152);
                        }
                    }
                } else if (xSpeed < 0) {
                    if (Bodies.xs[0] <= Bodies.previousXs[0]) {
                        if (Bodies.xs[0] - Bodies.previousXs[0] > -65536) {
                            Bodies.xs[0] -= Walker.stepX[Walker.dirIndex] * SceneDraw.toScaledInt(98304);
                        } else {
                            Bodies.xs[0] -= Walker.stepX[Walker.dirIndex] * SceneDraw.toScaledInt(49152);
                        }
                    }
                }
            } else {
                if ((!LevelLoader.inContact)
                        || (LevelLoader.contactFriction == LevelLoader.friction)
                        || Walker.isMoving()) {
                    pseudo3DSteering(xSpeed);
                } else {
                    // use a little more strict steering
                    if (Math.abs((Bodies.previousXs[0] - Bodies.xs[0])) > 100000) {
                        xSpeed = SceneDraw.clamp(xSpeed, -2, 2);
                    }
                    Bodies.xs[0] += Walker.stepX[Walker.dirIndex] * SceneDraw.toScaledInt((int) (xSpeed * 65536));
                    Bodies.ys[0] += Walker.stepY[Walker.dirIndex] * SceneDraw.toScaledInt((int) (0));
                }

                // The heading turns slower close to the center line
                int dist = Math.abs(Bodies.xs[0] - Bodies.previousXs[0]);
                if (LevelLoader.inContact) {
                    // For an xSpeed of 6, spin grows by 39321 per frame near the line and by 78643
                    // away from it.
                    if (SceneDraw.isWithin(dist, 6553)) {
                        Walker.spinSpeed += (int) ((xSpeed * 65536) / 10.0f);
                    } else {
                        Walker.spinSpeed += (int) ((xSpeed * 65536) / 5.0f);
                    }
                }
            }
        }
    }

    private static void pseudo3DSteering(int xSpeed) {
        // Divides by 327680 and multiplies by 98304, scaling xSpeed by 1.5/5, so an xSpeed of 6
        // becomes 1.8 times 65536 before toScaledInt.
        Bodies.xs[0] += Walker.stepX[Walker.dirIndex] * SceneDraw.toScaledInt(FixedMath.multiply(FixedMath.divide((int) (xSpeed * 65536), 327680), 98304));
        Bodies.ys[0] += Walker.stepY[Walker.dirIndex] * SceneDraw.toScaledInt(FixedMath.multiply(FixedMath.divide((int) (xSpeed * 65536), 327680), 98304));
    }
}
