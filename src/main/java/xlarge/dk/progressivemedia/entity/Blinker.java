package xlarge.dk.progressivemedia.entity;

/**
 * Animates zones of {@link Objects} that repeatedly grow to a maximum half
 * size, hold, shrink back to their start size and hold again.
 */
public final class Blinker {
    /** {@link Objects} index of each animated zone. */
    private static int[] ids;
    /** Half width at registration; the lower limit while shrinking. */
    private static int[] startX;
    /** Half width upper limit while growing. */
    private static int[] maxX;
    /** Half height at registration; the lower limit while shrinking. */
    private static int[] startY;
    /** Half height upper limit while growing. */
    private static int[] maxY;
    /** Per-tick growth/shrink amount, scaled before it is applied. */
    private static int[] step;
    /** Number of ticks to hold before each change of direction. */
    private static int[] holdTime;
    /**
     * Animation state: positive values count down a hold at the start size,
     * values below -1 count up a hold at the maximum size, 0 grows and -1
     * shrinks.
     */
    private static int[] timer;

    /** Advances every animated zone by one tick. */
    public static void tick() {
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            // A positive timer holds at the start size for that many ticks, then reaches 0 and
            // growing begins.
            if (timer[i] > 0) {
                timer[i]--;
            } else if (timer[i] < -1) {
                timer[i]++;
            } else if (timer[i] == 0) {// grow
                // Both axes use the same step but are clamped separately, so one can wait at its
                // limit while the other catches up.
                Objects.halfWidth[id] += xlarge.dk.progressivemedia.game.BackgroundTiler.toScaledInt(step[i]);
                Objects.halfHeight[id] += xlarge.dk.progressivemedia.game.BackgroundTiler.toScaledInt(step[i]);
                if (Objects.halfWidth[id] > maxX[i]) {
                    Objects.halfWidth[id] = maxX[i];
                }
                if (Objects.halfHeight[id] > maxY[i]) {
                    Objects.halfHeight[id] = maxY[i];
                }
                // The direction changes only when both half sizes sit exactly on their limits.
                if (Objects.halfWidth[id] == maxX[i] && Objects.halfHeight[id] == maxY[i]) {
                    // Hold at maximum: holdTime 30 stores -31, which counts up to -1 in 30 ticks,
                    // and then shrinking begins.
                    timer[i] = -holdTime[i] - 1;
                }
            } else if (timer[i] == -1) {// shrink
                Objects.halfWidth[id] -= xlarge.dk.progressivemedia.game.BackgroundTiler.toScaledInt(step[i]);
                Objects.halfHeight[id] -= xlarge.dk.progressivemedia.game.BackgroundTiler.toScaledInt(step[i]);
                if (Objects.halfWidth[id] < startX[i]) {
                    Objects.halfWidth[id] = startX[i];
                }
                if (Objects.halfHeight[id] < startY[i]) {
                    Objects.halfHeight[id] = startY[i];
                }
                if (Objects.halfWidth[id] == startX[i] && Objects.halfHeight[id] == startY[i]) {
                    // holdTime 0 sets the timer to 0, so growing restarts on the next tick with no
                    // hold.
                    timer[i] = holdTime[i];
                }
            }
        }
    }

    /** Allocates the animation arrays for {@code size} zones. */
    public static void allocate(int size) {
        ids = new int[size];
        startX = new int[size];
        maxX = new int[size];
        startY = new int[size];
        maxY = new int[size];
        step = new int[size];
        holdTime = new int[size];
        timer = new int[size];
    }

    /**
     * Registers zone {@code length} in slot {@code newID}: sets its kind to 2,
     * records its current half sizes as the start size and stores the maximum
     * half sizes ({@code start}, {@code end}), the step, the hold time and the
     * initial state.
     */
    public static void setAnim(int newID, int length, int start, int end, int duration, int delay, int mode) {
        // Kind 2 is not 32, so checkCollisions pushes bodies out of this zone as it grows.
        Objects.kinds[length] = 2;
        ids[newID] = length;
        startX[newID] = Objects.halfWidth[length];
        maxX[newID] = start;
        startY[newID] = Objects.halfHeight[length];
        maxY[newID] = end;
        step[newID] = duration;
        holdTime[newID] = delay;
        // mode sets the start state by the same rules as timer: 0 grows, -1 shrinks, and a
        // positive value holds at the start size.
        timer[newID] = mode;
    }

    /** Drops all animation arrays. */
    public static void clear() {
        ids = null;
        startX = null;
        maxX = null;
        startY = null;
        maxY = null;
        step = null;
        holdTime = null;
        timer = null;
    }
}
