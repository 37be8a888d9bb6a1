package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.game.effects2.Config;
import normal.dk.progressivemedia.game.effects2.SpriteTable;
import normal.dk.progressivemedia.effects2.Walker;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.util.FixedMath;

public final class CarController {

    private static float topSpeed = 3f;
    private static float proximityLimit = 100f;

    public static void update() {
        // Sensitive steering is allowed in free roam, or until proximityLimit has passed since the
        // last switch.
        boolean canSensitiveSteer = Config.freeRoam
                || (Interaction.elapsed - Config.lastSwitchTime) < proximityLimit;

        //------------------------
        // Car change
        if (KeyInput.isPressed(1)) {
            if (canSensitiveSteer || (Walker.vehicleIndex >= 0)) {
                if (Walker.vehicleIndex >= 0) {
                    Walker.leaveVehicle();
                }

                if (canSensitiveSteer) {
                    SoundEffects.play();
                    // topSpeed 3 becomes 196608 in 16.16 fixed point before unscaling.
                    Walker.speed = (int) SceneDraw.unscale(topSpeed * 65536.0f);
                }
                HudOverlay.reset();
            }

        }

        //------------------------
        // Steering
        if (KeyInput.isHeld(8)) {
            HudOverlay.setSteering(-1f);
        } else if (KeyInput.isHeld(16)) {
            HudOverlay.setSteering(1f);
        } else {
            HudOverlay.setSteering(0f);
        }

        float accel = HudOverlay.getSteering();

        if (accel != 0) {
            int xSpeed = (int) (accel * 6.0f);
            // UP DOWN
            if (xSpeed > 0) {
                Walker.steerDirection = 1;
            } else {
                Walker.steerDirection = -1;
            }

            if ((Walker.vehicleIndex >= 0) && !Config.freeRoam) {
                if (xSpeed > 0) {
                    // Steering here only pushes the sprite further out on the side it already
                    // sits; from the other side of center it has no effect.
                    if (SpriteTable.posX[0] >= SpriteTable.centerX[0]) {
                        // Within one unit (65536) of center the step is 1.5 units (98304), beyond
                        // it 0.75 (49152).
                        if (SpriteTable.posX[0] - SpriteTable.centerX[0] < 65536) {
                            SpriteTable.posX[0] += Walker.dirX[Walker.dir] * SceneDraw.toScaledInt(98304);
                        } else {
                            SpriteTable.posX[0] += Walker.dirX[Walker.dir] * SceneDraw.toScaledInt(49152);
                        }
                    }
                } else if (xSpeed < 0) {
                    if (SpriteTable.posX[0] <= SpriteTable.centerX[0]) {
                        if (SpriteTable.posX[0] - SpriteTable.centerX[0] > -65536) {
                            SpriteTable.posX[0] -= Walker.dirX[Walker.dir] * SceneDraw.toScaledInt(98304);
                        } else {
                            SpriteTable.posX[0] -= Walker.dirX[Walker.dir] * SceneDraw.toScaledInt(49152);
                        }
                    }
                }
            } else {
                if ((!Config.freeRoam)
                        || (Config.mode == Config.baseMode)
                        || Walker.isBlocked()) {
                    pseudo3DSteering(xSpeed);
                } else {
                    // use a little more strict steering
                    if (Math.abs((SpriteTable.centerX[0] - SpriteTable.posX[0])) > 100000) {
                        xSpeed = SceneDraw.clamp(xSpeed, -2, 2);
                    }
                    SpriteTable.posX[0] += Walker.dirX[Walker.dir] * SceneDraw.toScaledInt((int) (xSpeed * 65536));
                    SpriteTable.posY[0] += Walker.dirY[Walker.dir] * SceneDraw.toScaledInt((int) (0));
                }

                // The heading turns slower close to the center line
                int dist = Math.abs(SpriteTable.posX[0] - SpriteTable.centerX[0]);
                if (Config.freeRoam) {
                    // Within 6553 (about 0.1 unit) of center, xSpeed 6 adds 39321 to the heading
                    // instead of 78643.
                    if (SceneDraw.isWithin(dist, 6553)) {
                        Walker.heading += (int) ((xSpeed * 65536) / 10.0f);
                    } else {
                        Walker.heading += (int) ((xSpeed * 65536) / 5.0f);
                    }
                }
            }
        }
    }

    private static void pseudo3DSteering(int xSpeed) {
        // As 16.16 fixed point, this scales xSpeed by 1.5/5, so xSpeed 6 moves about 1.8 units
        // (117964).
        SpriteTable.posX[0] += Walker.dirX[Walker.dir] * SceneDraw.toScaledInt(FixedMath.multiply(FixedMath.divide((int) (xSpeed * 65536), 327680), 98304));
        SpriteTable.posY[0] += Walker.dirY[Walker.dir] * SceneDraw.toScaledInt(FixedMath.multiply(FixedMath.divide((int) (xSpeed * 65536), 327680), 98304));
    }
}
