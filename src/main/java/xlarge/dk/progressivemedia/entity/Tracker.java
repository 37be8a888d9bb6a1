/*
 * Animates and draws trackers attached to PhysicsWorld bodies, each spread across parallel static
 * arrays indexed by slot. allocate sizes every array, and spawn fills one slot from the
 * AssetArchive stream, recording the target's current position as its base. updateAll then nudges
 * each active target with a spring lift or a bounded sideways pulse; for type 2 it keeps a linked
 * body pinned under the target until body 0 comes near. render draws every slot from this state,
 * while stopTrack, isTracking and setPendingId end or query trackers.
 */
package xlarge.dk.progressivemedia.entity;

import xlarge.api.RandomUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.core.LcgRandom;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

/**
 * Animated tracker objects attached to level bodies.
 */
public final class Tracker {

    private static int[] types = null;
    /**
     * Frame counter that selects the animation frame; spawn starts it below 100 at random so
     * trackers don't cycle in step.
     */
    private static int[] ages = null;
    /**
     * Time since the last spring or pulse step, carried over by subtracting the period.
     */
    private static int[] phases = null;
    /**
     * Time accumulated from dt, driving the rotating layer and the blinking middle frame in
     * render.
     */
    private static int[] elapsed = null;
    private static int[] targetIds = null;
    private static int[] linkedIds = null;
    private static boolean[] useSpring = null;
    private static int[] springPeriods = null;
    private static int[] springAmounts = null;
    private static boolean[] isPulsing = null;
    private static int[] pulsePeriods = null;
    private static int[] pulseAmounts = null;
    private static int[] pulseRanges = null;
    private static int[] directions = null;
    private static int[] baseX = null;
    private static int[] baseY = null;
    private static int[] startPhases = null;
    private static boolean[] reverses = null;
    private static boolean[] active = null;
    /**
     * Type 2 counter: 0 while the linked body is pinned, then counts frames up to the reset at
     * 130.
     */
    private static int[] states = null;
    /**
     * Animation cycle for types 1 to 3, stepping through 74 to 80 and back while skipping 78,
     * which render uses for a stopped tracker.
     */
    private static int[] frames = new int[]{74, 75, 76, 77, 79, 80, 79, 77, 76, 75};
    /**
     * Target whose tracker render draws with frames 87 and 92 while Spinner.spin is non-negative;
     * -1 matches no body.
     */
    private static int pendingId = -1;

    /**
     * Loads the textures used by the trackers.
     */
    public static void registerSounds() {
        // Loads textures 74 to 82 and 83 to 92, which covers every frame render draws.
        TextureManager.loadRange(74, 9);
        TextureManager.loadRange(83, 10);
    }

    /**
     * Advances all tracker machines by the frame delta.
     */
    public static void updateAll(float dt) {
        for (int index = 0; index < targetIds.length; index++) {
            if (!active[index]) {
                continue;
            }

            // Advance internal timers used for effects.
            phases[index] += (int) dt;
            elapsed[index] += (int) dt;
            ages[index]++;
            if (useSpring[index]) {
                // Each time the period elapses, the target is lifted by springAmount scaled
                // through FixedMath.multiply with 43253, and the leftover time is kept.
                if (phases[index] >= springPeriods[index]) {
                    PhysicsWorld.posY[targetIds[index]] -= FixedMath.multiply(springAmounts[index], 43253);
                    phases[index] -= springPeriods[index];
                }
            } else if (isPulsing[index]) {
                // A pulse steps the target sideways by pulseAmount. With reverses set, each step
                // has a 2 in 100 chance of flipping direction.
                if (phases[index] >= pulsePeriods[index]) {
                    phases[index] -= pulsePeriods[index];
                    PhysicsWorld.posX[targetIds[index]] += directions[index] * pulseAmounts[index];
                    if (reverses[index] && RandomUtil.nextBelow(100) < 2) {
                        directions[index] = -directions[index];
                    }
                }
                // Leaving baseX ± pulseRange forces the direction back inward, so the target
                // bounces within the range.
                if (PhysicsWorld.posX[targetIds[index]] > baseX[index] + pulseRanges[index]) {
                    directions[index] = -1;
                }
                if (PhysicsWorld.posX[targetIds[index]] < baseX[index] - pulseRanges[index]) {
                    directions[index] = 1;
                }
                // Non-zero types move back toward baseY by a fifth of LevelLoader.scrollY per
                // frame. Type 3 moves a further quarter when its linked id matches
                // Bodies.spriteB[28] and no contact zone is set.
                if (types[index] != 0 && PhysicsWorld.posY[targetIds[index]] != baseY[index]) {
                    int step = LevelLoader.scrollY / 5;
                    if (types[index] == 3 && Bodies.spriteB[28] == linkedIds[index] && LevelLoader.contactZone == -1) {
                        step += LevelLoader.scrollY / 4;
                    }
                    if (PhysicsWorld.posY[targetIds[index]] > baseY[index]) {
                        PhysicsWorld.posY[targetIds[index]] -= BackgroundTiler.toScaledInt(step);
                    } else {
                        int[] posYArr = PhysicsWorld.posY;
                        int targetSlot = targetIds[index];
                        int current = posYArr[targetSlot];
                        posYArr[targetSlot] = current + BackgroundTiler.toScaledInt(step);
                    }
                }
            }

            if (types[index] == 2) {
                int linked = linkedIds[index];
                // Once triggered, the linked body is left free for 100 frames and then shrinks.
                if (states[index] > 0) {
                    states[index]++;
                    if (states[index] > 100) {
                        // Integer division truncates toward zero: states 101 gives radius 10 *
                        // 65536, 129 gives 65536 and 130 gives 0. A radius of 0 resets the body
                        // under the target at radius 655360.
                        int burst = (100 - states[index]) / 3;
                        PhysicsWorld.radius[linked] = (burst + 10) * 65536;
                        if (PhysicsWorld.radius[linked] == 0) {
                            states[index] = 0;
                            PhysicsWorld.radius[linked] = 655360;
                            // The linked body sits two target radii below the target, with
                            // previous equal to current so it carries no displacement.
                            PhysicsWorld.posX[linked] = PhysicsWorld.posX[targetIds[index]];
                            PhysicsWorld.posY[linked] = PhysicsWorld.posY[targetIds[index]] + (PhysicsWorld.radius[targetIds[index]] << 1);
                            PhysicsWorld.prevX[linked] = PhysicsWorld.posX[targetIds[index]];
                            PhysicsWorld.prevY[linked] = PhysicsWorld.posY[targetIds[index]] + (PhysicsWorld.radius[targetIds[index]] << 1);
                        }
                    }
                } else {
                    PhysicsWorld.posX[linked] = PhysicsWorld.posX[targetIds[index]];
                    PhysicsWorld.posY[linked] = PhysicsWorld.posY[targetIds[index]] + (PhysicsWorld.radius[targetIds[index]] << 1);
                    PhysicsWorld.prevX[linked] = PhysicsWorld.posX[targetIds[index]];
                    PhysicsWorld.prevY[linked] = PhysicsWorld.posY[targetIds[index]] + (PhysicsWorld.radius[targetIds[index]] << 1);
                }
                // Body 0 within 1310720 (20.0 in 16.16) of the target's x starts the count. This
                // check runs after the reset, so it can retrigger on the same frame.
                if (states[index] == 0 && PhysicsWorld.posX[0] > PhysicsWorld.posX[targetIds[index]] - 1310720 && PhysicsWorld.posX[0] < PhysicsWorld.posX[targetIds[index]] + 1310720) {
                    states[index]++;
                }
            }
        }
    }

    /**
     * Prepares storage for a given number of tracker entries.
     */
    public static void allocate(int count) {
        targetIds = new int[count];
        linkedIds = new int[count];
        types = new int[count];
        useSpring = new boolean[count];
        springPeriods = new int[count];
        springAmounts = new int[count];
        isPulsing = new boolean[count];
        pulsePeriods = new int[count];
        pulseAmounts = new int[count];
        pulseRanges = new int[count];
        reverses = new boolean[count];
        active = new boolean[count];
        startPhases = new int[count];
        ages = new int[count];
        directions = new int[count];
        baseX = new int[count];
        baseY = new int[count];
        states = new int[count];
        phases = new int[count];
        elapsed = new int[count];
    }

    /**
     * Stops a tracker machine for the given target body.
     */
    public static void stopTrack(int targetId, int linkedId) {
        // Only the first active tracker on this target is handled.
        for (int index = 0; index < targetIds.length; index++) {
            if (targetIds[index] != targetId || !active[index]) {
                continue;
            }
            if (types[index] == 2) {
                // A type 2 tracker whose linked body matches is left running; otherwise its linked
                // body's radius is zeroed.
                if (linkedIds[index] == linkedId) {
                    return;
                }
                PhysicsWorld.radius[linkedIds[index]] = 0;
            }
            // deactivateType subtracts firstSpriteIndex, matching the offset moveObject adds, so
            // paths coded with this body's id stop too.
            PathMover.deactivateType(targetId);
            active[index] = false;
            // Sets bit 1 in the target's physics flags when its tracker stops.
            PhysicsWorld.flags[targetId] |= 1;
            break;
        }
    }

    /**
     * Spawns a tracker attached to existing level objects.
     */
    public static void spawn(int slot, int baseId, int kind) {
        // Fields must be read in exactly this order to stay aligned with the archive. The linked
        // id and type exist only when kind is 5 or more; otherwise both are -1.
        targetIds[slot] = AssetArchive.readUnsignedByte() + baseId;
        linkedIds[slot] = -1;
        types[slot] = -1;
        if (kind >= 5) {
            linkedIds[slot] = AssetArchive.readUnsignedByte() + baseId;
            types[slot] = AssetArchive.readUnsignedByte();
        }
        useSpring[slot] = AssetArchive.readByte() == 1;
        // Times are scaled by 100/3 with integer division, e.g. 30 becomes 1000. Amounts are
        // shifted by 14 and ranges by 16, so a range of 2 is 131072.
        springPeriods[slot] = AssetArchive.readUnsignedShort() * 100 / 3;
        springAmounts[slot] = AssetArchive.readUnsignedShort() << 14;
        isPulsing[slot] = AssetArchive.readByte() == 1;
        pulsePeriods[slot] = AssetArchive.readUnsignedShort() * 100 / 3;
        pulseAmounts[slot] = AssetArchive.readUnsignedShort() << 14;
        pulseRanges[slot] = AssetArchive.readUnsignedShort() << 16;
        reverses[slot] = AssetArchive.readByte() == 1;
        startPhases[slot] = AssetArchive.readUnsignedShort() * 100 / 3;
        active[slot] = true;
        directions[slot] = 1;
        ages[slot] = RandomUtil.nextBelow(100);
        // Base positions come from the target's current position, so spawn must run after that
        // body is placed.
        baseX[slot] = PhysicsWorld.posX[targetIds[slot]];
        baseY[slot] = PhysicsWorld.posY[targetIds[slot]];
        states[slot] = 0;
        phases[slot] = startPhases[slot];
        elapsed[slot] = (int) ((float) LcgRandom.nextShort() / 65535.0F * 1000.0F);
    }

    /**
     * Unloads the textures used by the trackers.
     */
    public static void unregisterSounds() {
        TextureManager.unloadRange(74, 9);
        TextureManager.unloadRange(83, 10);
    }

    public static void setPendingId(int id) {
        pendingId = id;
    }

    /**
     * Renders all trackers using their current phases.
     */
    public static void render() {
        for (int index = 0; index < targetIds.length; index++) {
            int target = targetIds[index];
            // Bodies with a radius under 30000 are not drawn.
            if (PhysicsWorld.radius[target] < 30000) {
                continue;
            }
            float x = Camera.toScreenXf(PhysicsWorld.posX[target], PhysicsWorld.posY[target]);
            float y = Camera.toScreenYf(PhysicsWorld.posX[target], PhysicsWorld.posY[target]);
            if (types[index] == 3 || types[index] == 2 || types[index] == 1) {
                // The frame advances every 5 ages through the 10-entry cycle. A stopped tracker
                // shows frame 78, and the sprite is mirrored when the body moved left.
                int frame = frames[ages[index] / 5 % frames.length];
                if (!active[index]) {
                    frame = 78;
                }
                boolean mirrored = PhysicsWorld.prevX[target] > PhysicsWorld.posX[target];
                // Scale is Camera.scale times radius / 983040, so a radius of 15.0 in fixed point
                // draws at camera scale.
                SpriteRenderer.drawSpriteMirrored(frame, x, y, mirrored, 0.0F, 1.0F, Camera.scale * (PhysicsWorld.radius[target] / 983040.0F));
                continue;
            }
            int topFrame;
            int middleFrame;
            if (target == pendingId && Spinner.spin >= 0.0F) {
                topFrame = 87;
                middleFrame = 92;
            } else {
                middleFrame = 91;
                topFrame = 86;
            }
            // The middle frame shows 88 for the first 200 of every 1600 elapsed units.
            if (elapsed[index] / 200 % 8 == 0) {
                middleFrame = 88;
            }
            // A stopped tracker always uses frames 86 and 89, overriding the choices above.
            if (!active[index]) {
                topFrame = 86;
                middleFrame = 89;
            }
            float scale = Camera.scale * (PhysicsWorld.radius[target] / 983040.0F);
            if (active[index]) {
                // Layers draw bottom to top: rotating frame 90 only while active, then 83, the
                // middle frame and the top frame.
                SpriteRenderer.drawSpriteMirrored(90, x, y, false, elapsed[index] / 850.0F, 1.0F, scale);
            }
            SpriteRenderer.drawSpriteScaled(83, x, y, scale);
            SpriteRenderer.drawSpriteScaled(middleFrame, x, y, scale);
            SpriteRenderer.drawSpriteScaled(topFrame, x, y, scale);
        }
    }

    public static boolean isTracking(int targetId) {
        boolean tracking;

        // Only the first slot on the target decides the answer, even if it is stopped and a later
        // slot is active.
        for (int index = 0; index < targetIds.length; index++) {
            if (targetIds[index] == targetId) {
                tracking = active[index];
                return tracking;
            }
        }

        tracking = false;
        return tracking;
    }
}
