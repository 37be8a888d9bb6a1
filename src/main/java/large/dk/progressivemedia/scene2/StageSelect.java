/*
 * Stage screen showing up to ten slots for the stage chosen by open, over that stage's background
 * from stageData with a numbered title and the stage label. Each frame, update animates the bottom
 * sprite. Unless an effect is playing, it then starts effect 0 for a pressed visited slot, effect
 * 6 for the cutscene button or effect 4 for key 4, each also starting the slide-out. Drawing comes
 * next. open must run first: it loads stageData once, sets the stage index, resets the slide and
 * plays that stage's music track.
 */
package large.dk.progressivemedia.scene2;

import com.flurry.android.FlurryAgent;

import large.engine.FrameTimer;
import large.engine.Sprite;
import large.engine.Text;
import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.game.Stats;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.rflib.engine.FrameLimiter;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.input.TouchInput;
import large.dk.progressivemedia.rflib.storage.BfcFile;
import large.dk.progressivemedia.rflib.tables.StringTable;
import large.dk.progressivemedia.rflib.texture.FontTable;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;

public final class StageSelect { 

    public static void update() {
        // phase 0 slides the back button in, phase 2 slides it out again
        switch (phase) {
            case 0:
                slideOffset += FrameTimer.tick();
                if (slideOffset >= slideLimit) {
                    slideOffset = slideLimit;
                    phase = 1;
                }
                break;

            case 2:
                slideOffset -= FrameTimer.tick();
                if (slideOffset <= 0) {
                    slideOffset = 0;
                }
                break;

        }

        if (!EffectPlayer.update()) {
            for (int i = 0; i < keyCodes.length; i++) {
                // A slot reacts only if its composed index is visited; effect 0 receives that
                // index plus one.
                if (KeyState.isPressed(keyCodes[i])
                    && UnitFlags.isVisited(Stats.compose(stageIndex, i))) {
                    EffectTriggers.triggerBurst14();
                    EffectPlayer.start(0, Stats.compose(stageIndex, i) + 1);
                    phase = 2;
                }
            }

            if (KeyState.isPressed(0x80080000)) {
                EffectTriggers.triggerBurst14();
                EffectPlayer.start(6, stageIndex);
                FlurryAgent.logEvent("Pressed Cutscene");
                phase = 2;
            }

            if (KeyState.isPressed(4)) {
                EffectTriggers.triggerBurst14();
                EffectPlayer.start(4, stageIndex);
                phase = 2;
            }
        }

        // stageIndex selects the background entry in stageData, so it must be a valid index from
        // open.
        OverlayPainter.drawFitted(stageData[stageIndex]);
        String s = StringTable.getString(4063237) + " "
                   + (stageIndex + 1);
        Text.draw(400 - FontTable.measureWidth(s, 0) / 2, 44, s, 0);
        s = Stats.getLabel(stageIndex);
        Text.draw(400 - FontTable.measureWidth(s, 0) / 2, 76, s, 0);

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 5; j++) {
                // Slots form 2 rows of 5: x runs in steps of 133.3 from 133.3 to 666.7, and y is
                // (row + 2.3) * 96, giving 220.8 and 316.8.
                float x = (j + 1) * 133.33333f, y = (i + 2.3f) * (
                    480 / 5);
                int idx = i * 5 + j;

                // Slots whose composed index is not below Stats.getRaw() are not drawn; visited
                // ones get a button, and unvisited ones get sprite 395.
                if (Stats.compose(stageIndex, idx) < Stats.getRaw()) {
                    if (UnitFlags.isVisited(Stats.compose(stageIndex, idx))) {
                        OverlayPainter.drawScaledSprite(394, 4, keyCodes[i * 5 + j], x, y,
                                                   1f, 12f / 10);

                        if (UnitFlags.isHidden(Stats.compose(stageIndex, idx))) {
                            Sprite.draw(411, x, y);
                        }

                        if (UnitFlags.isMarked(Stats.compose(stageIndex, idx))) {
                            Sprite.draw(397, x, y);
                        }

                        // The label is the 1-based slot number, centred 26 units above the slot.
                        s = "" + (idx + 1);
                        Text.draw(x - FontTable.measureWidth(s, 4) / 2, y - 26, s, 4);
                    } else {
                        Sprite.draw(395, x, y);
                    }
                }
            }
        }

        OverlayPainter.drawScaledSprite(0x19a, 4, 0x80080000,
                                   756.8f, 45.600002f, 1f, 3f / 2);
        OverlayPainter.drawScaledSprite(393, 4, 4, 67.2f,
                                   ScriptRunner.easeInterpolate(2, 480 + 76f, 426.8f, slideOffset,
                                                                slideLimit), 1, 2);

        FrameLimiter.limitFrameRate();
    }

    public static void open(int n) {
        // 0x5510/4400 is integer division: 21776/4400 = 4.
        SpriteTable.loadSprite(0x5510 / 4400);
        TouchInput.clearStates();
        // 201 - 170 passes 31.
        SpriteSheet.unloadRange(134, 201 - 170);
        // The file is read only on the first open; later opens reuse the cached array.
        if (stageData == null) {
            stageData = BfcFile.readIntArray((short) 0x5462);
        }

        stageIndex = n;
        slideOffset = 0f;
        phase = 0;
        MusicPlayer.playTrack(stageIndex);
    }

    private static float slideOffset;
    private static float slideLimit = 400f;
    private static int phase;
    private static int stageIndex;

    // button ids of the ten stage slots
    private static int[] keyCodes = {
        0x80000001, 0x80000002, 0x80000004,
        0x80000008, 0x80000010, 0x80000020,
        0x80000040, 0x80000080, 0x80000100,
        0x80000200
    };

    private static int[] stageData;
}
