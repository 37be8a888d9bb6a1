package xlarge.dk.progressivemedia.game;

import xlarge.dk.progressivemedia.effects.particles.ParticlePool;
import xlarge.dk.progressivemedia.entity.Aura;
import xlarge.dk.progressivemedia.entity.Bodies;
import xlarge.dk.progressivemedia.entity.LevelLoader;
import xlarge.dk.progressivemedia.entity.Marker;
import xlarge.dk.progressivemedia.entity.PhysicsWorld;
import xlarge.dk.progressivemedia.entity.Spinner;
import xlarge.dk.progressivemedia.entity.Tracker;
import xlarge.dk.progressivemedia.script.ScriptQueue;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.timing.VibrationService;

/**
 * Resolves a contact between bodyA and bodyB. Indices 9 and above are full bodies; a contact
 * between one of those and a lower index goes through applyEffect instead.
 */
public final class CombatResolver
{
    public static float impactTime;

    public static void resolveCollision(final int bodyA, final int bodyB) {
        // Nothing resolves while Spinner.state is 0. applyEffect sets it to 0 on touching a
        // 0x10-free body with flag 0x8, so later contacts are ignored.
        if (Spinner.state == 0) {
            return;
        }
        if (bodyA >= 9 && bodyB >= 9) {
            if ((PhysicsWorld.flags[bodyA] & 0x10) > 0 || (PhysicsWorld.flags[bodyB] & 0x10) > 0) {
                int other;
                int absorber;
                // absorber is the body carrying flag 0x10 and other is the other one. If both carry
                // it, bodyB becomes absorber.
                if ((PhysicsWorld.flags[bodyB] & 0x10) > 0) {
                    other = bodyA;
                    absorber = bodyB;
                }
                else {
                    other = bodyB;
                    absorber = bodyA;
                }
                // Only one body is absorbed at a time. absorbingBody == -1 means the slot is free,
                // and the current aura body is never claimed.
                if (LevelLoader.absorbingBody == -1 && !Aura.isCurrent(other)) {
                    LevelLoader.absorbingBody = other;
                    ParticlePool.spawn(9, PhysicsWorld.posX[absorber], PhysicsWorld.posY[absorber], 1.0f);
                }
                if (LevelLoader.absorbingBody == other && PhysicsWorld.flags[other] != 0) {
                    int wasBelow = 0;
                    // wasBelow records whether absorbedRadius was below absorber's radius before
                    // this step, so the completion below fires only on the step that reaches it.
                    if (LevelLoader.absorbedRadius < PhysicsWorld.radius[absorber]) {
                        wasBelow = 1;
                    }
                    // Copying both current and previous positions keeps other attached to absorber.
                    PhysicsWorld.posX[other] = PhysicsWorld.posX[absorber];
                    PhysicsWorld.posY[other] = PhysicsWorld.posY[absorber];
                    PhysicsWorld.prevX[other] = PhysicsWorld.prevX[absorber];
                    PhysicsWorld.prevY[other] = PhysicsWorld.prevY[absorber];
                    PhysicsWorld.phase[other] += 0.1f;
                    Bodies.deactivate(other);
                    // Each contact moves 8192 from other's radius into absorbedRadius. A radius of
                    // 65536 drains in 8 contacts.
                    PhysicsWorld.radius[other] -= 8192;
                    LevelLoader.absorbedRadius += 8192;
                    if (LevelLoader.absorbedRadius >= PhysicsWorld.radius[absorber] && wasBelow != 0) {
                        // absorbedRadius stops at absorber's radius. Kind -1 starts script 0, -3
                        // starts script 2, and any kind of 0 or more calls markReady instead.
                        LevelLoader.absorbedRadius = PhysicsWorld.radius[absorber];
                        final int script = -1 - PhysicsWorld.kind[absorber];
                        if (script >= 0) {
                            ScriptQueue.startScript(script);
                        }
                        else {
                            LevelLoader.markReady();
                        }
                    }
                    // A drained body frees absorbingBody for the next claim. Its flags are cleared,
                    // so the test above fails for it from then on.
                    if (PhysicsWorld.radius[other] <= 0) {
                        LevelLoader.absorbingBody = -1;
                        PhysicsWorld.flags[other] = 0;
                        PhysicsWorld.active[other] = false;
                    }
                }
                else {
                    // Bodies that are not being absorbed are pushed apart to the sum of their
                    // radii.
                    Bodies.separate(other, absorber, PhysicsWorld.radius[other] + PhysicsWorld.radius[absorber], 55000, 3, false);
                }
            }
            if (Aura.isStunned()) {
                // While stunned, touching the current aura body removes the other body if that
                // body has flag 0x100.
                if ((Aura.isCurrent(bodyA) && (PhysicsWorld.flags[bodyB] & 0x100) > 0) || (Aura.isCurrent(bodyB) && (PhysicsWorld.flags[bodyA] & 0x100) > 0)) {
                    int removed;
                    if (Aura.isCurrent(bodyA)) {
                        removed = bodyB;
                    }
                    else {
                        removed = bodyA;
                    }
                    if (PhysicsWorld.radius[removed] < 655360) {
                        ParticlePool.spawn(8, PhysicsWorld.posX[removed], PhysicsWorld.posY[removed], 1.0f);
                        PhysicsWorld.radius[removed] = 0;
                        PhysicsWorld.flags[removed] = 0;
                        Bodies.deactivate(removed);
                    }
                }
            }
            final byte kindA = PhysicsWorld.kind[bodyA];
            final byte kindB = PhysicsWorld.kind[bodyB];
            if (kindA != 0 || kindB != 0) {
                // A kind-2 body touching a body with kind below -100 disables that body and starts
                // script -101 - kind. For example, -101 starts script 0 and -105 starts script 4.
                if (kindA == 2 && kindB < -100) {
                    PhysicsWorld.active[bodyB] = false;
                    ScriptQueue.startScript(-101 - kindB);
                }
                if (kindB == 2 && kindA < -100) {
                    PhysicsWorld.active[bodyA] = false;
                    ScriptQueue.startScript(-101 - kindA);
                }
                if (kindA == 6) {
                    Marker.trigger(bodyA);
                }
                if (kindB == 6) {
                    Marker.trigger(bodyB);
                }
                // Tracking stops only if either body has flag 0x8, or if stunned while one body is
                // the current aura. The kind-7 body is always passed first.
                if ((kindA == 7 || kindB == 7) && ((PhysicsWorld.flags[bodyA] & 0x8) > 0 || (PhysicsWorld.flags[bodyB] & 0x8) > 0 || (Aura.isStunned() && (Aura.isCurrent(bodyA) || Aura.isCurrent(bodyB))))) {
                    if (kindA == 7) {
                        Tracker.stopTrack(bodyA, bodyB);
                    }
                    else {
                        Tracker.stopTrack(bodyB, bodyA);
                    }
                }
            }
        }
        else {
            // Since both indices are not 9 or above here, at most one of these calls runs. If both
            // indices are below 9, nothing happens.
            if (bodyA >= 9) {
                applyEffect(bodyB, bodyA);
            }
            if (bodyB >= 9) {
                applyEffect(bodyA, bodyB);
            }
        }
    }

    /**
     * lowBody is the low-index body and body is the body with index 9 or above.
     */
    private static void applyEffect(final int lowBody, final int body) {
        final byte kind = PhysicsWorld.kind[body];
        // If lowBody is the spinner's turn body, the hit is recorded and the camera target chosen.
        // The default is freeFriction; flag 0x400 selects gravity and takes precedence over 0x800,
        // which selects drag.
        if (lowBody == Spinner.turn) {
            LevelLoader.inContact = true;
            LevelLoader.contactTime = CombatResolver.impactTime;
            LevelLoader.contactBody = body;
            LevelLoader.contactFriction = LevelLoader.freeFriction;
            if ((PhysicsWorld.flags[body] & 0x400) > 0) {
                LevelLoader.contactFriction = LevelLoader.gravity;
            }
            else if ((PhysicsWorld.flags[body] & 0x800) > 0) {
                LevelLoader.contactFriction = LevelLoader.drag;
            }
        }
        // Flag 0x2000 shrinks the radius by an amount scaled by speed. Below 393216 (6 × 65536)
        // the body is removed.
        if ((PhysicsWorld.flags[body] & 0x2000) > 0) {
            PhysicsWorld.radius[body] -= BackgroundTiler.toScaledInt(FixedMath.multiply(655360, PhysicsWorld.speed[body]));
            if (PhysicsWorld.radius[body] < 393216) {
                PhysicsWorld.radius[body] = 0;
                PhysicsWorld.flags[body] = 0;
                Bodies.deactivate(body);
            }
        }
        if ((PhysicsWorld.flags[body] & 0x8) > 0) {
            Spinner.state = 0;
            Spinner.distance = 0.0f;
            Spinner.mode = 2;
        }
        if (kind != 0) {
            // A kind-3 body is captured only when nothing is pending and it is not lastTarget. Its
            // flags are moved into pendingTarget and cleared, so it cannot be captured twice.
            if (kind == 3 && Spinner.pendingTarget == -1 && body != Spinner.lastTarget) {
                Bodies.active[28] = true;
                Bodies.spriteB[28] = body;
                Spinner.pendingTarget = PhysicsWorld.flags[body];
                PhysicsWorld.flags[body] = 0;
            }
            if (kind == 6) {
                Marker.trigger(body);
            }
            // Each kind-7 hit spends one Spinner.state, but only while spin is 0 or below. Setting
            // spin to 850 closes that gate again.
            if (kind == 7 && Spinner.spin <= 0.0f && Tracker.isTracking(body)) {
                SoundEffects.playConfirm();
                --Spinner.state;
                Tracker.setPendingId(body);
                if (Spinner.state > 0) {
                    ParticlePool.spawn(11, PhysicsWorld.posX[lowBody], PhysicsWorld.posY[lowBody], 1.0f);
                    Spinner.spin = 850.0f;
                    VibrationService.vibrate(100);
                }
                else {
                    Spinner.mode = 2;
                    SoundEffects.stopAlarm();
                    // Eight bursts at body 0, with fractions 0, 0.125 … 0.875.
                    for (int i = 0; i < 8; ++i) {
                        ParticlePool.spawnWithLife(11, PhysicsWorld.posX[0], PhysicsWorld.posY[0], 3.0f, i * 0.125f);
                    }
                }
            }
            // The Aura.trigger argument is +1 for kind 11, -1 for kind 10, and Spinner.spawnCount
            // for kind 9.
            if ((kind == 9 || kind == 10 || kind == 11) && lowBody == Spinner.turn) {
                int side;
                if (kind == 11) {
                    side = 1;
                }
                else if (kind == 10) {
                    side = -1;
                }
                else {
                    side = Spinner.spawnCount;
                }
                Aura.trigger(body, side);
            }
        }
    }
}
