/*
 * onCollision returns at once while Kart.state is 0, and applyContactEffect can set it to 0, which
 * stops all later handling. In a pair with one low id, the low id is always passed first, and a
 * pair of two low ids does nothing. For other pairs, the absorption, charged-hit and kind checks
 * all run in that order on the same pair, so flags or radii zeroed by an earlier check are seen by
 * later ones.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.effect.ParticlePool;
import qhd.dk.progressivemedia.game2.Bodies;
import qhd.dk.progressivemedia.game2.BodyState;
import qhd.dk.progressivemedia.game2.EntityManager;
import qhd.dk.progressivemedia.game2.Kart;
import qhd.dk.progressivemedia.game2.LevelLoader;
import qhd.dk.progressivemedia.game2.Player;
import qhd.dk.progressivemedia.game2.Stun;
import qhd.dk.progressivemedia.rflib.engine.Vibration;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.script.ScriptManager;

// Resolves collision contacts between bodies.
// Pairs where one id is below 9 go through applyContactEffect; pairs of two higher ids
// handle absorption by bodies flagged 16, charged hits on bodies flagged 256 and
// kind-specific triggers.
public final class UnitCollision {
    /**
     * Copied into LevelLoader.groundedTime when the foot body touches something; this class only
     * reads it.
     */
    public static float currentTime;

    public static void onCollision(int bodyA, int bodyB) {
        if (Kart.state != 0) {
            if (bodyA < 9 || bodyB < 9) {
                // For example, both (3, 20) and (20, 3) call applyContactEffect(3, 20).
                if (bodyA >= 9) {
                    applyContactEffect(bodyB, bodyA);
                }
                if (bodyB >= 9) {
                    applyContactEffect(bodyA, bodyB);
                }

                return;
            }

            if ((BodyState.flags[bodyA] & 16) > 0 || (BodyState.flags[bodyB] & 16) > 0) {
                // objectId is the body with bit 16 set; when both bodies have it, bodyB is taken.
                int objectId = bodyB;
                int otherBody = bodyA;

                if (!((BodyState.flags[bodyB] & 16) > 0)) {
                    otherBody = bodyB;
                    objectId = bodyA;
                }

                // Only one body is absorbed at a time. While absorbedBody is -1, the first
                // unselected body to touch claims it, and particle 9 spawns only on that claim.
                if (LevelLoader.absorbedBody == -1 && !Player.isSelected(otherBody)) {
                    LevelLoader.absorbedBody = otherBody;
                    ParticlePool.spawn(9, BodyState.posX[objectId], BodyState.posY[objectId], 1.0F);
                }

                // Any body other than the claimed one, or one whose flags are 0, is pushed apart
                // to the sum of both radii instead of being absorbed.
                if (LevelLoader.absorbedBody != otherBody || BodyState.flags[otherBody] == 0) {
                    Bodies.moveBodies(otherBody, objectId, BodyState.radius[otherBody] + BodyState.radius[objectId], 55000, 3, false);
                } else {
                    // departing is read before absorbedRadius grows, so the script or markLoaded fires
                    // only on the step that crosses the radius. Clamping absorbedRadius afterwards keeps
                    // it from firing again.
                    boolean departing = LevelLoader.absorbedRadius < BodyState.radius[objectId];
                    // Both the current and previous positions are copied, so the absorbed body
                    // sits exactly on objectId at each step while it shrinks.
                    BodyState.posX[otherBody] = BodyState.posX[objectId];
                    BodyState.posY[otherBody] = BodyState.posY[objectId];
                    BodyState.prevX[otherBody] = BodyState.prevX[objectId];
                    BodyState.prevY[otherBody] = BodyState.prevY[objectId];
                    BodyState.spin[otherBody] += 0.1F;
                    Bodies.deactivateTouching(otherBody);
                    // Each step moves 8192 from the body's radius to absorbedRadius. A radius of 65536
                    // is used up in 8 steps.
                    BodyState.radius[otherBody] -= 8192;
                    LevelLoader.absorbedRadius += 8192;
                    if (LevelLoader.absorbedRadius >= BodyState.radius[objectId] && departing) {
                        LevelLoader.absorbedRadius = BodyState.radius[objectId];
                        // Negative kinds map to scripts: kind -1 starts script 0 and kind -4
                        // starts script 3. A kind of 0 or above gives a negative scriptFlag and
                        // calls markLoaded.
                        int scriptFlag = -1 - BodyState.kind[objectId];
                        if (scriptFlag >= 0) {
                            ScriptManager.startScript(scriptFlag);
                        } else {
                            LevelLoader.markLoaded();
                        }
                    }

                    if (BodyState.radius[otherBody] <= 0) {
                        // Releasing the claim lets the next unselected body be absorbed.
                        LevelLoader.absorbedBody = -1;
                        BodyState.flags[otherBody] = 0;
                        BodyState.active[otherBody] = false;
                    }
                }
            }

            if (Player.isCharging() && (Player.isSelected(bodyA) && (BodyState.flags[bodyB] & 256) > 0 || Player.isSelected(bodyB) && (BodyState.flags[bodyA] & 256) > 0)) {
                // hitBody is the unselected side; if both sides are selected, bodyB is hit.
                int hitBody = bodyA;
                if (Player.isSelected(bodyA)) {
                    hitBody = bodyB;
                }

                // Only bodies with a radius under 655360 break, and larger ones are left
                // unchanged. Radius and flags are zeroed before deactivateTouching runs.
                if (BodyState.radius[hitBody] < 655360) {
                    ParticlePool.spawn(8, BodyState.posX[hitBody], BodyState.posY[hitBody], 1.0F);
                    BodyState.radius[hitBody] = 0;
                    BodyState.flags[hitBody] = 0;
                    Bodies.deactivateTouching(hitBody);
                }
            }

            byte kindA = BodyState.kind[bodyA];
            byte kindB = BodyState.kind[bodyB];
            if (kindA != 0 || kindB != 0) {
                // The body whose kind is below -100 is deactivated and starts script -101 - kind:
                // kind -101 starts script 0 and kind -110 starts script 9.
                if (kindA == 2 && kindB < -100) {
                    BodyState.active[bodyB] = false;
                    ScriptManager.startScript(-101 - kindB);
                }

                if (kindB == 2 && kindA < -100) {
                    BodyState.active[bodyA] = false;
                    ScriptManager.startScript(-101 - kindA);
                }

                if (kindA == 6) {
                    Stun.triggerRelease(bodyA);
                }

                if (kindB == 6) {
                    Stun.triggerRelease(bodyB);
                }

                if (kindA == 7 || kindB == 7) {
                    // A kind-7 body is removed when either side has bit 8, or when a selected body
                    // touches it while charging. If both bodies are kind 7, bodyA counts as the
                    // enemy.
                    boolean dashing = (BodyState.flags[bodyA] & 8) > 0 || (BodyState.flags[bodyB] & 8) > 0 || Player.isCharging() && (Player.isSelected(bodyA) || Player.isSelected(bodyB));
                    if (dashing) {
                        int enemy = bodyB;
                        int player = bodyA;
                        if (kindA == 7) {
                            enemy = bodyA;
                            player = bodyB;
                        }

                        EntityManager.deactivate(enemy, player);
                    }
                }
            }
        }
    }

    private static void applyContactEffect(int bodyA, int bodyB) {
        // kartBody is the low id and objectId is the other body. Every later step reads objectId's
        // flags and kind.
        int objectId = bodyB;
        int kartBody = bodyA;
        byte kind = BodyState.kind[objectId];
        // Only the body equal to Kart.footBody records the contact. Flag 1024 is checked before 2048,
        // so 1024 decides groundDamping when both are set.
        if (kartBody == Kart.footBody) {
            LevelLoader.grounded = true;
            LevelLoader.groundedTime = currentTime;
            LevelLoader.groundBody = objectId;
            LevelLoader.groundDamping = LevelLoader.damping;
            if ((BodyState.flags[objectId] & 1024) > 0) {
                LevelLoader.groundDamping = LevelLoader.oilDamping;
            } else if ((BodyState.flags[objectId] & 2048) > 0) {
                LevelLoader.groundDamping = LevelLoader.turboDamping;
            }
        }

        if ((BodyState.flags[objectId] & 8192) > 0) {
            // Bit 8192 shrinks objectId on each contact by an amount taken from scaleByTime and
            // its scale. Once the radius drops below 393216, the body is removed the same way as
            // in a charged hit.
            BodyState.radius[objectId] -= GameMath.scaleByTime(FixedMath.multiply(655360, BodyState.scale[objectId]));
            if (BodyState.radius[objectId] < 393216) {
                BodyState.radius[objectId] = 0;
                BodyState.flags[objectId] = 0;
                Bodies.deactivateTouching(objectId);
            }
        }

        if ((BodyState.flags[objectId] & 8) > 0) {
            // With Kart.state at 0, onCollision ignores all contacts for as long as it stays 0.
            Kart.state = 0;
            Kart.deathTime = 0.0F;
            Kart.phase = 2;
        }

        switch(kind) {
            case 3:
                // Runs only while Kart.lastTarget is -1 and then sets lastTarget from the body's
                // flags, so one contact fills it. The flags are then cleared and slot 28 of Bodies
                // is pointed at the body.
                if (Kart.lastTarget == -1 && objectId != Kart.targetIndex) {
                    Bodies.active[28] = true;
                    Bodies.targetIdB[28] = objectId;
                    Kart.lastTarget = BodyState.flags[objectId];
                    BodyState.flags[objectId] = 0;
                }
                break;
            case 6:
                Stun.triggerRelease(objectId);
                break;
            case 7:
                // hurtCooldown: a hit counts only at 0 or below, and a non-final
                // hit sets it to 850. Kart.state counts the remaining hits.
                if (Kart.hurtCooldown <= 0.0F && EntityManager.isAlive(objectId)) {
                    SoundEffects.playSlotOne();
                    Kart.state--;
                    EntityManager.setFocus(objectId);
                    if (Kart.state > 0) {
                        ParticlePool.spawn(11, BodyState.posX[kartBody], BodyState.posY[kartBody], 1.0F);
                        Kart.hurtCooldown = 850.0F;
                        Vibration.vibrate(100);
                    } else {
                        Kart.phase = 2;
                        SoundEffects.playSlotEight();

                        // The final hit spawns 8 particles at body 0, with a last argument of 0,
                        // then 0.125, and so on up to 0.875.
                        for(int i = 0; i < 8; i++) {
                            ParticlePool.spawnParticle(11, BodyState.posX[0], BodyState.posY[0], 3.0F, (float) i * 0.125F);
                        }
                    }
                }
            // Case 7 has no break and falls into default, which only breaks, so it never reaches
            // cases 9 to 11.
            default:
                break;
            case 9:
            case 10:
            case 11:
                if (kartBody == Kart.footBody) {
                    // Only the foot body throws: kind 11 forces direction 1, kind 10 forces -1,
                    // and kind 9 keeps Kart.turnDir.
                    int throwDir = Kart.turnDir;
                    if (kind == 11) {
                        throwDir = 1;
                    } else if (kind == 10) {
                        throwDir = -1;
                    }

                    Player.launchShot(objectId, throwDir);
                }
        }
    }
}
