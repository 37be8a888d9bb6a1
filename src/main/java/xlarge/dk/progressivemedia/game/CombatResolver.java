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
 * Resolves a contact between bodies n and n2. Indices 9 and above are full bodies; a contact
 * between one of those and a lower index goes through applyEffect instead.
 */
public final class CombatResolver
{
    public static float impactTime;

    public static void resolveCollision(final int n, final int n2) {
        // Nothing resolves while Spinner.state is 0. applyEffect sets it to 0 on touching a
        // 0x10-free body with flag 0x8, so later contacts are ignored.
        if (Spinner.state == 0) {
            return;
        }
        if (n >= 9 && n2 >= 9) {
            if ((PhysicsWorld.flags[n] & 0x10) > 0 || (PhysicsWorld.flags[n2] & 0x10) > 0) {
                int n3;
                int n4;
                // n4 is the body carrying flag 0x10 and n3 is the other one. If both carry it, n2
                // becomes n4.
                if ((PhysicsWorld.flags[n2] & 0x10) > 0) {
                    n3 = n;
                    n4 = n2;
                }
                else {
                    n3 = n2;
                    n4 = n;
                }
                // Only one body is absorbed at a time. lastSpawn == -1 means the slot is free, and
                // the current aura body is never claimed.
                if (LevelLoader.lastSpawn == -1 && !Aura.isCurrent(n3)) {
                    LevelLoader.lastSpawn = n3;
                    ParticlePool.spawn(9, PhysicsWorld.posX[n4], PhysicsWorld.posY[n4], 1.0f);
                }
                if (LevelLoader.lastSpawn == n3 && PhysicsWorld.flags[n3] != 0) {
                    int n5 = 0;
                    // n5 records whether spawnCount was still below n4's radius before this step.
                    // The completion below then fires only on the step that reaches it.
                    if (LevelLoader.spawnCount < PhysicsWorld.radius[n4]) {
                        n5 = 1;
                    }
                    // Copying both current and previous positions keeps n3 attached to n4.
                    PhysicsWorld.posX[n3] = PhysicsWorld.posX[n4];
                    PhysicsWorld.posY[n3] = PhysicsWorld.posY[n4];
                    PhysicsWorld.prevX[n3] = PhysicsWorld.prevX[n4];
                    PhysicsWorld.prevY[n3] = PhysicsWorld.prevY[n4];
                    final float[] phase = PhysicsWorld.phase;
                    phase[n3] += 0.1f;
                    Bodies.deactivate(n3);
                    // Each contact moves 8192 from n3's radius into spawnCount. A radius of 65536
                    // drains in 8 contacts.
                    PhysicsWorld.radius[n3] -= 8192;
                    LevelLoader.spawnCount += 8192;
                    if (LevelLoader.spawnCount >= PhysicsWorld.radius[n4] && n5 != 0) {
                        // spawnCount is clamped to n4's radius. A kind of -1 starts script 0, -3
                        // starts script 2, and any kind of 0 or more calls markReady instead.
                        LevelLoader.spawnCount = PhysicsWorld.radius[n4];
                        final int n6 = -1 - PhysicsWorld.kind[n4];
                        if (n6 >= 0) {
                            ScriptQueue.startScript(n6);
                        }
                        else {
                            LevelLoader.markReady();
                        }
                    }
                    // A drained body frees lastSpawn for the next claim. Its flags are cleared, so
                    // the test above fails for it from then on.
                    if (PhysicsWorld.radius[n3] <= 0) {
                        LevelLoader.lastSpawn = -1;
                        PhysicsWorld.flags[n3] = 0;
                        PhysicsWorld.active[n3] = false;
                    }
                }
                else {
                    // Bodies that are not being absorbed are pushed apart to the sum of their
                    // radii.
                    Bodies.separate(n3, n4, PhysicsWorld.radius[n3] + PhysicsWorld.radius[n4], 55000, 3, false);
                }
            }
            if (Aura.isStunned()) {
                // While stunned, touching the current aura body removes the other body if that
                // body has flag 0x100.
                if ((Aura.isCurrent(n) && (PhysicsWorld.flags[n2] & 0x100) > 0) || (Aura.isCurrent(n2) && (PhysicsWorld.flags[n] & 0x100) > 0)) {
                    int n7;
                    if (Aura.isCurrent(n)) {
                        n7 = n2;
                    }
                    else {
                        n7 = n;
                    }
                    if (PhysicsWorld.radius[n7] < 655360) {
                        ParticlePool.spawn(8, PhysicsWorld.posX[n7], PhysicsWorld.posY[n7], 1.0f);
                        PhysicsWorld.radius[n7] = 0;
                        PhysicsWorld.flags[n7] = 0;
                        Bodies.deactivate(n7);
                    }
                }
            }
            final byte b = PhysicsWorld.kind[n];
            final byte b2 = PhysicsWorld.kind[n2];
            if (b != 0 || b2 != 0) {
                // A kind-2 body touching a body with kind below -100 disables that body and starts
                // script -101 - kind. For example, -101 starts script 0 and -105 starts script 4.
                if (b == 2 && b2 < -100) {
                    PhysicsWorld.active[n2] = false;
                    ScriptQueue.startScript(-101 - b2);
                }
                if (b2 == 2 && b < -100) {
                    PhysicsWorld.active[n] = false;
                    ScriptQueue.startScript(-101 - b);
                }
                if (b == 6) {
                    Marker.trigger(n);
                }
                if (b2 == 6) {
                    Marker.trigger(n2);
                }
                // Tracking stops only if either body has flag 0x8, or if stunned while one body is
                // the current aura. The kind-7 body is always passed first.
                if ((b == 7 || b2 == 7) && ((PhysicsWorld.flags[n] & 0x8) > 0 || (PhysicsWorld.flags[n2] & 0x8) > 0 || (Aura.isStunned() && (Aura.isCurrent(n) || Aura.isCurrent(n2))))) {
                    if (b == 7) {
                        Tracker.stopTrack(n, n2);
                    }
                    else {
                        Tracker.stopTrack(n2, n);
                    }
                }
            }
        }
        else {
            // Since both indices are not 9 or above here, at most one of these calls runs. If both
            // indices are below 9, nothing happens.
            if (n >= 9) {
                applyEffect(n2, n);
            }
            if (n2 >= 9) {
                applyEffect(n, n2);
            }
        }
    }

    /**
     * n is the low-index body and n2 is the body with index 9 or above.
     */
    private static void applyEffect(final int n, final int n2) {
        final byte b = PhysicsWorld.kind[n2];
        // When n is the spinner's turn body, the hit is recorded and the camera target is chosen.
        // The default is cameraX; flag 0x400 selects gravity and takes precedence over 0x800,
        // which selects drag.
        if (n == Spinner.turn) {
            LevelLoader.isPaused = true;
            LevelLoader.speedFactor = CombatResolver.impactTime;
            LevelLoader.speedScale = n2;
            LevelLoader.cameraY = LevelLoader.cameraX;
            if ((PhysicsWorld.flags[n2] & 0x400) > 0) {
                LevelLoader.cameraY = LevelLoader.gravity;
            }
            else if ((PhysicsWorld.flags[n2] & 0x800) > 0) {
                LevelLoader.cameraY = LevelLoader.drag;
            }
        }
        // Flag 0x2000 shrinks the radius by an amount scaled by speed. Below 393216 (6 × 65536)
        // the body is removed.
        if ((PhysicsWorld.flags[n2] & 0x2000) > 0) {
            final int[] radius = PhysicsWorld.radius;
            final int n4 = n2;
            radius[n4] -= BackgroundTiler.toScaledInt(FixedMath.multiply(655360, PhysicsWorld.speed[n2]));
            if (PhysicsWorld.radius[n2] < 393216) {
                PhysicsWorld.radius[n2] = 0;
                PhysicsWorld.flags[n2] = 0;
                Bodies.deactivate(n2);
            }
        }
        if ((PhysicsWorld.flags[n2] & 0x8) > 0) {
            Spinner.state = 0;
            Spinner.distance = 0.0f;
            Spinner.mode = 2;
        }
        if (b != 0) {
            // A kind-3 body is captured only when nothing is pending and it is not lastTarget. Its
            // flags are moved into pendingTarget and cleared, so it cannot be captured twice.
            if (b == 3 && Spinner.pendingTarget == -1 && n2 != Spinner.lastTarget) {
                Bodies.active[28] = true;
                Bodies.spriteB[28] = n2;
                Spinner.pendingTarget = PhysicsWorld.flags[n2];
                PhysicsWorld.flags[n2] = 0;
            }
            if (b == 6) {
                Marker.trigger(n2);
            }
            // Each kind-7 hit spends one Spinner.state, but only while spin is 0 or below. Setting
            // spin to 850 closes that gate again.
            if (b == 7 && Spinner.spin <= 0.0f && Tracker.isTracking(n2)) {
                SoundEffects.playConfirm();
                final int state = Spinner.state;
                Spinner.state = state - 1;
                Tracker.setPendingId(n2);
                if (Spinner.state > 0) {
                    ParticlePool.spawn(11, PhysicsWorld.posX[n], PhysicsWorld.posY[n], 1.0f);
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
            if ((b == 9 || b == 10 || b == 11) && n == Spinner.turn) {
                final int n5 = Spinner.spawnCount;
                int n6;
                if (b == 11) {
                    n6 = 1;
                }
                else if (b == 10) {
                    n6 = -1;
                }
                else {
                    n6 = n5;
                }
                Aura.trigger(n2, n6);
            }
        }
    }
}
