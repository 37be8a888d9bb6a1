/*
 * Resolves contact between two bodies stored in the BodyState arrays, where indices 9 and up are
 * entities and lower indices are other bodies. collide sends entity pairs through three checks in
 * a fixed order: absorb or push, boost shrink, then dispatch on type. A mixed pair goes to
 * onEntityTouched with the lower body first. An absorption runs across many calls, so its progress
 * lives in LevelLoader.spawnIndex and spawnCount. Car.state is read first on every call and can be
 * set to 0 during handling.
 */
package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.ai.steering.Boost;
import zallavel.dk.progressivemedia.ai.steering.BodyState;
import zallavel.dk.progressivemedia.ai.steering.Car;
import zallavel.dk.progressivemedia.ai.steering.Hazard;
import zallavel.dk.progressivemedia.ai.steering.HazardTimer;
import zallavel.dk.progressivemedia.ai.steering.LevelLoader;
import zallavel.dk.progressivemedia.ai.steering.ObjectPhysics;
import zallavel.dk.progressivemedia.particles.ParticlePool;
import zallavel.dk.progressivemedia.rflib.core.Haptics;
import zallavel.dk.progressivemedia.script.ScriptQueue;

import zallavel.render.FixedMath;

/** Collision-response dispatcher for two touching bodies. The body flags and types decide
    which response fires.
    <ul>
      <li>{@code collide(int, int)} – the dispatcher.</li>
      <li>{@code onEntityTouched(int, int)} – the handler for an entity touching a body
          below index 9.</li>
    </ul>
*/
public final class CollisionHandler {

    /** Value copied into {@code LevelLoader.smoothFactor} when the player touches an object. */
    public static float touchSpeed;

    /** Entry point for a pair of touching bodies. Dispatches on the body-flag pair. */
    public static void collide(int bodyA, int bodyB)
    {
        // A Car.state of 0 turns off all collision response, so once this handler or anything else
        // zeroes it, later pairs are ignored.
        if (Car.state == 0) return;

        // Both bodies are entities (index 9 and up).
        if (bodyA >= 9 && bodyB >= 9)
        {
            int a = bodyA, b = bodyB;

            // Absorb / push.
            if ((BodyState.flags[bodyA] & 16) > 0 || (BodyState.flags[bodyB] & 16) > 0)
            {
                int carrying = b, victim = a;
                // The body carrying flag 16 becomes the victim. If both bodies have it, b is the
                // victim and a is the one carried.
                if ((BodyState.flags[b] & 16) > 0) { carrying = a; victim = b; }

                // A spawnIndex of -1 means no absorption is running, so only one body is absorbed
                // at a time, and boost bodies are never absorbed.
                if (LevelLoader.spawnIndex == -1 && !Boost.isBoostBody(carrying))
                {
                    // Start absorbing `carrying` into `victim`.
                    LevelLoader.spawnIndex = carrying;
                    ParticlePool.spawn(9, BodyState.posX[victim], BodyState.posY[victim], 1f);
                }

                if (LevelLoader.spawnIndex == carrying && BodyState.flags[carrying] != 0) {
                    // belowTarget is read before spawnCount grows, so the completion fires only on
                    // the step that crosses the victim radius. For example, with radius 20000 and
                    // count 16384, adding 8192 gives 24576, which clamps to 20000 and fires; the
                    // next step starts at 20000, so it does not fire again.
                    boolean belowTarget = LevelLoader.spawnCount < BodyState.radius[victim];

                    // Move `carrying` onto `victim` while it shrinks.
                    BodyState.posX[carrying] = BodyState.posX[victim];
                    BodyState.posY[carrying]  = BodyState.posY[victim];
                    BodyState.prevX[carrying]  = BodyState.prevX[victim];
                    BodyState.prevY[carrying]  = BodyState.prevY[victim];
                    BodyState.spin[carrying]  += 0.1f;
                    ObjectPhysics.deactivateTargets(carrying);

                    BodyState.radius[carrying] -= 8192;
                    LevelLoader.spawnCount += 8192;

                    if (LevelLoader.spawnCount >= BodyState.radius[victim] && belowTarget)
                    {
                        LevelLoader.spawnCount = BodyState.radius[victim];
                        // A negative type maps to a script, so type -1 gives script 0 and type -4
                        // gives script 3. A type of 0 or above gives t below 0 and marks the level
                        // ready.
                        int t = -1 - BodyState.type[victim];
                        if (t >= 0) ScriptQueue.startScript(t);
                        else        LevelLoader.markLevelReady();
                    }
                    // When the carried radius reaches zero, the absorb slot is freed and the body
                    // is switched off, which lets a new absorption start.
                    if (BodyState.radius[carrying] <= 0)
                    {
                        LevelLoader.spawnIndex = -1;
                        BodyState.flags[carrying] = 0;
                        BodyState.active[carrying] = false;
                    }
                } else {
                    // Reached when another body is being absorbed or the carried body's flags are
                    // cleared. The combined radius is passed as the push distance.
                    ObjectPhysics.applyPush(carrying, victim, BodyState.radius[carrying] + BodyState.radius[victim], 55000, 3, false);
                }
            }

            // Boost-target shrink.
            if (Boost.isBoosting())
            {
                if ((Boost.isBoostBody(a) && (BodyState.flags[b] & 256) > 0) ||
                        (Boost.isBoostBody(b) && (BodyState.flags[a] & 256) > 0))
                {
                    int target = Boost.isBoostBody(a) ? b : a;
                    // Only flag-256 targets with a radius under 655360 are removed; larger ones
                    // are left alone.
                    if (BodyState.radius[target] < 655360)
                    {
                        ParticlePool.spawn(8, BodyState.posX[target], BodyState.posY[target], 1f);
                        BodyState.radius[target] = 0;
                        BodyState.flags[target] = 0;
                        ObjectPhysics.deactivateTargets(target);
                    }
                }
            }

            // Type cross dispatch.
            byte ta = BodyState.type[a], tb = BodyState.type[b];
            if (ta != 0 || tb != 0)
            {
                // Type 2 touching a type below -100 switches the other body off and starts script
                // -101 - type, so type -103 starts script 2.
                if (ta == 2 && tb < -100)
                {
                    BodyState.active[b] = false;
                    ScriptQueue.startScript(-101 - tb);
                }
                if (tb == 2 && ta < -100)
                {
                    BodyState.active[a] = false;
                    ScriptQueue.startScript(-101 - ta);
                }

                if (ta == 6) HazardTimer.trigger(a);
                if (tb == 6) HazardTimer.trigger(b);

                if (ta == 7 || tb == 7)
                {
                    // A kill needs flag 8 on either body, or an active boost involving either
                    // body. When both bodies are type 7, a is passed first.
                    if ((BodyState.flags[a] & 8) > 0 || (BodyState.flags[b] & 8) > 0 ||
                            (Boost.isBoosting() && (Boost.isBoostBody(a) || Boost.isBoostBody(b))))
                    {
                        if      (ta == 7) Hazard.kill(a, b);
                        else              Hazard.kill(b, a);
                    }
                }
            }
        }
        else
        {
            // Entity vs non-entity body.
            if (bodyA >= 9) onEntityTouched(bodyB, bodyA);
            // Both bodies cannot be 9 or above in this branch, so at most one call runs, and a
            // pair of two low bodies gets no response.
            if (bodyB >= 9) onEntityTouched(bodyA, bodyB);
        }
    }

    /** Touch handler. {@code entity} = the body below index 9, {@code object} = the entity
        being touched. */
    private static void onEntityTouched(int entity, int object)
    {
        byte t = BodyState.type[object];

        // Only the body Car.leadBody names records the touch into LevelLoader.
        if (entity == Car.leadBody)
        {
            // Only the lead body stores the touch. startY defaults to startX, is replaced by
            // dampingMain on flag 1024, and by dampingX on flag 2048, with 1024 taking priority.
            LevelLoader.leadTouching   = true;
            LevelLoader.smoothFactor   = touchSpeed;
            LevelLoader.timeCounter = object;
            LevelLoader.startY = LevelLoader.startX;
            if      ((BodyState.flags[object] & 1024) > 0) LevelLoader.startY = LevelLoader.dampingMain;
            else if ((BodyState.flags[object] & 2048) > 0) LevelLoader.startY = LevelLoader.dampingX;
        }

        // Flag 0x2000: each touch shrinks the object; below a threshold it is removed.
        if ((BodyState.flags[object] & 8192) > 0)
        {
            BodyState.radius[object] -= GameUtil.toScaled(FixedMath.fixedMul(655360, BodyState.scale[object]));
            // Each touch takes off 655360 scaled by the object's scale. Below 393216 the object is
            // zeroed and its targets are deactivated.
            if (BodyState.radius[object] < 393216)
            {
                BodyState.radius[object] = 0;
                BodyState.flags[object]  = 0;
                ObjectPhysics.deactivateTargets(object);
            }
        }

        // Flag 8: stop and switch to mode 2.
        if ((BodyState.flags[object] & 8) > 0)
        {
            // Setting state to 0 also makes collide ignore every later pair.
            Car.state = 0;
            Car.zoomTimer = 0;
            Car.mode = 2;
        }

        if (t != 0)
        {
            // A type-3 object is captured only while lastTarget is -1. Clearing its flags keeps
            // later touches from capturing it again.
            if (t == 3 && Car.lastTarget == -1 && object != Car.target)
            {
                ObjectPhysics.alive[28] = true;
                ObjectPhysics.targetB[28] = object;
                Car.lastTarget = BodyState.flags[object];
                BodyState.flags[object] = 0;
            }

            if (t == 6) HazardTimer.trigger(object);

            if (t == 7 && Car.speed <= 0 && Hazard.hasOwner(object))
            {
                SoundPlayer.playStop();
                // Setting speed to 850 means the next type-7 touch fails the speed <= 0 test while
                // speed stays positive, so a single contact costs only one state.
                Car.state--;
                Hazard.setSelected(object);
                if (Car.state > 0)
                {
                    ParticlePool.spawn(11, BodyState.posX[entity], BodyState.posY[entity], 1f);
                    Car.speed = 850;
                    Haptics.vibrate(100);
                }
                else
                {
                    Car.mode = 2;
                    SoundPlayer.playBeacon();
                    // Eight particles at body 0 with phases 0 through 0.875 in steps of 0.125.
                    for (int i = 0; i < 8; i++)
                        ParticlePool.spawnWithPhase(11, BodyState.posX[0], BodyState.posY[0], 3f, i * 0.125f);
                }
            }

            // Types 9, 10 and 11.
            if ((t == 9 || t == 10 || t == 11) && entity == Car.leadBody)
            {
                int sign = Car.speedLevel;
                // Type 11 passes 1 and type 10 passes -1, while type 9 uses Car.speedLevel.
                Boost.spawn(object, t == 11 ? 1 : (t == 10 ? -1 : sign));
            }
        }
    }
}
