package xlarge.dk.progressivemedia.effects.particles;

import xlarge.api.FrameSpeed;
import xlarge.api.RandomUtil;
import xlarge.dk.progressivemedia.game.timeline.Timeline;
import xlarge.dk.progressivemedia.rflib.timing.GameLoop;

/**
 * Transition effect: plays one randomly chosen timeline for 1000 time units
 * and switches the stage when it reaches 500.
 */
public final class EffectScheduler {

    private static Timeline[] emitters;
    private static Timeline current;
    private static boolean active;
    private static int elapsed;
    private static int startX;
    private static int startY;

    /** Starts a random effect; {@code x} and {@code y} are passed on at its midpoint. */
    public static void start(int x, int y) {
        // loadEmitters must run first so the table exists.
        int idx = RandomUtil.nextBelow(emitters.length);
        startX = x;
        startY = y;
        elapsed = 0;
        active = true;
        // The modulo keeps the index inside the table.
        current = emitters[idx % emitters.length];
        current.seek(0);
    }

    /**
     * Advances the current effect. Returns true while it has not passed its
     * midpoint, including the frame on which the stage is switched.
     */
    public static boolean update() {
        if (current == null) {
            return false;
        }
        // Frame speed is truncated to whole units.
        int dt = (int) FrameSpeed.getFrameSpeed();
        // Clips the step so the timeline lands exactly on 500. Example: elapsed 480 and dt 40
        // advance by 20. Clearing active makes the stage switch happen once.
        if (active && dt + elapsed >= 500) {
            current.advance(500 - elapsed);
            active = false;
            elapsed = 500;
            GameLoop.setStage(startX, startY);
            return true;
        }
        current.advance(dt);
        elapsed += dt;
        // Once 1000 is reached, update returns false and render draws nothing.
        if (elapsed >= 1000) {
            current = null;
        }
        return active;
    }

    public static void render() {
        if (current != null) {
            current.drawAll();
        }
    }

    /** Loads the effect timelines. */
    public static void loadEmitters() {
        // The table holds one entry, so start always picks index 0.
        short[] packed = {-5340};
        emitters = new Timeline[packed.length];
        for (int i = 0; i < emitters.length; i++) {
            emitters[i] = Timeline.parse(packed[i]);
            emitters[i].fireBackward();
        }
    }
}
