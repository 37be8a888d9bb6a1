/*
 * Plays one randomly chosen timeline effect as a transition that switches the scene halfway
 * through. loadEffects must run before start, which picks an effect and stores the target state
 * and parameter. After that, update advances the effect by the frame step each frame, and draw
 * renders it until 1000 ms have passed.
 */
package zallavel.dk.progressivemedia.particles;

import zallavel.dk.progressivemedia.animation.Timeline;
import zallavel.dk.progressivemedia.rflib.core.SceneController;
import zallavel.render.RandomUtil;
import zallavel.render.FrameSpeed;

public final class EffectPlayer {
    private static Timeline[] effects;
    private static Timeline current;
    private static boolean active;
    private static int elapsed;
    private static int nextState;
    private static int nextParam;

    public static void start(int state, int param) {
        int pick = RandomUtil.randomInt(effects.length);
        nextState = state;
        nextParam = param;
        elapsed = 0;
        active = true;
        current = effects[pick % effects.length];
        current.reset(0);
    }

    /**
     * Returns true from start through the frame that crosses 500 ms, then false. For example, with
     * elapsed at 480 and a 33 ms step, the effect advances exactly 20, fires setState and pins
     * elapsed at 500, so the remaining 13 ms are dropped.
     */
    public static boolean update() {
        if (current == null) return false;

        int step = (int) FrameSpeed.get();

        // Fires the scene callback once when the effect reaches its 500 ms midpoint.
        if (active && elapsed + step >= 500) {
            current.advance(500 - elapsed);
            active = false;
            elapsed = 500;
            SceneController.setState(nextState, nextParam);
            return true;
        }

        current.advance(step);
        elapsed += step;

        // Past 1000 the effect ends, so update returns false and draw draws nothing.
        if (elapsed >= 1000) {
            current = null;
        }

        return active;
    }

    public static void draw() {
        if (current != null) {
            current.draw();
        }
    }

    public static void loadEffects() {
        short[] indices = {-5340};
        effects = new Timeline[indices.length];

        for (int i = 0; i < effects.length; i++) {
            effects[i] = Timeline.load(indices[i]);
            effects[i].loadTextures();
        }
    }
}
