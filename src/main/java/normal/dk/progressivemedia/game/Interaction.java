/*
 * Resolves a collision between two bodies, given as indices into the Bodies arrays, and applies
 * its game effects. A pair with one body below index 9 becomes an applyHit on the other body, and
 * a pair of two such bodies is ignored. A pair of two bodies at 9 or above can, in one call, go
 * through absorption or a physics response, a shot kill, a script start, regenerator triggers and
 * attachment hits. State is shared through the static fields of Walker, LevelLoader, Bodies and
 * Shooter, and nothing happens once Walker.lives is 0.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.effects.ParticlePool;
import normal.dk.progressivemedia.effects2.Attachments;
import normal.dk.progressivemedia.effects2.Bodies;
import normal.dk.progressivemedia.effects2.LevelLoader;
import normal.dk.progressivemedia.effects2.Projectiles;
import normal.dk.progressivemedia.effects2.Regenerators;
import normal.dk.progressivemedia.effects2.Shooter;
import normal.dk.progressivemedia.effects2.Walker;
import normal.dk.progressivemedia.script.ScriptManager;
import normal.dk.progressivemedia.rflib.timing.VibrationHelper;
import normal.dk.progressivemedia.rflib.util.FixedMath;

public final class Interaction {
    /**
     * Copied into LevelLoader.contactTime when a contact is recorded; this class only reads it.
     */
    public static float elapsed;
    
    public static void resolveCollision(int sourceIndex, int targetIndex) {
        if (Walker.lives == 0) {
            return;
        }
        // Example: source 3 and target 12 give applyHit(3, 12), a hit on body 12 from body 3.
        // Source 3 and target 5 do nothing.
        if (sourceIndex < 9 || targetIndex < 9) {
            // Apply a hit to each object whose index is 9 or above
            if (sourceIndex >= 9) {
                applyHit(targetIndex, sourceIndex);
            }
            if (targetIndex >= 9) {
                applyHit(sourceIndex, targetIndex);
            }
            return;
        }
        
        // Both indices are 9 or above
        if ((Bodies.flags[sourceIndex] & 16) > 0 || (Bodies.flags[targetIndex] & 16) > 0) {
            // These steps run only when one body carries flag 16. A pair without that flag goes
            // straight on to the shot check.
            int attacker;
            int prey;
            
            // The prey is the object with flag 16 (the target when both have it)
            if ((Bodies.flags[targetIndex] & 16) > 0) {
                attacker = sourceIndex;
                prey = targetIndex;
            } else {
                attacker = targetIndex;
                prey = sourceIndex;
            }
            
            // Start absorbing if no object is being absorbed yet
            if (LevelLoader.absorbingBody == -1 && !Shooter.isSlot(attacker)) {
                LevelLoader.absorbingBody = attacker;
                ParticlePool.spawn(9, Bodies.xs[prey], Bodies.ys[prey], 1.0f);
            }
            
            // The attacker is pulled onto the prey and shrinks
            if (LevelLoader.absorbingBody == attacker && Bodies.flags[attacker] != 0) {
                // This is read before absorbedRadius grows, so the script or reset below fires once, on
                // the step where absorbedRadius first reaches the prey's radius.
                boolean wasSmaller = LevelLoader.absorbedRadius < Bodies.radii[prey];
                // The attacker takes the prey's current and previous positions, so it sits on the
                // prey for this step.
                Bodies.xs[attacker] = Bodies.xs[prey];
                Bodies.ys[attacker] = Bodies.ys[prey];
                Bodies.previousXs[attacker] = Bodies.previousXs[prey];
                Bodies.previousYs[attacker] = Bodies.previousYs[prey];
                Bodies.spins[attacker] += 0.1f;
                Projectiles.deactivate(attacker);
                
                // The attacker loses what absorbedRadius gains. In 16.16 units 8192 is 0.125, so a
                // radius of 1 << 16 is used up in 8 collisions.
                Bodies.radii[attacker] -= 8192;
                LevelLoader.absorbedRadius += 8192;
                
                // absorbedRadius has just reached the prey's radius
                if (LevelLoader.absorbedRadius >= Bodies.radii[prey] && wasSmaller) {
                    LevelLoader.absorbedRadius = Bodies.radii[prey];
                    // Types map to scripts as -1 to 0, -2 to 1 and so on. Type 0, or any positive
                    // type, gives a negative index and resets the level instead.
                    final int scriptIndex = -1 - Bodies.types[prey];
                    if (scriptIndex >= 0) {
                        ScriptManager.startScriptAt(scriptIndex);
                    } else {
                        LevelLoader.reset();
                    }
                }
                
                // Deactivate when fully consumed
                if (Bodies.radii[attacker] <= 0) {
                    // 0xFFFFFFFF is the int -1 that the check above reads as no absorption, so a
                    // new attacker can start. absorbedRadius keeps its value.
                    LevelLoader.absorbingBody = 0xFFFFFFFF;
                    Bodies.flags[attacker] = 0;
                    Bodies.alive[attacker] = false;
                }
            } else {
                // Normal physics collision
                Projectiles.applyPhysics(attacker, prey,
                        Bodies.radii[attacker] + Bodies.radii[prey], 0xD6D8, 3, false);
            }
        }
        
        // Handle weapon slot collisions (shooting)
        if (Shooter.isActive() && ((Shooter.isSlot(sourceIndex) && (Bodies.flags[targetIndex] & 256) > 0)
                || (Shooter.isSlot(targetIndex) && (Bodies.flags[sourceIndex] & 256) > 0))) {
            // If both bodies are slots, the target is the victim. Only victims with a radius under
            // 10 << 16 (10.0 in 16.16) are removed; larger ones are left untouched.
            final int victim = Shooter.isSlot(sourceIndex) ? targetIndex : sourceIndex;
            if (Bodies.radii[victim] < 10 << 16) {
                ParticlePool.spawn(8, Bodies.xs[victim], Bodies.ys[victim], 1.0f);
                Bodies.radii[victim] = 0;
                Bodies.flags[victim] = 0;
                Projectiles.deactivate(victim);
            }
        }
        
        // Handle type-based interactions
        final int sourceType = Bodies.types[sourceIndex];
        final int targetType = Bodies.types[targetIndex];
        if (sourceType == 0 && targetType == 0) {
            return;
        }
        
        // Type 2 meeting a type below -100 starts a script
        if (sourceType == 2 && targetType < -100) {
            // Example: type -101 starts script 0 and type -105 starts script 4. The body of that
            // type is only marked not alive, and its flags stay.
            Bodies.alive[targetIndex] = false;
            ScriptManager.startScriptAt(-101 - targetType);
        }
        
        if (targetType == 2 && sourceType < -100) {
            Bodies.alive[sourceIndex] = false;
            ScriptManager.startScriptAt(-101 - sourceType);
        }
        
        // Regeneration triggers
        if (sourceType == 6) {
            // Each type-6 body triggers its own regenerator, so a pair of two type-6 bodies
            // triggers both.
            Regenerators.trigger(sourceIndex);
        }
        if (targetType == 6) {
            Regenerators.trigger(targetIndex);
        }
        
        // Attachment hits
        if ((sourceType == 7 || targetType == 7)
                && ((Bodies.flags[sourceIndex] & 8) > 0 || (Bodies.flags[targetIndex] & 8) > 0
                        || (Shooter.isActive() && (Shooter.isSlot(sourceIndex) || Shooter.isSlot(targetIndex))))) {
            // When both bodies are type 7, the source is passed first.
            if (sourceType == 7) {
                Attachments.deactivate(sourceIndex, targetIndex);
            } else {
                Attachments.deactivate(targetIndex, sourceIndex);
            }
        }
    }
    
    /**
     * Applies the effects of body sourceIndex hitting body targetIndex. Every check below runs in
     * turn, so one hit can, for example, both shrink a body and cost a life.
     */
    private static void applyHit(int sourceIndex, int targetIndex) {
        final int type = Bodies.types[targetIndex];
        // Hits from the body at Walker.lastDirection record the contact. contactFriction defaults to
        // baseFriction, and flag 1024 takes precedence over 2048.
        if (sourceIndex == Walker.lastDirection) {
            LevelLoader.inContact = true;
            LevelLoader.contactTime = elapsed;
            LevelLoader.contactBody = targetIndex;
            LevelLoader.contactFriction = LevelLoader.baseFriction;
            if ((Bodies.flags[targetIndex] & 1024) > 0) {
                LevelLoader.contactFriction = LevelLoader.gravityFactor;
            } else if ((Bodies.flags[targetIndex] & 2048) > 0) {
                LevelLoader.contactFriction = LevelLoader.airFriction;
            }
        }
        
        // Shrink on hit if flag 8192 is set
        if ((Bodies.flags[targetIndex] & 8192) > 0) {
            // The loss is 10 << 16 scaled by the body's scale. A radius that falls below 6 << 16
            // (6.0 in 16.16) clears the body entirely.
            Bodies.radii[targetIndex] -= SceneDraw.toScaledInt(
                    FixedMath.multiply(10 << 16, Bodies.scales[targetIndex]));
            if (Bodies.radii[targetIndex] < 6 << 16) {
                Bodies.radii[targetIndex] = 0;
                Bodies.flags[targetIndex] = 0;
                Projectiles.deactivate(targetIndex);
            }
        }
        
        // Death trigger
        if ((Bodies.flags[targetIndex] & 8) > 0) {
            // Flag 8 ends every life at once, whatever the count. From then on, resolveCollision
            // returns at its first check.
            Walker.lives = 0;
            Walker.elapsedTime = 0;
            Walker.phase = 2;
        }
        
        if (type != 0) {
            // A capture needs Walker.targetId to be -1 (none) and a body other than hoverId. The
            // body's flags move into targetId and are then cleared, and projectile 28 is aimed at
            // the body.
            if (type == 3 && Walker.targetId == 0xFFFFFFFF && targetIndex != Walker.hoverId) {
                Projectiles.alive[28] = true;
                Projectiles.targetB[28] = targetIndex;
                Walker.targetId = Bodies.flags[targetIndex];
                Bodies.flags[targetIndex] = 0;
            }
            if (type == 6) {
                Regenerators.trigger(targetIndex);
            }
            
            // Main hit/death
            if (type == 7 && Walker.moveFraction <= 0 && Attachments.isActive(targetIndex)) {
                SoundEffects.playHigh();
                Walker.lives--;
                Attachments.setSelected(targetIndex);
                if (Walker.lives > 0) {
                    ParticlePool.spawn(11, Bodies.xs[sourceIndex], Bodies.ys[sourceIndex], 1.0f);
                    Walker.moveFraction = 850;
                    VibrationHelper.vibrate(100);
                } else {
                    Walker.phase = 2;
                    SoundEffects.playThud();
                    // Spawns eight particles at body 0, with last arguments 0, 0.125 and so on up
                    // to 0.875.
                    for (int i = 0; i < 8; i++) {
                        ParticlePool.spawn(11, Bodies.xs[0], Bodies.ys[0], 3.0f, i * 0.125f);
                    }
                }
            }
            
            // Shooting (types 9, 10, 11)
            if ((type == 9 || type == 10 || type == 11) && sourceIndex == Walker.lastDirection) {
                // Type 11 always shoots with 1 and type 10 with -1, while type 9 uses
                // Walker.speedLevel.
                final int shootDir = Walker.speedLevel;
                Shooter.spawnShot(targetIndex, type == 11 ? 1 : (type == 10 ? -1 : shootDir));
            }
        }
    }
}
