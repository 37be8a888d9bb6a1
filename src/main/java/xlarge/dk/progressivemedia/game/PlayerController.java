/*
 * Handles steering input each frame by reading KeyState and writing shared statics in Spinner and
 * PhysicsWorld for body 0. A press of key 1 releases any pending Spinner target and, while in
 * contact or just after it, plays the start sound and sets a boost time. Keys 8 and 16 set a HUD
 * offset of -1 or 1. The offset times 6 becomes steer, which nudges the position along the Spinner
 * direction tables. While in contact, steer also turns the heading.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.dk.progressivemedia.entity.LevelLoader;
import xlarge.dk.progressivemedia.entity.PhysicsWorld;
import xlarge.dk.progressivemedia.entity.Spinner;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.input.KeyState;

public final class PlayerController {
    private static float maxSpeed = 3.0F;
    private static float turnThreshold = 100.0F;

    public static void updateSteering() {
        // Input is allowed while in contact, or while impactTime is within turnThreshold (100) of
        // contactTime.
        int allowed = LevelLoader.inContact || CombatResolver.impactTime - LevelLoader.contactTime < turnThreshold ? 1 : 0;
        // A press goes ahead if input is allowed or a target is pending; the target is released
        // either way, but the boost needs allowed.
        if (KeyState.isPressed(1) && (allowed != 0 || Spinner.pendingTarget >= 0)) {
            if (Spinner.pendingTarget >= 0) {
                Spinner.releaseTarget();
            }
            if (allowed != 0) {
                SoundEffects.playStart();
                // maxSpeed 3.0 is turned into 16.16 fixed point (196608) before BackgroundTiler
                // converts it into boostTime.
                Spinner.boostTime = (int)BackgroundTiler.toFrames(maxSpeed * 65536.0F);
            }
            HudAnimator.resetTimer();
        }
        int steer;
        if (KeyState.isHeld(8)) {
            HudAnimator.setOffset(-1.0F);
        } else if (KeyState.isHeld(16)) {
            HudAnimator.setOffset(1.0F);
        } else {
            HudAnimator.setOffset(0.0F);
        }
        float offset = HudAnimator.getOffset();
        if (offset != 0.0F) {
            // With offset 1, steer is 6; with offset -1, it is -6. spawnCount below keeps only the
            // sign.
            steer = (int)(offset * 6.0F);
            if (steer > 0) {
                Spinner.spawnCount = 1;
            } else {
                Spinner.spawnCount = -1;
            }
            if (Spinner.pendingTarget >= 0 && !LevelLoader.inContact) {
                // Push only when moving away from the previous position, slower once far from it.
                if (steer > 0) {
                    if (PhysicsWorld.posX[0] >= PhysicsWorld.prevX[0]) {
                        // 65536 is one unit. Within one unit of prevX the push factor is 98304
                        // (1.5), and beyond it is 49152 (0.75).
                        if (PhysicsWorld.posX[0] - PhysicsWorld.prevX[0] < 65536) {
                            PhysicsWorld.posX[0] += Spinner.dxTable[Spinner.dirIndex] * BackgroundTiler.toScaledInt(98304);
                        } else {
                            PhysicsWorld.posX[0] += Spinner.dxTable[Spinner.dirIndex] * BackgroundTiler.toScaledInt(49152);
                        }
                    }
                } else if (steer < 0 && PhysicsWorld.posX[0] <= PhysicsWorld.prevX[0]) {
                    if (PhysicsWorld.posX[0] - PhysicsWorld.prevX[0] > -65536) {
                        PhysicsWorld.posX[0] -= Spinner.dxTable[Spinner.dirIndex] * BackgroundTiler.toScaledInt(98304);
                    } else {
                        PhysicsWorld.posX[0] -= Spinner.dxTable[Spinner.dirIndex] * BackgroundTiler.toScaledInt(49152);
                    }
                }
            } else {
                // A contact surface whose friction differs from the level friction, with no boost
                // active, gets the raw steer as a whole number of units.
                if (LevelLoader.inContact && LevelLoader.contactFriction != LevelLoader.friction && !Spinner.isBoosted()) {
                    // After moving more than 100000 from prevX, steer is limited to ±2 units per
                    // frame.
                    if (Math.abs(PhysicsWorld.prevX[0] - PhysicsWorld.posX[0]) > 100000) {
                        steer = BackgroundTiler.clamp(steer, -2, 2);
                    }
                    PhysicsWorld.posX[0] += Spinner.dxTable[Spinner.dirIndex] * BackgroundTiler.toScaledInt(steer * 65536);
                    PhysicsWorld.posY[0] += Spinner.dyTable[Spinner.dirIndex] * BackgroundTiler.toScaledInt(0);
                } else {
                    // The push is steer / 5 × 1.5 in fixed point, so steer 6 gives 1.8 units
                    // (about 117964).
                    PhysicsWorld.posX[0] += Spinner.dxTable[Spinner.dirIndex] * BackgroundTiler.toScaledInt(FixedMath.multiply(FixedMath.divide(steer * 65536, 327680), 98304));
                    PhysicsWorld.posY[0] += Spinner.dyTable[Spinner.dirIndex] * BackgroundTiler.toScaledInt(FixedMath.multiply(FixedMath.divide(steer * 65536, 327680), 98304));
                }
                int distance = Math.abs(PhysicsWorld.posX[0] - PhysicsWorld.prevX[0]);
                // Heading changes only while in contact.
                if (!LevelLoader.inContact) {
                    return;
                }
                // Steer 6 adds 39321 to the heading when isWithin(distance, 6553) holds. Otherwise
                // it adds 78643, twice the turn.
                if (BackgroundTiler.isWithin(distance, 6553)) {
                    Spinner.heading = (int)(steer * 65536.0F / 10.0F) + Spinner.heading;
                } else {
                    Spinner.heading = (int)(steer * 65536.0F / 5.0F) + Spinner.heading;
                }
            }
        }
    }
}
