/*
 * Screen where the player picks tilt or key controls by pressing one of two sprite buttons, which
 * render draws with a caption each over a slowly scrolling tiled background. update ignores input
 * while an effect plays; a choice sets UnitFlags.skipRender, saves state, logs an analytics event
 * and starts the next effect. setKeysPreferred is called before the screen is shown: it loads
 * sprite set 11 and decides which effect follows a choice.
 */
package large.dk.progressivemedia.scene2;

import com.flurry.android.FlurryAgent;

import large.engine.FrameTimer;
import large.engine.Text;
import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.game.Stats;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.storage.SaveState;
import large.dk.progressivemedia.rflib.tables.StringTable;

public final class InputModeScreen { 

    public static void update() {
        if (!EffectPlayer.update()) {
            scrollX += FrameTimer.tick();

            // 0x80000001 is the id of the sprite drawn at x 600 in render, with string 4063241
            // beside it.
            if (KeyState.isPressed(0x80000001)) {
                EffectTriggers.triggerBurst14();
                UnitFlags.skipRender = true;
                SaveState.save();
                FlurryAgent.logEvent("Controls: Tilt");

                // When keysPreferred is true, effect 1 starts; otherwise effect 4 starts with the
                // selected index passed through Stats.toTens.
                if (keysPreferred) {
                    EffectPlayer.start(1, 0);
                } else {
                    EffectPlayer.start(4, Stats.toTens(UnitFlags.selectedIndex));
                }
            }

            if (KeyState.isPressed(0x80000002)) {
                EffectTriggers.triggerBurst14();
                UnitFlags.skipRender = false;
                SaveState.save();
                FlurryAgent.logEvent("Controls: Keys");

                if (keysPreferred) {
                    EffectPlayer.start(1, 0);
                } else {
                    EffectPlayer.start(4, Stats.toTens(UnitFlags.selectedIndex));
                }
            }
        }
    }

    public static void setKeysPreferred(int n) { SpriteTable.loadSprite(11);
                                                 // Only the value 1 counts as preferred; any other
                                                 // value clears the flag.
                                                 keysPreferred = n == 1; }

    public static void render() {
        // The background moves at 0.3 of elapsed time and wraps every 768 units; for example,
        // scrollX 3000 gives 900, and 900 mod 768 is 132, so it is drawn at x -132.
        OverlayPainter.drawTiledBackground(-(float) ((int) ((scrollX * 0.3f)) % 768), 0f);
        Text.draw(0x50, 0x48, 0x280, 0x1e0,
                  StringTable.getString(4063239), 0, 9999, true);
        OverlayPainter.drawSprite(420, 11, 0x80000001, 600f, 288f);
        Text.draw(423f, 376.5f, 354f, 177f, StringTable.getString(4063241), 0, 9999, true);
        OverlayPainter.drawSprite(419, 11, 0x80000002, 200f, 288f);
        Text.draw(23f, 376.5f, 354f, 177f,
                  StringTable.getString(4063240), 0, 9999, true);
    }

    private static float scrollX;

    private static boolean keysPreferred;
}
