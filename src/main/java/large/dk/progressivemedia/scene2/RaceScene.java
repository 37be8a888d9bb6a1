/*
 * Runs a chapter selection screen in which a snap wheel picks the front chapter. Every chapter is
 * drawn along a cubic orbit path, with the selected one drawn last, and optional companion sprites
 * spin around them. The state field drives the flow. 0 raises progress to maxProgress and then
 * becomes 1, where input is read. Picking a chapter or leaving starts an effect and moves to 2,
 * which lowers progress. 3 and 4 are scripted runs that fake key presses on a timer. A chapter
 * whose first entry is unvisited opens a dialog; unlock() visits entries and moves to state 4.
 * advance(), flick() and flickUpdate() pass drag input to the wheel, and they need start() to have
 * created it.
 */
package large.dk.progressivemedia.scene2;

import com.flurry.android.FlurryAgent;

import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.UnlockManager;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.Stats;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.gameui.Dialog;
import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.gameui.SnapWheel;
import large.dk.progressivemedia.rflib.engine.FrameLimiter;
import large.dk.progressivemedia.rflib.texture.FontTable;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.storage.BfcFile;
import large.dk.progressivemedia.rflib.storage.SaveState;
import large.dk.progressivemedia.rflib.tables.StringTable;
import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.engine.Sprite;
import large.engine.Text;

public final class RaceScene {

    /**
     * String table ids; the two answers are also the values the dialog hands back as a choice.
     */
    private static final int STR_UNLOCK_PROMPT = 3997696;
    private static final int STR_UNLOCK_YES = 3997697;
    private static final int STR_UNLOCK_NO = 3997698;
    private static final int STR_STAGE_LABEL = 4063237;
    private static final int STR_LOCKED_STAGE = 4063238;
    private static final int KEY_FIRE = 1;
    private static final int KEY_MENU = 4;

    /**
     * Runs from 0 to maxProgress and drives the intro slide, the zoom of the chosen chapter and
     * the position of sprite 393.
     */
    private static float  progress;
    private static float  maxProgress  = 500f;
    private static int    state;
    /**
     * Sub-step inside states 3 and 4: 0 waits to fake a press, 1 waits before the next step.
     */
    private static int    phase;
    /**
     * Set only when a chapter was picked, so the front chapter eases toward the screen centre
     * while state 2 lowers progress; leaving through the menu key clears it.
     */
    private static boolean active;
    private static float  timer;
    private static float  altTimer;
    /**
     * Time value passed to the emitter drawn on the front chapter; states 3 and 4 reset it to 0
     * and -700.
     */
    private static float  scrollOffset;
    private static boolean showMarker;
    private static Dialog  popup;
    /**
     * Holds the last settle() result from flickUpdate(); in state 1 it allows the key-release path
     * to pick the chapter.
     */
    private static boolean paused;
    private static SnapWheel scroller;
    /**
     * Per-chapter data read once in start(). A negative spriteFlags entry means the chapter has no
     * companion sprite. Each angle is stored as a fraction of a full turn.
     */
    private static int[]    sprites;
    private static int[]    spriteFlags;
    private static float[]  spriteSpeeds;
    private static float[]  spriteAngles;
    private static float    speedScale = 2f;

    // Orbital path control points
    private static float[] curveX = {
            0.0f, 0.15f, 0.9f, 0.0f, 0.45f, -0.5f, 0.0f, -0.45f
    };

    // Spin keyframes
    private static float[] wheelOffsets = {
            0.6f, 0.0f,  0.6f, -0.3f, -0.6f, -0.3f, -0.6f, 0.0f,
            0.6f, 0.0f,  0.6f, 0.3f,  -0.6f, 0.3f,  -0.6f, 0.0f
    };

    public static void update() {
        float dt = FrameTimer.tick();
        timer += dt;
        altTimer += dt;
        scrollOffset += dt;

        switch (state) {
            case 0: {
                progress += FrameTimer.tick();
                // Clamping and switching to state 1 happen together, so input is only read once
                // the intro slide has finished.
                if (progress >= maxProgress) {
                    progress = maxProgress;
                    state = 1;
                    showMarker = false;
                }
                break;
            }
            case 2: {
                progress -= FrameTimer.tick();
                // State 2 does not change state here; progress just stays clamped at 0.
                if (progress <= 0f) {
                    progress = 0f;
                }
                break;
            }
            case 3: {
                // timer is reset by start(), so the fake press lands after 1000 and the return to
                // state 0 after 2000.
                if (phase == 0 && timer > 1000f) {
                    KeyState.pressMask(16);
                    KeyState.releaseMask(16);
                    phase = 1;
                } else if (phase == 1 && timer > 2000f) {
                    state = 0;
                    SpriteTable.loadSprite(3);
                    phase = 0;
                    scrollOffset = 0f;
                    showMarker = true;
                }
                break;
            }
            case 4: {
                // Runs on altTimer, which is cleared every 2000 ms, so the simulated press repeats
                // until the wheel reaches the last entry (getChapterCount() - 1).
                if (phase == 0 && altTimer > 1000f) {
                    KeyState.pressMask(16);
                    KeyState.releaseMask(16);
                    phase = 1;
                    scrollOffset = -700f;
                    showMarker = true;
                    // When the wheel sits on the last chapter, state 0 replays the intro from
                    // progress 0.
                    if (scroller.getRounded() == Stats.getChapterCount() - 1) {
                        state = 0;
                        progress = 0f;
                        SpriteTable.loadSprite(3);
                        phase = 0;
                    }
                } else if (phase == 1 && altTimer > 2000f) {
                    altTimer = 0f;
                    phase = 0;
                }
                break;
            }
            default:
                break;
        }

        // Handle popup dialog
        if (popup != null) {
            // A negative value means no answer yet. While the dialog is open, input and wheel
            // updates below are skipped.
            int choice = popup.selectedIndex();
            if (choice >= 0) {
                EffectTriggers.triggerBurst14();
                if (choice == STR_UNLOCK_YES) {
                    UnlockManager.getProduct(0);
                }
                Dialog.playClick();
                popup = null;
                paused = false;
                SpriteTable.loadSprite(3);
            }
        } else if (!EffectPlayer.update()) {
            // The flag for entry 199 being visited while the unlock has not been applied triggers
            // unlock() from the running screen.
            if (state == 1
                    && !UnitFlags.dirty
                    && UnitFlags.isVisited(199)) {
                unlock();
            }

            // The release path needs state 1 and a settled wheel; the fire key is checked in any
            // state.
            if ((state == 1 && paused && KeyState.isReleased(-2147483647))
                    || KeyState.isPressed(KEY_FIRE)) {
                // A chapter counts as open when its first entry has been visited. Effect 3 is used
                // if the chapter is locked and 6 otherwise.
                if (UnitFlags.isVisited(Stats.compose(scroller.getRounded(), 0))) {
                    if (UnitFlags.isLocked(scroller.getRounded())) {
                        EffectPlayer.start(3, scroller.getRounded());
                    } else {
                        EffectPlayer.start(6, scroller.getRounded());
                    }
                    state = 2;
                    active = true;
                    EffectTriggers.triggerBurst15();
                } else {
                    // The prompt template gets its {CURRENCY} and {AMOUNT} placeholders filled
                    // before the dialog shows.
                    String prompt = OverlayPainter.replaceFirst(
                            OverlayPainter.replaceFirst(
                                    StringTable.getString(STR_UNLOCK_PROMPT),
                                    "{CURRENCY}", UnlockManager.getUnlockedId()),
                            "{AMOUNT}", UnlockManager.getUnlockedData(0));
                    popup = new Dialog(prompt, new int[]{STR_UNLOCK_YES, STR_UNLOCK_NO});
                }
            }

            // Leaving keeps active false, so the front chapter does not zoom while progress falls.
            if (state == 1 && KeyState.isPressed(KEY_MENU)) {
                EffectPlayer.start(1, 0);
                state = 2;
                EffectTriggers.triggerBurst14();
                active = false;
            }

            scroller.update();
        }

        int rounded = scroller.getRounded();
        float remainder = scroller.getRemainder();
        // The background shifts 128 pixels per wheel step, moving with the wheel's fractional
        // position.
        OverlayPainter.drawTiledBackground(-128f * (rounded - remainder), 0f);

        // Title text
        if (MathUtil.abs(remainder) < 0.25f) {
            String title = StringTable.getString(STR_STAGE_LABEL) + " " + (rounded + 1);
            // Centred on an 800-wide screen: x = (800 - text width) / 2.
            Text.draw((800 - FontTable.measureWidth(title, 0)) * 0.5f, 104f, title, 0);

            String name = Stats.getLabel(rounded);
            if (!UnitFlags.isVisited(Stats.compose(rounded, 0))) {
                name = StringTable.getString(STR_LOCKED_STAGE);
            }
            Text.draw((800 - FontTable.measureWidth(name, 0)) * 0.5f, 136f, name, 0);
        }

        // Orbital scroll
        int count = Stats.getChapterCount();
        float orbitStep = 1f / count;
        // Chapters are drawn from offset count-1 down to 0, so the selected chapter (offset 0) is
        // drawn last, on top. index wraps round with the modulo.
        for (int offset = count - 1; offset >= 0; offset--) {
            int index = (rounded + offset) % count;
            // The 100 keeps the value positive so the int cast leaves the fraction. With count 4
            // and remainder 0, offsets 0..3 give frac 0.25, 0, 0.75, 0.5 and depth 0, 0.5, 1, 0.5.
            float orbitPos = 100.25f - remainder * orbitStep - offset * orbitStep;
            float frac = orbitPos - (int) orbitPos;
            float depth = wave(frac);

            float alpha = ScriptRunner.easeInterpolate(2, 1f, 0.05f, depth, 1f);
            float posX = 400f + 800f * OverlayPainter.interpolateCubic(
                    depth, curveX[0], curveX[2], curveX[4], curveX[6]);
            // Fractions strictly between 0.25 and 0.75 take the mirrored side of the path. In the
            // example above, only offset 3 (frac 0.5) is mirrored.
            if (frac > 0.25f && frac < 0.75f) {
                posX = 800 - posX;
            }
            float posY = 240f + 480f * OverlayPainter.interpolateCubic(
                    depth, curveX[1], curveX[3], curveX[5], curveX[7]);

            // A chapter gets the full drawing only if its first entry was visited. In state 3 it
            // must also be locked. In state 4 it must be index 0, or at most the wheel position,
            // with the current entry excluded while phase is 1 and the wheel still has a positive
            // remainder.
            if (UnitFlags.isVisited(Stats.compose(index, 0))
                    && (state != 3 || UnitFlags.isLocked(index))
                    && (state != 4 || index <= 0
                    || (index <= rounded && (index != rounded
                    || phase != 1 || !(scroller.getRemainder() > 0f))))) {

                if (offset == 0 && active) {
                    // The front chapter's alpha is scaled by a factor eased between 7 and 1, and
                    // its position is eased between the centre (400, 240) and its orbit point,
                    // both by progress.
                    alpha *= ScriptRunner.easeInterpolate(1, 7f, 1f, progress, maxProgress);
                    posX = ScriptRunner.easeInterpolate(1, 400f, posX, progress, maxProgress);
                    posY = ScriptRunner.easeInterpolate(1, 240f, posY, progress, maxProgress);
                }

                if (spriteFlags[index] < 0) {
                    Sprite.draw(sprites[index], posX, posY, alpha);
                } else {
                    // spriteSpeeds sets the length of one companion cycle in timer units;
                    // spinDepth is that cycle passed through the same triangle wave.
                    float spinTime = timer / spriteSpeeds[index];
                    float spinFrac = spinTime - (int) spinTime;
                    float spinDepth = wave(spinFrac);
                    float shadowAlpha = alpha * ScriptRunner.easeInterpolate(4, 0.2f, 0.7f, spinDepth, 1f);
                    int side = 0;
                    // The cycle is folded into 0..1, and its second half uses the other eight
                    // wheelOffsets values. For example, 0.7 becomes 1.4, then 0.6 with side 8.
                    spinFrac *= 2f;
                    if (spinFrac >= 1f) {
                        spinFrac = 2f - spinFrac;
                        side = 8;
                    }
                    // Each control point is an offset scaled by the chapter sprite's width times
                    // alpha, rotated by the chapter's angle.
                    float radius = alpha * SpriteSheet.getWidth(sprites[index]);
                    float shadowX = posX + OverlayPainter.interpolateCubic(spinFrac,
                            OverlayPainter.rotateX(wheelOffsets[side + 0] * radius, wheelOffsets[side + 1] * radius, spriteAngles[index]),
                            OverlayPainter.rotateX(wheelOffsets[side + 2] * radius, wheelOffsets[side + 3] * radius, spriteAngles[index]),
                            OverlayPainter.rotateX(wheelOffsets[side + 4] * radius, wheelOffsets[side + 5] * radius, spriteAngles[index]),
                            OverlayPainter.rotateX(wheelOffsets[side + 6] * radius, wheelOffsets[side + 7] * radius, spriteAngles[index]));
                    float shadowY = posY + OverlayPainter.interpolateCubic(spinFrac,
                            OverlayPainter.rotateY(wheelOffsets[side + 0] * radius, wheelOffsets[side + 1] * radius, spriteAngles[index]),
                            OverlayPainter.rotateY(wheelOffsets[side + 2] * radius, wheelOffsets[side + 3] * radius, spriteAngles[index]),
                            OverlayPainter.rotateY(wheelOffsets[side + 4] * radius, wheelOffsets[side + 5] * radius, spriteAngles[index]),
                            OverlayPainter.rotateY(wheelOffsets[side + 6] * radius, wheelOffsets[side + 7] * radius, spriteAngles[index]));

                    // The companion is drawn before the chapter in the first half of its depth
                    // range and after it in the second half, so it passes behind and then in
                    // front.
                    if (spinDepth < 0.5f) {
                        Sprite.draw(spriteFlags[index], shadowX, shadowY, shadowAlpha);
                    }
                    Sprite.draw(sprites[index], posX, posY, alpha);
                    if (spinDepth >= 0.5f) {
                        Sprite.draw(spriteFlags[index], shadowX, shadowY, shadowAlpha);
                    }
                }

                if (offset == 0 && showMarker) {
                    Emitter.play(20, scrollOffset, posX, posY);
                }
            } else {
                // Chapters that fail the test above use a call with a 0.5 argument, plus sprite
                // 432 at the same point.
                Sprite.draw(sprites[index], posX, posY, false, 0f, 0.5f, alpha);
                Sprite.draw(432, posX, posY, alpha);
            }
        }

        // Sprite 393 slides into place as progress advances
        if (state != 3 && state != 4) {
            OverlayPainter.drawScaledSprite(393, 3, 4, 67.2f,
                    ScriptRunner.easeInterpolate(2, 556.0f, 426.8f, progress, maxProgress),
                    1.0f, 2.0f);
        }

        if (popup != null) {
            popup.draw();
        }

        FrameLimiter.limitFrameRate();
    }

    public static void advance(float dt) {
        // Drag input is scaled by speedScale, which is 2, before it reaches the wheel.
        scroller.setAnchor(speedScale * dt);
    }

    public static void start(int level) {
        // A negative level asks for state 3 on chapter -level-1; for example, -3 opens chapter 2.
        // Once the unlock is applied, state 0 is used instead. If entry 199 is visited but the
        // unlock is not applied yet, unlock() runs and the wheel starts at 0.
        if (UnitFlags.dirty || !UnitFlags.isVisited(199)) {
            if (level < 0) {
                state = 3;
                level = -level - 1;
                if (UnitFlags.dirty) {
                    state = 0;
                }
            } else {
                state = 0;
            }
        } else {
            unlock();
            level = 0;
        }

        // After the unlock every entry from 0 to Stats.getRaw() - 1 is visited again on each
        // start.
        if (UnitFlags.dirty) {
            for (int i = 0; i < Stats.getRaw(); i++) {
                UnitFlags.visit(i);
            }
        }

        scroller = new SnapWheel(Stats.getChapterCount(), true);
        scroller.setPosition(level);

        // The chapter data is read only on the first start. The record holds four ints per
        // chapter: sprite, companion sprite, speed and angle in degrees.
        if (sprites == null) {
            int total = Stats.getChapterCount();
            sprites = new int[total];
            spriteFlags = new int[total];
            spriteSpeeds = new float[total];
            spriteAngles = new float[total];
            int[] raw = BfcFile.readIntArray((short) 11669);
            int i = 0;
            int r = 0;
            while (i < total) {
                sprites[i] = raw[r++];
                spriteFlags[i] = raw[r++];
                spriteSpeeds[i] = raw[r++];
                spriteAngles[i] = raw[r++] / 360f;
                i++;
            }
        }

        // Levels whose ten entries are all marked use overlay sprite 409
        for (int i = 0; i < spriteFlags.length; i++) {
            boolean allDone = true;
            for (int row = 0; row < 10; row++) {
                if (!UnitFlags.isMarked(Stats.compose(i, row))) {
                    allDone = false;
                    break;
                }
            }
            if (allDone) {
                spriteFlags[i] = 409;
            }
        }

        paused = false;
        progress = 0f;
        timer = 0f;
        phase = 0;
        active = false;
        showMarker = false;
        Emitter.initPresets();

        // The scripted states load sprite set 9; the others load set 3.
        if (state == 3 || state == 4) {
            SpriteTable.loadSprite(9);
        } else {
            SpriteTable.loadSprite(3);
        }

        MusicPlayer.playTrack(7);
    }

    public static void rewind() {
        // Dropping the wheel means start() must run again before update() or any drag method.
        scroller = null;
        SpriteSheet.unloadRange(424, 12);
    }

    public static void flick(float dt) {
        scroller.drag(speedScale * dt);
    }

    private static void unlock() {
        // The check makes this run at most once per save: it visits every entry, sets the flag,
        // saves and logs an analytics event through FlurryAgent. start() may call it before the
        // wheel exists, hence the null check.
        if (!UnitFlags.dirty) {
            for (int i = 0; i < Stats.getRaw(); i++) {
                UnitFlags.visit(i);
            }
            UnitFlags.dirty = true;
            SaveState.save();
            FlurryAgent.logEvent("Purchased Unlock");
            state = 4;
            phase = 0;
            if (scroller != null) {
                scroller.reset();
            }
            altTimer = 0f;
            SpriteTable.loadSprite(9);
        }
    }

    public static void flickUpdate(float dt) {
        // The settle result is kept and read by update() as the release-to-fire condition.
        paused = scroller.settle(speedScale * dt);
        // A wheel delta above 0.2 plays a burst as the wheel moves.
        if (scroller.getDelta() > 0.2f) {
            EffectTriggers.triggerBurst17();
        }
    }

    // Triangle wave: 0 at 0.25, 1 at 0.75
    private static float wave(float value) {
        // Shifting by 0.25 puts the low point at 0.25, and adding 100 keeps negative inputs down
        // to -99.75 positive for the int cast. For example, wave(0): 99.75 gives a fraction of
        // 0.75, folded to 0.25, returned as 0.5.
        value = (value - 0.25f) + 100f;
        value -= (int) value;
        if (value > 0.5f) {
            value = 1f - value;
        }
        return value * 2f;
    }
}
