/*
 * Plays keyframed paths loaded per level and moves a physics body, the camera or a scene object
 * along them. initialize reads each path's control points, cumulative distances, per-point hold
 * spans and curve modes from AssetArchive, and activate arms one path. updateAll runs advance on
 * the active paths; advance turns progress into a segment and a fraction t, eases x and y, and
 * passes the point to moveObject. Flag bits: 1 bounces back at the end, 2 loops, 4 starts from the
 * end, 8 holds a start delay, and 16 marks running backward.
 */
package xlarge.dk.progressivemedia.entity;

import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.SceneRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;

public final class PathMover {

    private static int count;
    private static short[] kinds;
    private static float[] progress;
    private static float[] lengths;
    private static short[] flags;
    private static boolean[] active;
    /**
     * Last camera target in 16.16 fixed point, used to measure the camera's movement between
     * calls.
     */
    private static float lastX;
    private static float lastY;
    private static float[][] xControls;
    private static float[][] yControls;
    /**
     * Cumulative arrival distance of each point, scaled by 10 at load and kept strictly
     * increasing.
     */
    private static float[][] distances;
    /**
     * Hold time at each point; advance subtracts these before locating the segment.
     */
    private static float[][] spans;
    /**
     * Per-point curve mode; together with the next point's mode it picks a segment's easing mode.
     */
    private static short[][] curveModes;

    /**
     * Advances every active path mover by the given delta time.
     */
    public static void updateAll(float dt) {
        for (int index = 0; index < count; index++) {
            if (!active[index]) {
                continue;
            }
            advance(index, dt);
        }
    }

    /**
     * Advances a single path mover.
     */
    public static void advance(int index, float dt) {
        if (active[index]) {
            // Advance or reverse progress depending on direction flag.
            if ((flags[index] & 16) > 0) {
                progress[index] -= dt;
            } else {
                progress[index] += dt;
            }
            // Breaking out of this block skips the end handling while the delay runs. The position
            // below is then clamped to t = 0, which keeps the object on its first point.
            delayed:
            {
                // Wait out the start delay before the path begins.
                if ((flags[index] & 8) > 0) {
                    if (progress[index] < 0.0F) {
                        break delayed;
                    }
                    flags[index] &= ~8;
                }

                // Overshoot is reflected when bouncing (length 100, progress 104 gives 96 going
                // back), wrapped when looping (104 gives 4), or else clamped and the path stopped.
                if (progress[index] > lengths[index]) {
                    if ((flags[index] & 1) > 0) {
                        flags[index] |= 16;
                        progress[index] = lengths[index] - (progress[index] - lengths[index]);
                    } else if ((flags[index] & 2) > 0) {
                        progress[index] = progress[index] - lengths[index];
                    } else {
                        progress[index] = lengths[index];
                        active[index] = false;
                    }
                    // On the overshoot frame the object snaps to the last control point. If the
                    // path is still active, the eased position below replaces it.
                    float lastXv = xControls[index][xControls[index].length - 1];
                    float lastYv = yControls[index][yControls[index].length - 1];
                    moveObject(kinds[index], lastXv, lastYv);
                }
                // Handle wrapping at the start of the path.
                if (progress[index] < 0.0F) {
                    // With looping, a reverse-start path either turns forward again (bit 1) or
                    // jumps back to its end. A forward loop reflects off zero and runs forward.
                    if ((flags[index] & 2) > 0) {
                        if ((flags[index] & 4) > 0) {
                            if ((flags[index] & 1) > 0) {
                                flags[index] &= ~16;
                                progress[index] *= -1.0F;
                            } else {
                                progress[index] = lengths[index];
                            }
                        } else {
                            progress[index] = -progress[index];
                            flags[index] &= ~16;
                        }
                    } else if ((flags[index] & 4) > 0 && (flags[index] & 1) > 0) {
                        flags[index] &= ~16;
                        flags[index] &= ~1;
                        progress[index] = 0.0F;
                    } else {
                        progress[index] = 0.0F;
                        active[index] = false;
                    }
                }
                // Unlock camera when a camera path finishes.
                if (!active[index] && (kinds[index] & ~61440) == 4001) {
                    Camera.setLocked(false);
                }
            }

            // Only calculate intermediate position if still active.
            if (active[index]) {
                // Each hold span passed is subtracted so remaining is measured on the distance
                // axis. E.g. distances 0, 100, 200 with a 50 hold at point 1 and progress 180 give
                // remaining 130 in segment 1, so t = 0.3. The seg < length - 2 bound keeps seg + 1
                // in range, so a path needs at least two points.
                float remaining = progress[index] - spans[index][0];
                int seg = 0;
                for (; seg < distances[index].length - 2 && remaining > distances[index][seg + 1]; seg++) {
                    remaining -= spans[index][seg + 1];
                }

                // A value below the segment's start distance means the path is still inside that
                // point's hold, so it is clamped to t = 0 at point seg.
                if (remaining < distances[index][seg]) {
                    remaining = distances[index][seg];
                }
                // Determine easing mode for this segment.
                int mode;
                // Mode 1 when only this point has mode 1 or 3, mode 2 when only the next has mode
                // 2 or 3, otherwise 4; two zero modes give 0.
                if (curveModes[index][seg] == 0 && curveModes[index][seg + 1] == 0) {
                    mode = 0;
                } else {
                    int inA;
                    if (curveModes[index][seg] != 1 && curveModes[index][seg] != 3) {
                        inA = 0;
                    } else {
                        inA = 1;
                    }

                    int inB;
                    if (curveModes[index][seg + 1] != 2 && curveModes[index][seg + 1] != 3) {
                        inB = 0;
                    } else {
                        inB = 1;
                    }
                    if (inA != 0 && inB == 0) {
                        mode = 1;
                    } else if (inA == 0 && inB != 0) {
                        mode = 2;
                    } else {
                        mode = 4;
                    }
                }

                // Strictly increasing distances keep the divisor positive; t is eased over a
                // duration of 1.0.
                float t = (remaining - distances[index][seg]) / (distances[index][seg + 1] - distances[index][seg]);
                float easedX = Easing.ease(mode, xControls[index][seg], xControls[index][seg + 1], t, 1.0F);
                float yStart = yControls[index][seg];
                float[] yArr = yControls[index];
                // seg++ makes yArr[seg] the same next point used for x.
                seg++;
                float easedY = Easing.ease(mode, yStart, yArr[seg], t, 1.0F);
                moveObject(kinds[index], easedX, easedY);
            }
        }
    }

    /**
     * Positions the object driven by a path.
     */
    public static void moveObject(int code, float x, float y) {
        // The 61440 mask splits the code. Its bits pick the target class (0 writes PhysicsWorld or
        // the camera, 4096 writes Objects), and the remaining bits are the id.
        int id = ~61440 & code;
        // Path coordinates become 16.16 fixed point, e.g. 2.5 becomes 163840.
        int px = (int) (x * 65536.0F);
        int py = (int) (65536.0F * y);

        switch (61440 & code) {
            case 0:
                if (id == 4001) {
                    Camera.setLocked(true);
                    // The scroll target is the point plus its movement since the last camera call,
                    // scaled through FixedMath.multiply. lastX and lastY then keep this call's
                    // point.
                    Camera.scrollTowards(FixedMath.multiply(BackgroundTiler.toScaledInt(65536), (int) (px - lastX)) + px,
                            FixedMath.multiply(BackgroundTiler.toScaledInt(65536), (int) (py - lastY)) + py,
                            false);
                    lastX = px;
                    lastY = py;
                    break;
                }
                // Id 4000 maps to slot 0. Other ids are offset by LevelLoader.firstSpriteIndex,
                // which deactivateType subtracts again.
                int slot = (id == 4000 ? -LevelLoader.firstSpriteIndex : id)
                        + LevelLoader.firstSpriteIndex;
                // The drag delta is measured from the old position, so this must run before the
                // position is overwritten.
                if (slot == LevelLoader.contactBody) {
                    shiftObjects(px, py, PhysicsWorld.posX[slot], PhysicsWorld.posY[slot]);
                }

                PhysicsWorld.posX[slot] = px;
                PhysicsWorld.posY[slot] = py;
                // Previous equals current, so the moved body carries no displacement from prev to
                // pos.
                PhysicsWorld.prevX[slot] = px;
                PhysicsWorld.prevY[slot] = py;
                if (PhysicsWorld.group[slot] >= 0) {
                    SceneRenderer.scrollTo(PhysicsWorld.group[slot], px, py);
                    break;
                }
                break;
            case 4096:
                // Applies the same drag rule as the contact body, keyed on the contact zone's
                // object id.
                if (id == LevelLoader.contactZone) {
                    shiftObjects(px, py, Objects.centerX[id], Objects.centerY[id]);
                }
                Objects.centerX[id] = px;
                Objects.centerY[id] = py;
                if (Objects.spriteIds[id] >= 0) {
                    SceneRenderer.scrollTo(Objects.spriteIds[id], px, py);
                }
        }
    }

    /**
     * Prepares a path to play from its start or end depending on the
     * reverse flag.
     */
    public static void activate(int index, int kind, int delay, float speed) {
        // The delay argument is stored as the flag bits, and kind is truncated to a short.
        kinds[index] = (short) kind;
        flags[index] = (short) delay;
        active[index] = true;
        // A reverse-start path begins at its full length moving backward. Otherwise progress
        // starts at -10 * speed, so a speed of 3 waits 30 time units on the first point.
        if ((flags[index] & 4) > 0) {
            progress[index] = lengths[index];
            flags[index] |= 16;
        } else {
            progress[index] = -10.0F * speed;
        }
        // Bit 8 makes advance hold the first point until progress reaches zero; for a reverse
        // start it clears on the first advance.
        if (speed != 0.0F) {
            flags[index] |= 8;
        }
        if ((~61440 & kind) == 4000) {
            // For code 4000, the Spinner is placed at the path's first control point in fixed
            // point.
            Spinner.setPosition((int) (xControls[index][0] * 65536.0F), (int) (yControls[index][0] * 65536.0F));
        }
    }

    /**
     * Moves bodies 0 through 8 by the delta only when |dx| + |dy| is under 1966080 (30.0 in
     * 16.16), so larger jumps leave them in place.
     */
    private static void shiftObjects(int x, int y, int refX, int refY) {
        int dx = x - refX;
        int dy = y - refY;
        if (Math.abs(dx) + Math.abs(dy) < 1966080) {
            for (int i = 0; i < 9; i++) {
                PhysicsWorld.posX[i] += dx;
                PhysicsWorld.posY[i] += dy;
                PhysicsWorld.prevX[i] += dx;
                PhysicsWorld.prevY[i] += dy;
            }
        }
    }

    /**
     * Enables or disables looping for a particular path.
     */
    public static void setLooping(int index, boolean looping) {
        if (looping) {
            flags[index] |= 2;
        } else {
            flags[index] &= ~2;
        }
    }

    public static boolean isActive(int index) {
        return active[index];
    }

    /**
     * Stops any path that moves the given object.
     */
    public static void deactivateType(int kind) {
        // The stored code is compared whole, so only paths whose code is exactly the id with no
        // class bits stop. E.g. firstSpriteIndex + 5 stops paths coded 5.
        int id = kind - LevelLoader.firstSpriteIndex;
        for (int i = 0; i < count; i++) {
            if (active[i] && kinds[i] == (short) id) {
                active[i] = false;
            }
        }
    }

    /**
     * Activates or deactivates a path manually.
     */
    public static void setActive(int index, boolean value) {
        active[index] = value;
    }

    /**
     * Loads all path definitions from the level asset.
     */
    public static void initialize(int level) {
        // The old tables are dropped before new ones sized by the archive's count byte are
        // allocated.
        count = 0;
        kinds = null;
        flags = null;
        progress = null;
        lengths = null;
        active = null;
        xControls = null;
        yControls = null;
        distances = null;
        spans = null;
        kinds = new short[count = AssetArchive.readByte()];
        flags = new short[count];
        progress = new float[count];
        lengths = new float[count];
        active = new boolean[count];
        xControls = new float[count][];
        yControls = new float[count][];
        distances = new float[count][];
        spans = new float[count][];
        curveModes = new short[count][];

        for (int index = 0; index < count; index++) {
            byte pointCount = AssetArchive.readByte();
            xControls[index] = new float[pointCount];
            yControls[index] = new float[pointCount];
            distances[index] = new float[pointCount];
            spans[index] = new float[pointCount];
            curveModes[index] = new short[pointCount];
            lengths[index] = 0.0F;

            // Each point reads x, y and distance, then a span only from level 10 and a curve mode
            // only from level 13. The level passed in must match the asset's layout.
            for (int p = 0; p < pointCount; p++) {
                xControls[index][p] = AssetArchive.readShort();
                yControls[index][p] = AssetArchive.readShort();
                distances[index][p] = AssetArchive.readShort() * 10;
                // Forcing each distance above the previous one keeps segment widths non-zero for
                // the t division in advance.
                if (p > 0 && distances[index][p] <= distances[index][p - 1]) {
                    distances[index][p] = distances[index][p - 1] + 1.0F;
                }
                if (level >= 10) {
                    spans[index][p] = AssetArchive.readShort() * 10;
                } else {
                    spans[index][p] = 0.0F;
                }
                if (level >= 13) {
                    curveModes[index][p] = AssetArchive.readShort();
                } else {
                    curveModes[index][p] = 0;
                }

                lengths[index] += spans[index][p];
            }

            // Total length is the last distance plus every hold span, e.g. 200 plus holds of 50
            // gives 250. This is the largest progress before end handling.
            lengths[index] = distances[index][pointCount - 1] + lengths[index];
        }
    }
}
