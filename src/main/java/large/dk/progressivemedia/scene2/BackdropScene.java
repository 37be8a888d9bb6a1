/*
 * Plays a timed tour over a two-column grid of animated layers read from a data record, then
 * starts an effect once the last stage has run. start() reads the record, builds the layers and
 * their labels and swaps the shared timeline unit scale. update() runs each frame: it advances the
 * stage clock, pans the view from the previous grid cell to the current one and draws the cells
 * that overlap the screen. dispose() releases the textures and restores the saved scale. All state
 * is static, so start() must run before update() or dispose().
 */
package large.dk.progressivemedia.scene2;

import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.timeline.Timeline;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.rflib.engine.FrameLimiter;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.storage.BfcFile;
import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.engine.Sprite;

public final class BackdropScene {

    /**
     * One timeline per grid cell; layer i is drawn in column i % 2, row i / 2.
     */
    private static Timeline[] layers;
    /**
     * Labels are tied to a layer through their id; the array holds three slots per layer, and
     * slots start() does not fill stay null.
     */
    private static Label[]     markers;
    private static int    current;
    /**
     * A layer is set here once its stage's pan is over, and only those layers advance their
     * animation.
     */
    private static boolean[] revealed;

    /**
     * The current stage is the grid cell being viewed; prevStage is the cell the pan starts from.
     */
    private static int    stage;
    private static int    prevStage;
    private static float  timer;
    private static float  delay   = 1000f;
    private static float  maxTime = 8000f;

    private static float offsetX = 0f;
    private static float offsetY = 0f;
    private static float scale;
    private static int   count   = 0;

    private static float savedGamma;

    public static void update() {
        if (!EffectPlayer.update()) {
            float dt = FrameTimer.tick();
            timer += dt;

            for (int i = 0; i < layers.length; i++) {
                if (revealed[i]) {
                    layers[i].advance((int) dt);
                }
            }

            offsetX = ScriptRunner.easeInterpolate(4, prevStage & 1, stage & 1, timer, delay);
            offsetY = ScriptRunner.easeInterpolate(4, prevStage / 2, stage / 2, timer, delay);

            // This guard keeps the write inside the array once stage has moved past the last
            // layer.
            if (timer > delay && stage < revealed.length) {
                revealed[stage] = true;
            }

            // At maxTime the stage steps on and the pan restarts from the old cell. Past the last
            // layer an effect starts: (1, 0) when start() got a negative index, (3, that index)
            // otherwise. Stage 6 is stepped over.
            if (timer > maxTime) {
                timer = 0f;
                prevStage = stage;
                stage++;
                if (stage >= layers.length) {
                    if (current < 0) {
                        EffectPlayer.start(1, 0);
                    } else {
                        EffectPlayer.start(3, current);
                    }
                } else if (stage == 6) {
                    stage++;
                }
            }

            // Setting timer to maxTime makes the next frame's added tick carry it past maxTime, so
            // the stage advances. This only happens once the current pan is over.
            if (KeyState.isPressed(-2146435072) && timer > delay) {
                timer = maxTime;
                EffectTriggers.triggerBurst14();
            }
        }

        // Drawing runs every frame, even while the effect player holds the clock still.
        int index = 0;
        // A last, half-filled row is walked for an odd count.
        for (int row = 0; row < (layers.length + 1) / 2; row++) {
            for (int col = 0; col < 2; col++) {
                if (index < layers.length) {
                    // A cell is centred when the offset equals its column or row: col 1 with
                    // offsetX 1 gives posX (0.5 + 1 - 1) * 800 = 400.
                    float posX = (0.5f + col - offsetX) * 800f;
                    float posY = (0.5f + row - offsetY) * 480f;

                    float sprW = SpriteSheet.getWidth(448);
                    float sprH = SpriteSheet.getHeight(448);
                    float scaleX = 800f / sprW;
                    float scaleY = 480f / sprH;

                    // scaleX and scaleY stretch the backdrop to exactly 800 by 480. So this keeps
                    // cells whose centre lies within -400..1200 across and -240..720 down, that
                    // is, cells that overlap the screen.
                    if (!(posX - 0.5f * scaleX * sprW > 800)
                            && !(posX + 0.5f * scaleX * sprW < 0)
                            && !(posY - 0.5f * scaleY * sprH > 480)
                            && !(posY + 0.5f * scaleY * sprH < 0)) {

                        Sprite.draw(448, posX, posY, false, 0f, 1f, scaleX, scaleY);

                        if (index >= 0 && index < layers.length) {
                            layers[index].draw(posX, posY, 0f, 1f, scale);
                            for (int m = 0; m < markers.length; m++) {
                                if (markers[m] != null && markers[m].getId() == index) {
                                    markers[m].draw(posX, posY);
                                }
                            }
                        }
                    }
                }
                index++;
            }
        }

        OverlayPainter.drawScaledSprite(403, 8, -2146435072, 756.8f, 45.600002f, 1f, 1.5f);
        FrameLimiter.limitFrameRate();
    }

    public static void start(int stageIndex) {
        SpriteTable.loadSprite(8);
        current = stageIndex;
        UnitFlags.lock(stageIndex);

        scale = 1.484536f;
        // The first assignment is overwritten by the smaller of the two constants.
        scale = MathUtil.min(1.484536f, 1.3292308f);

        int[] cards = {-11209, -16033, -3780, -7907,
                -28166, -32293, -20040};
        // The index is shifted by one, so a stageIndex of -1 selects the first record. The record
        // holds a layer count, then for each layer a timeline id, a label count and five ints per
        // label. For example, {1, T, 2, a1..a5, b1..b5} gives one layer with two labels.
        int[] data = BfcFile.readIntArray((short) cards[stageIndex + 1]);

        int r = 0;
        count = data[r++];
        revealed = new boolean[count];
        layers = new Timeline[count];
        markers = new Label[count * 3];
        int m = 0;

        for (int i = 0; i < layers.length; i++) {
            layers[i] = Timeline.load((short) data[r]);
            layers[i].ensureTextures();
            int numTags = data[r + 1];
            r += 2;
            for (int t = 0; t < numTags; t++) {
                markers[m] = new Label(i,
                        data[r + 0], data[r + 1], data[r + 2],
                        data[r + 3], data[r + 4], scale);
                m++;
                r += 5;
            }
        }

        // The unit scale saved here is put back by dispose(), so the two calls must be paired.
        savedGamma = large.dk.progressivemedia.timeline.Sprite.unitScale;
        large.dk.progressivemedia.timeline.Sprite.unitScale = 1f / 64f;

        // Starting timer at delay treats stage 0's pan as already over, so the first update()
        // reveals it.
        timer = delay;
        stage = 0;
        prevStage = 0;

        MusicPlayer.playTrack(7);
    }

    public static void dispose() {
        // This needs a prior start(). Afterwards layers is null, so update() must not run again
        // until start() is called.
        for (int i = 0; i < layers.length; i++) {
            layers[i].releaseTextures();
        }
        layers = null;
        large.dk.progressivemedia.timeline.Sprite.unitScale = savedGamma;
    }
}
