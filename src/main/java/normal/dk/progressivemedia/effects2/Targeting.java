/*
 * Each update picks the nearest candidate body within its range of body 0 and turns Walker toward
 * it. Positions are compared in whole units (shifted right by 16). While a target is held, aimX
 * and aimY hold a direction of length 0.61 scaled by 65536, and Walker's direction index and
 * lastDirection follow the dominant axis. Projectiles strengths 12 to 15 are rewritten from
 * Walker.hitBoxes. When no candidate is in range, the target is dropped and the saved direction
 * goes back through LevelLoader.setDirection. draw plays a particle effect sized by each
 * candidate's reach.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.world.Camera;
import normal.util.MathUtil;

public final class Targeting {
    private static int[] candidates;
    private static int[] rangesSq;
    private static int[] offsets;
    private static float time;
    private static int target = -1;
    private static int aimX = -1;
    private static int aimY = -1;
    private static int savedX = -1;
    private static int savedY = -1;

    public static int getAimY() {
        return aimY;
    }

    public static void update(float frames) {
        if (candidates == null || candidates.length <= 0) {
            return;
        }

        time += frames;
        int walkerX = Bodies.xs[0] >> 16;
        int walkerY = Bodies.ys[0] >> 16;
        int bestDist = Integer.MAX_VALUE;
        boolean hadTarget = target != -1;

        for (int i = 0; i < candidates.length; i++) {
            int body = candidates[i];
            int dx = (Bodies.xs[body] >> 16) - walkerX;
            int dy = (Bodies.ys[body] >> 16) - walkerY;
            int dsq = dx * dx + dy * dy;

            // Range is inclusive, and the strict < keeps the earlier candidate on equal distances;
            // target changes only when some candidate is in range.
            if (dsq <= rangesSq[i] && dsq < bestDist) {
                target = body;
                bestDist = dsq;
            }
        }

        if (bestDist != Integer.MAX_VALUE) {
            int tdx = (Bodies.xs[target] >> 16) - walkerX;
            int tdy = (Bodies.ys[target] >> 16) - walkerY;
            // When the target shares body 0's whole-unit position, invLen is infinite and nx and
            // ny are NaN, so aimX and aimY cast to 0 and dirIndex falls to 0.
            float invLen = 1.0f / MathUtil.sqrt(tdx * tdx + tdy * tdy);
            float nx = tdx * invLen * 0.61f;
            float ny = tdy * invLen * 0.61f;

            // Recorded when a target is first taken and handed to setDirection once it is lost.
            // tryAim overwrites these values.
            if (!hadTarget) {
                savedX = LevelLoader.lastX;
                savedY = LevelLoader.lastY;
            }
            aimX = (int) (nx * 65536.0f);
            aimY = (int) (ny * 65536.0f);

            // Horizontal wins only when strictly larger: 3 for negative x, 2 otherwise; a vertical
            // or tied case gives 1 for negative y, else 0.
            if (Math.abs(nx) > Math.abs(ny)) {
                if (nx < 0.0f) {
                    Walker.dirIndex = 3;
                } else {
                    Walker.dirIndex = 2;
                }
            } else if (ny < 0.0f) {
                Walker.dirIndex = 1;
            } else {
                Walker.dirIndex = 0;
            }

            Walker.lastDirection = Walker.turnOrder[Walker.dirIndex];

            if (Projectiles.strengths != null && Projectiles.strengths.length >= 16) {
                for (int i = 0; i < 4; i++) {
                    // Example: a hitBoxes value of 4 gives 4 * 25000 / 10 = 10000; the length
                    // check keeps slots 12 to 15 in bounds.
                    Projectiles.strengths[i + 12] = Walker.hitBoxes[Walker.dirIndex][i] * 25000 / 10;
                }
            }
        }

        if (bestDist == Integer.MAX_VALUE && target != -1) {
            target = -1;
            LevelLoader.setDirection(savedX, savedY);
        }
    }

    public static void init(int s) {
        candidates = new int[s];
        rangesSq = new int[s];
        offsets = new int[s];
        target = -1;
    }

    public static void addCandidate(int idx, int object, int range) {
        candidates[idx] = object;
        // offsets keeps radius plus range shifted by 16 for draw's scale, while rangesSq uses
        // whole units to match update. Example: radius 3 << 16 and range 5 give totalRange 8 and
        // rangesSq 64.
        offsets[idx] = Bodies.radii[object] + (range << 16);
        int totalRange = (Bodies.radii[object] >> 16) + range;
        rangesSq[idx] = totalRange * totalRange;
    }

    /**
     * Only while a target is held, replaces the direction restored when it is lost; the result
     * says whether it was taken.
     */
    public static boolean tryAim(int x, int y) {
        if (target == -1) {
            return false;
        }
        savedX = x;
        savedY = y;
        return true;
    }

    public static int getAimX() {
        return aimX;
    }

    public static void draw() {
        if (candidates == null || candidates.length <= 0) {
            return;
        }
        for (int i = 0; i < candidates.length; i++) {
            int body = candidates[i];
            float x = Camera.toScreenXExact(Bodies.xs[body], Bodies.ys[body]);
            float y = Camera.toScreenYExact(Bodies.xs[body], Bodies.ys[body]);
            // Scale is twice the candidate's reach in screen units over 100.
            float scale = Camera.scaleToScreen(offsets[i] * 2) / 100.0f;
            ParticleEmitter.playScaled(7, time, x, y, Camera.getRotation(), scale, Camera.zoom);
        }
    }

    public static boolean hasTarget() {
        return target != -1;
    }
}
