package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.rflib.util.LcgRandom;
import normal.dk.progressivemedia.rflib.util.TrigTable;

public final class DebrisSpawner {

    // Manages spawned pieces that are launched outward from an origin point.
    //
    // Each spawner controls a contiguous run of body indices [loopStarts[i], loopEnds[i])
    // and cycles through them, re-spawning each one at baseX/Y using the parameters below.

    public static float clock;

    public static int[]   baseX;        // spawn origin X for spawner i
    public static int[]   baseY;        // spawn origin Y for spawner i
    public static int[]   loopStarts;   // first body index managed by spawner i
    public static int[]   spawnCursors; // current body index being spawned in round-robin
    public static int[]   loopEnds;     // one past last body index for spawner i
    public static int[]   lifetimes;    // ticks between respawns (multiplied by 17 for actual cooldown)
    /**
     * The -1 marks a spawner that has not started yet. On its first update the relative spawn time
     * becomes an absolute clock time.
     */
    public static float[] cooldowns;    // per-spawner cooldown timer; -1 = start time not yet set
    public static int[]   startMasses;  // radius assigned to each freshly spawned body
    public static int[]   angleBases;   // minimum launch angle in degrees
    public static int[]   angleSpans;   // random angle range added on top of angleBases
    public static int[]   offsetBases;  // minimum distance from origin (in fixed-point)
    public static int[]   offsetSpans;  // random distance range
    public static float[] spawnTimes;   // game-clock timestamp before which no spawn occurs

    // Advances all spawners. For each spawner whose start time has been reached,
    // decrements the cooldown; once it runs out, the current body shrinks by a
    // quarter each tick until its radius falls below 65536, then it is relaunched
    // from (baseX, baseY) at a random angle and distance within the configured ranges.
    // The body's previousX/Y are set one step back along the launch direction,
    // so the integration starts it moving that way immediately.
    public static void update(float dt) {
        clock += dt;
        for (int i = 0; i < loopStarts.length; i++) {
            if (cooldowns[i] == -1) {
                // Until this point spawnTimes holds a delay relative to the clock.
                spawnTimes[i] += clock;
                cooldowns[i] = 0;
            } else if (clock > spawnTimes[i]) {
                cooldowns[i] -= dt;
                if (cooldowns[i] == -1) cooldowns[i] = -2f;
                if (cooldowns[i] < 0) {
                    int bodyIdx = spawnCursors[i];
                    // Integer quarter-shrink each tick, for example 100000 → 75000 → 56250, which
                    // is below 65536 and so relaunches.
                    Bodies.radii[bodyIdx] -= Bodies.radii[bodyIdx] / 4;
                    if (Bodies.radii[bodyIdx] < 65536) {
                        cooldowns[i] = lifetimes[i] * 17f;
                        Bodies.alive[bodyIdx] = true;
                        Bodies.flags[bodyIdx] |= 4;
                        Bodies.radii[bodyIdx] = startMasses[i];
                        Bodies.xs[bodyIdx] = baseX[i];
                        Bodies.ys[bodyIdx] = baseY[i];
                        // Both spans must be non-zero, because % by zero throws
                        // ArithmeticException. The angle is wrapped into 0-359 for TrigTable.
                        int spread = offsetBases[i] + LcgRandom.nextShort() % offsetSpans[i];
                        int angle = (angleBases[i] + LcgRandom.nextShort() % angleSpans[i]) % 360;
                        // Setting the previous position one offset back gives the body that offset
                        // as its first-step velocity, with sine on x and cosine on y.
                        Bodies.previousXs[bodyIdx] = baseX[i] - (TrigTable.getSin(angle) >> 6) * spread;
                        Bodies.previousYs[bodyIdx] = baseY[i] - spread * (TrigTable.getCos(angle) >> 6);
                        spawnCursors[i]++;
                        // The cursor wraps within [loopStarts, loopEnds), so it must start inside
                        // that range.
                        if (spawnCursors[i] >= loopEnds[i]) spawnCursors[i] = loopStarts[i];
                    }
                }
            }
        }
    }
}
