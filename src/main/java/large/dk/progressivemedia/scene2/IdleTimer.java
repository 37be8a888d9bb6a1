/*
 * Counts frame time while no effect is playing and, once more than 2500 has built up, starts
 * effect 1; reset zeroes the count and ensures texture 252.
 */
package large.dk.progressivemedia.scene2;

import large.engine.FrameTimer;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;

public final class IdleTimer {

    public static void update() {
        if (!EffectPlayer.update()) {
            elapsed += FrameTimer.tick();
            if (elapsed > 2500) {
                EffectPlayer.start(1, 0);
            }
        }
    }

    public static void reset() {
        SpriteSheet.ensureTexture(252);
        elapsed = 0;
    }

    private static float elapsed;
}
