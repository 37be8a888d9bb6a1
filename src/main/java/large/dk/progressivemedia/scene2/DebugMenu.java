/*
 * Lets the user step through emitter systems 0 to 20 and preview the chosen one over a grey
 * background whose brightness can be changed. update runs once per frame: it fills the screen,
 * applies key presses to the background grey, the selection and the effect clock, then plays the
 * selected emitter at time scroll. reset loads sprite set 2 and the emitter presets and puts the
 * selection back to 0, but leaves scroll and the background as they were.
 */
package large.dk.progressivemedia.scene2;

import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.engine.ScreenFill;
import large.engine.Text;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.rflib.engine.FrameLimiter;
import large.dk.progressivemedia.rflib.input.KeyState;

public final class DebugMenu {
    public static void update() {
        ScreenFill.setColor(background);
        ScreenFill.fill();

        // brighten or darken the grey background
        if (KeyState.isPressed(32)) {
            // Example: 0x888888 has low byte 136; plus 16 gives 152, capped at 255, then copied
            // into all three colour channels so the colour stays grey.
            int n = MathUtil.min(255, (background & 0xff) + 16);
            background = n + ((n << 16) + (n << 8));
        }

        if (KeyState.isPressed(64)) {
            int n = MathUtil.max(0, (background & 0xff) - 16);
            background = n + ((n << 16) + (n << 8));
        }

        if (KeyState.isPressed(17)) {
            selection = (selection + 1) % 21;
        }

        if (KeyState.isPressed(8)) {
            // Adding 21 before the modulo keeps the result non-negative, so stepping back from 0
            // wraps to 20.
            selection = (selection - 1 + 21) % 21;
        }

        if (KeyState.isPressed(2)) {
            scroll = 0;
        }

        Text.draw(20, 40, "System: " + selection, 2);
        Emitter.play(selection, scroll, 400, 240);
        // scroll grows every frame and is zeroed only by key 2, which restarts the previewed
        // effect.
        scroll += FrameTimer.tick();
        FrameLimiter.limitFrameRate();
    }

    public static void reset() {
        SpriteTable.loadSprite(2);
        Emitter.initPresets();
        selection = 0;
    }

    private static float scroll;

    private static int selection;

    private static int background = 0x888888;
}
