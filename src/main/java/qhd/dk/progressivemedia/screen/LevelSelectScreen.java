/*
 * Drives a carousel of level groups entirely through static state. enter builds a ScrollPhysics
 * over StatTable.getCount() groups, loads per-group sprite data once and picks a starting phase.
 * update then runs each frame to advance the timers, handle input and draw. Phase 0 slides in, 1
 * accepts input, 2 slides out after a choice, 3 plays a two-step scripted intro, and 4 steps
 * through the groups after an unlock-all purchase. scrollBy, nudge and dragTo feed drags into the
 * carousel, and exit nulls it, so enter must precede update and the drag calls.
 */
package qhd.dk.progressivemedia.screen;

import com.flurry.android.FlurryAgent;

import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.game.SpriteTable;
import qhd.dk.progressivemedia.game.StatTable;
import qhd.dk.progressivemedia.game.StoreManager;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;
import qhd.dk.progressivemedia.rflib.storage.StateSerializer;
import qhd.dk.progressivemedia.rflib.engine.FrameTicker;
import qhd.dk.progressivemedia.rflib.util.StringTable;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.script.OptionMenu;
import qhd.dk.progressivemedia.script.ScrollPhysics;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.game.FrameTimeClamp;
import qhd.game.MathUtil;
import qhd.game.Renderer;
import qhd.game.Text;

public final class LevelSelectScreen {
    /**
     * Non-null while the purchase prompt is open; update then polls only this dialog and skips
     * EffectPlayer, input and the carousel update.
     */
    private static OptionMenu purchaseDialog;
    /**
     * 0 slide-in, 1 idle, 2 slide-out, 3 scripted intro, 4 unlock sweep; subPhase splits phases 3
     * and 4 into two steps.
     */
    private static int phase;
    private static int subPhase;
    private static ScrollPhysics carousel;
    private static float elapsedTime;
    private static float timer;
    private static float scrollOffset;
    private static float slideProgress;
    /**
     * Set when a group is chosen, so the front item zooms during phase 2; stays false when the
     * key-4 exit is used.
     */
    private static boolean selectionActive;
    private static boolean effectEnabled;
    /**
     * Last result of carousel.release in dragTo; in phase 1 a released key selects only while this
     * is true.
     */
    private static boolean menuOpen;
    private static int[] spriteIds;
    private static int[] altSpriteIds;
    private static float[] spinPeriods;
    private static float[] angles;

    /**
     * Length of the slide, shared by every ease driven by slideProgress.
     */
    private static float slideLength = 500.0f;
    private static float dragScale = 2.0f;
    /**
     * Even entries are the x controls and odd entries the y controls of the cubic path items
     * follow around the carousel.
     */
    private static float[] wavePathX = {
        0.0f, 0.15f, 0.9f, 0.0f, 0.45f, -0.5f, 0.0f, -0.45f
    };
    /**
     * Two sets of four (x, y) control points, scaled by sprite width, for the two halves of an
     * alternate sprite's orbit.
     */
    private static float[] wavePathY = {
        0.6f, 0.0f, 0.6f, -0.3f, -0.6f, -0.3f, -0.6f, 0.0f,
        0.6f, 0.0f, 0.6f, 0.3f, -0.6f, 0.3f, -0.6f, 0.0f
    };

    public static void update() {
        float delta = FrameTimeClamp.get();
        elapsedTime += delta;
        timer += delta;
        // All three clocks grow by the same clamped frame time; enter resets elapsedTime, phase 3
        // resets scrollOffset, and phase 4 resets timer and scrollOffset.
        scrollOffset += delta;

        switch (phase) {
            case 0:
                slideProgress += FrameTimeClamp.get();
                if (slideProgress >= slideLength) {
                    slideProgress = slideLength;
                    phase = 1;
                    effectEnabled = false;
                }
                break;
            case 2:
                slideProgress -= FrameTimeClamp.get();
                // Phase 2 only clamps at 0 and does not change phase on its own.
                if (slideProgress <= 0.0f) {
                    slideProgress = 0.0f;
                }
                break;
            case 3:
                // Measured against elapsedTime, which enter zeroed: at 1000 one press and release
                // of key 16 is injected, and at 2000 the normal slide-in begins with sprite set 3.
                if (subPhase == 0 && elapsedTime > 1000.0f) {
                    KeyState.addPress(16);
                    KeyState.addRelease(16);
                    subPhase = 1;
                } else if (subPhase == 1 && elapsedTime > 2000.0f) {
                    phase = 0;
                    SpriteTable.loadSprite(3);
                    subPhase = 0;
                    scrollOffset = 0.0f;
                    effectEnabled = true;
                }
                break;
            case 4:
                // Repeats every 2000 of timer: at 1000 it injects key 16 and restarts the particle
                // clock at -700, and at 2000 it resets timer. Once the carousel index is the last
                // group, it switches to phase 0 instead.
                if (subPhase == 0 && timer > 1000.0f) {
                    KeyState.addPress(16);
                    KeyState.addRelease(16);
                    subPhase = 1;
                    scrollOffset = -700.0f;
                    effectEnabled = true;
                    if (carousel.getIndex() == StatTable.getCount() - 1) {
                        phase = 0;
                        slideProgress = 0.0f;
                        SpriteTable.loadSprite(3);
                        subPhase = 0;
                    }
                } else if (subPhase == 1 && timer > 2000.0f) {
                    timer = 0.0f;
                    subPhase = 0;
                }
                break;
        }

        if (purchaseDialog != null) {
            int choice = purchaseDialog.getSelectedItem();
            if (choice >= 0) {
                SoundEffects.playSlotFourteen();
                // Only option id 3997697 requests the store product; the other id just closes the
                // dialog.
                if (choice == 3997697) {
                    StoreManager.getProduct(0);
                }
                OptionMenu.hide();
                purchaseDialog = null;
                menuOpen = false;
                SpriteTable.loadSprite(3);
            }
        } else if (!EffectPlayer.update()) {
            // Entry 199 marked while ObjectFlags.paused is false triggers the unlock;
            // purchaseUnlock sets paused, so it runs once.
            if (phase == 1 && !ObjectFlags.paused && ObjectFlags.isMarked(199)) {
                purchaseUnlock();
            }

            // KeyState.isPressed(1) selects in any phase, while a released key counts only in
            // phase 1 after dragTo set menuOpen.
            if ((phase == 1 && menuOpen && KeyState.isReleased(-2147483647))
                || KeyState.isPressed(1)) {
                // A group is playable when its entry 0 is marked; otherwise the prompt opens with
                // the price and description substituted.
                if (ObjectFlags.isMarked(StatTable.combine(carousel.getIndex(), 0))) {
                    if (ObjectFlags.isLocked(carousel.getIndex())) {
                        EffectPlayer.start(3, carousel.getIndex());
                    } else {
                        EffectPlayer.start(6, carousel.getIndex());
                    }
                    phase = 2;
                    selectionActive = true;
                    SoundEffects.playSlotFifteen();
                } else {
                    String prompt = GameMath.replaceFirst(GameMath.replaceFirst(
                        StringTable.getString(3997696), "{CURRENCY}", StoreManager.getPrice()),
                        "{AMOUNT}", StoreManager.getDescription(0));
                    purchaseDialog = new OptionMenu(prompt, new int[] {3997697, 3997698});
                }
            }

            // Key 4 starts effect 1 and slides out without the zoom, since selectionActive is
            // cleared.
            if (phase == 1 && KeyState.isPressed(4)) {
                EffectPlayer.start(1, 0);
                phase = 2;
                SoundEffects.playSlotFourteen();
                selectionActive = false;
            }

            carousel.update();
        }

        int current = carousel.getIndex();
        float scroll = carousel.getFraction();
        // The background shifts 128 per group, adjusted by the carousel fraction.
        GameMath.drawTiledBackground(-128.0f * (current - scroll), 0.0f);

        // Labels show only while the carousel fraction is under a quarter.
        if (MathUtil.abs(scroll) < 0.25f) {
            String worldLabel = StringTable.getString(4063237) + " " + (current + 1);
            Text.drawText((960 - Font.measureWidth(worldLabel, 0)) * 0.5f, 119.0f, worldLabel, 0);
            String title = StatTable.getName(current);
            if (!ObjectFlags.isMarked(StatTable.combine(current, 0))) {
                title = StringTable.getString(4063238);
            }
            Text.drawText((960 - Font.measureWidth(title, 0)) * 0.5f, 151.0f, title, 0);
        }

        int total = StatTable.getCount();
        float spacing = 1.0f / total;
        // Items draw from the largest offset j down to 0, so the current group is drawn last, on
        // top.
        for (int j = total - 1; j >= 0; j--) {
            int idx = (current + j) % total;
            // Items are 1/total of the cycle apart, and the 100 keeps stagger positive so the int
            // cast drops only the fraction. With 4 groups at rest, j = 0..3 gives t = 0.25, 0,
            // 0.75, 0.5 and tt = 0, 0.5, 1, 0.5.
            float stagger = 100.25f - scroll * spacing - j * spacing;
            float t = stagger - (int) stagger;
            float tt = triangleWave(t);
            float scale = Easing.interpolate(2, 1.0f, 0.05f, tt, 1.0f);
            float x = 480.0f + 960.0f * GameMath.cubicInterpolate(tt, wavePathX[0], wavePathX[2], wavePathX[4], wavePathX[6]);
            // Items with t strictly between 0.25 and 0.75 are mirrored about x 480, so in that
            // example the two tt 0.5 items sit on opposite sides.
            if (t > 0.25f && t < 0.75f) {
                x = 960.0f - x;
            }
            float y = 270.0f + 540.0f * GameMath.cubicInterpolate(tt, wavePathX[1], wavePathX[3], wavePathX[5], wavePathX[7]);

            // The item is greyed with overlay 432 in three cases: its entry 0 is unmarked, phase 3
            // with an unlocked group, or phase 4 for a group past index 0 that is beyond the
            // current index or is current while still moving in subPhase 1.
            if (!ObjectFlags.isMarked(StatTable.combine(idx, 0)) || phase == 3 && !ObjectFlags.isLocked(idx) || phase == 4 && idx > 0 && (idx > current || idx == current && subPhase == 1 && carousel.getFraction() > 0.0f)) {
                Renderer.drawSprite(spriteIds[idx], x, y, false, 0.0f, 0.5f, scale);
                Renderer.drawSprite(432, x, y, scale);
            } else {
                if (j == 0 && selectionActive) {
                    // The chosen front item eases between 7x scale at (480, 270) and its carousel
                    // place over slideProgress, so the falling slideProgress of phase 2 zooms it
                    // toward the centre.
                    scale = Easing.interpolate(1, 7.0f, 1.0f, slideProgress, slideLength) * scale;
                    x = Easing.interpolate(1, 480.0f, x, slideProgress, slideLength);
                    y = Easing.interpolate(1, 270.0f, y, slideProgress, slideLength);
                }

                // A negative alternate id means the group has no orbiting sprite.
                if (altSpriteIds[idx] < 0) {
                    Renderer.drawSprite(spriteIds[idx], x, y, scale);
                } else {
                    // spin is the fraction of the current period, and spinWave rises and falls
                    // once per period, driving size and draw order.
                    float spin = elapsedTime / spinPeriods[idx];
                    spin -= (int) spin;
                    float spinWave = triangleWave(spin);
                    float width = TextureManager.getWidth(spriteIds[idx]) * scale;
                    float altScale = Easing.interpolate(4, 0.2f, 0.7f, spinWave, 1.0f) * scale;
                    // The first half of the cycle uses points 0-7 of wavePathY and the second half
                    // points 8-15, run backwards; for example, spin 0.75 gives t 1.5, which
                    // becomes 0.5 on the second set.
                    t = (spin * 2.0f);
                    // The second half of the cycle follows the mirrored path
                    int angleIndex = 0;
                    if (t >= 1.0f) {
                        t = 2.0f - t;
                        angleIndex = 8;
                    }
                    // Each control point is rotated by angles[idx], a fraction of a full turn,
                    // before the cubic is taken and offset to the item centre.
                    float altX = (GameMath.cubicInterpolate(t, 
                            GameMath.rotateX(wavePathY[angleIndex + 0] * width, wavePathY[angleIndex + 1] * width, angles[idx]), 
                            GameMath.rotateX(wavePathY[angleIndex + 2] * width, wavePathY[angleIndex + 3] * width, angles[idx]), 
                            GameMath.rotateX(wavePathY[angleIndex + 4] * width, wavePathY[angleIndex + 5] * width, angles[idx]), 
                            GameMath.rotateX(wavePathY[angleIndex + 6] * width, wavePathY[angleIndex + 7] * width, angles[idx])) + x);
                    float altY = (GameMath.cubicInterpolate(t, 
                            GameMath.rotateY(wavePathY[angleIndex + 0] * width, wavePathY[angleIndex + 1] * width, angles[idx]), 
                            GameMath.rotateY(wavePathY[angleIndex + 2] * width, wavePathY[angleIndex + 3] * width, angles[idx]), 
                            GameMath.rotateY(wavePathY[angleIndex + 4] * width, wavePathY[angleIndex + 5] * width, angles[idx]), 
                            GameMath.rotateY(wavePathY[angleIndex + 6] * width, wavePathY[angleIndex + 7] * width, angles[idx])) + y);
            
                    // Drawing the alternate before the main sprite while spinWave is under 0.5,
                    // and after it otherwise, puts it behind and then in front.
                    if (spinWave < 0.5f) {
                        Renderer.drawSprite(altSpriteIds[idx], altX, altY, altScale);
                    }
                    Renderer.drawSprite(spriteIds[idx], x, y, scale);
                    if (spinWave >= 0.5f) {
                        Renderer.drawSprite(altSpriteIds[idx], altX, altY, altScale);
                    }
                }
                
                // The particle preset is drawn only on the front item, with scrollOffset as its
                // clock.
                if (j == 0 && effectEnabled) {
                    ParticleSystem.drawPreset(20, scrollOffset, x, y);
                }
            }
        }

        // The corner button is hidden in phases 3 and 4, and its y eases between 616 and 486.8
        // with the slide.
        if (phase != 3 && phase != 4) {
            GameMath.drawScaledSprite(393, 3, 4, 67.2f, Easing.interpolate(2, 616.0f, 486.8f, slideProgress, slideLength), 1.0f, 2.0f);
        }
        if (purchaseDialog != null) {
            purchaseDialog.draw();
        }
        FrameTicker.tick();
    }

    /**
     * Maps t to a triangle that is 0 at t 0.25 and 1 at t 0.75; the +100 makes the truncating cast
     * act as a floor for t down to -99.75. For t 0: 99.75, then 0.75, folded to 0.25, returns 0.5.
     */
    private static float triangleWave(float t) {
        t = t - 0.25f + 100.0f;
        t = t - (int) t;
        if (t > 0.5f) {
            t = 1.0f - t;
        }
        return 2.0f * t;
    }

    /**
     * All three drag entry points double the pixel distance through dragScale.
     */
    public static void scrollBy(float px) {
        carousel.beginDrag(dragScale * px);
    }

    /**
     * A negative level encodes a group as -level - 1 (-3 becomes group 2) and starts phase 3,
     * unless paused is already set. A pending unlock overrides both with group 0 and phase 4.
     */
    public static void enter(int level) {
        if (!ObjectFlags.paused && ObjectFlags.isMarked(199)) {
            purchaseUnlock();
            level = 0;
        } else if (level < 0) {
            phase = 3;
            level = -level - 1;
            if (ObjectFlags.paused) {
                phase = 0;
            }
        } else {
            phase = 0;
        }

        // With paused set, every entry is marked, so every group counts as playable.
        if (ObjectFlags.paused) {
            for (int i = 0; i < StatTable.getTotal(); i++) {
                ObjectFlags.mark(i);
            }
        }

        carousel = new ScrollPhysics(StatTable.getCount(), true);
        carousel.setPosition(level);

        // Per-group data loads once and persists across enter calls, including the 409 overrides
        // set below.
        if (spriteIds == null) {
            int count = StatTable.getCount();
            spriteIds = new int[count];
            altSpriteIds = new int[count];
            spinPeriods = new float[count];
            angles = new float[count];

            // Four values per entry: sprite, alternate sprite, spin period, angle in degrees
            int[] data = BundleFile.loadIntArray((short) 11669);
            int pos = 0;
            for (int i = 0; i < count; i++) {
                spriteIds[i] = data[pos++];
                altSpriteIds[i] = data[pos++];
                spinPeriods[i] = data[pos++];
                // Dividing by 360 stores the angle as a fraction of a full turn.
                angles[i] = data[pos++] / 360.0f;
            }
        }

        // A group whose ten sub-entries are all active gets sprite 409 as its orbiting sprite.
        for (int i = 0; i < altSpriteIds.length; i++) {
            boolean allMarked = true;
            for (int sub = 0; sub < 10; sub++) {
                if (!ObjectFlags.isActive(StatTable.combine(i, sub))) {
                    allMarked = false;
                    break;
                }
            }
            if (allMarked) {
                altSpriteIds[i] = 409;
            }
        }

        menuOpen = false;
        slideProgress = 0.0f;
        elapsedTime = 0.0f;
        subPhase = 0;
        selectionActive = false;
        effectEnabled = false;
        ParticleSystem.initPresets();

        if (phase == 3 || phase == 4) {
            SpriteTable.loadSprite(9);
        } else {
            SpriteTable.loadSprite(3);
        }
        MusicPlayer.play(7);
    }

    public static void exit() {
        carousel = null;
        TextureManager.unloadRange(424, 12);
    }

    public static void nudge(float px) {
        carousel.drag(dragScale * px);
    }

    public static void dragTo(float px) {
        // Stores the release result for update's selection check; the sound plays only when the
        // carousel ends more than 0.2 from its target.
        menuOpen = carousel.release(dragScale * px);
        if (carousel.getOffsetFromTarget() > 0.2f) {
            SoundEffects.playSlotSeventeen();
        }
    }

    /**
     * Runs at most once, since it sets paused: it marks every entry, saves state and starts phase
     * 4 with timer 0. carousel can be null when enter calls this after exit, hence the check.
     */
    private static void purchaseUnlock() {
        if (!ObjectFlags.paused) {
            for (int i = 0; i < StatTable.getTotal(); i++) {
                ObjectFlags.mark(i);
            }
            ObjectFlags.paused = true;
            StateSerializer.save();
            FlurryAgent.logEvent("Purchased Unlock");
            phase = 4;
            subPhase = 0;
            if (carousel != null) {
                carousel.reset();
            }
            timer = 0.0f;
            SpriteTable.loadSprite(9);
        }
    }
}
