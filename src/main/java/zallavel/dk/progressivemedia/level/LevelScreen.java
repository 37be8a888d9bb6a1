/*
 * Drives the level picker. Level cards sit on a loop that drag input turns through a Scroller,
 * locked levels open a purchase dialog, and scripted sequences play for an intro and after
 * unlocking. start sets the phase and loads per-page data. beginDrag, drag and release feed the
 * scroller. update runs each frame to step the phase state machine, handle selection and draw
 * everything, and stop drops the scroller. All state is static and shared, so start must run
 * before update or any drag call.
 */
package zallavel.dk.progressivemedia.level;

import com.flurry.android.FlurryAgent;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.game.PurchaseStore;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.game.UnitStats;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.rflib.core.FrameLimiter;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.script.ChoiceDialog;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.dk.progressivemedia.script.Scroller;
import zallavel.render.TextDraw;
import zallavel.render.FrameSpeed;
import zallavel.dk.progressivemedia.game.SaveState;

/**
 * 关卡选择界面控制器。
 * 以卡片横向滚动展示关卡，负责滑动交互、解锁弹窗、特效管理及背景与关卡名绘制。
 */
public final class LevelScreen {

    /**
     * While a dialog is open only its choice is handled; effect updates, selection and scrolling
     * pause.
     */
    private static ChoiceDialog dialog;
    /**
     * Set by release when a drag ends with the pager stopped. In phase 1 a key release then picks
     * the centred card.
     */
    private static boolean pendingChoice;
    private static Scroller pager;
    /**
     * Phase 0 reveals the screen, 1 takes input, 2 hides it after leaving, 3 is the intro asked
     * for by a negative start selection, and 4 is the sequence run after unlocking.
     */
    private static int phase;
    /**
     * Rises to revealThreshold in phase 0 and falls back to 0 in phase 2. It drives the bottom
     * sprite and the chosen card's zoom.
     */
    private static float phaseTimer;
    private static float elapsed;
    /**
     * True only when the screen was left by choosing a level; only then does the front card zoom.
     */
    private static boolean answered;
    private static int subPhase;
    /**
     * scrollTimer paces phase 4; scrollOffset is the time passed to the front card's particle
     * emitter.
     */
    private static float scrollTimer;
    private static float scrollOffset;
    private static boolean effectsVisible;
    /**
     * Page data is kept across visits: card sprite id, orbiting sprite id (negative for none),
     * orbit period, and orbit angle as a fraction of a turn.
     */
    private static int[] pageIds;
    private static int[] pageFlags;
    private static float[] pageSpeeds;
    private static float[] pageAngles;

    private static float revealThreshold = 500.0F;
    private static float scrollScale = 2.0F;
    /**
     * Card path terms: even indices feed x and odd indices feed y, four of each.
     */
    private static float[] pathXCoeffs = new float[]{0, 0.15F, 0.9F, 0, 0.45F, -0.5F, 0, -0.45F};
    /**
     * Orbit control points as x,y pairs. The first eight values serve the outward half of each
     * orbit and the last eight the return.
     */
    private static float[] pathYCoeffs = new float[]{0.6F, 0, 0.6F, -0.3F, -0.6F, -0.3F, -0.6F, 0, 0.6F, 0, 0.6F, 0.3F, -0.6F, 0.3F, -0.6F, 0};

    /**
     * 每帧更新关卡选择状态，处理滚动动画与对话框交互，并绘制整个界面。
     */
    public static void update() {
        float randomPhase = FrameSpeed.get();
        elapsed += randomPhase;
        scrollTimer += randomPhase;
        scrollOffset += randomPhase;
        switch (phase) {
            case 0: {
                phaseTimer += FrameSpeed.get();
                if (phaseTimer >= revealThreshold) {
                    phase = 1;
                    phaseTimer = revealThreshold;
                    effectsVisible = false;
                }
                break;
            }
            case 2: {
                phaseTimer -= FrameSpeed.get();
                if (phaseTimer <= 0.0F) {
                    phaseTimer = 0.0F;
                }
                break;
            }
            case 3: {
                // elapsed is reset in start, so the intro injects a press and release of key code
                // 16 at 1000 and returns to phase 0 at 2000.
                if (subPhase == 0 && elapsed > 1000.0F) {
                    KeyState.pressCode(16);
                    KeyState.releaseCode(16);
                    subPhase = 1;
                } else if (subPhase == 1 && elapsed > 2000.0F) {
                    phase = 0;
                    GraphicsData.loadFrameSet(3);
                    subPhase = 0;
                    scrollOffset = 0.0F;
                    effectsVisible = true;
                }
                break;
            }
            case 4: {
                // Every 2000 of scrollTimer this injects key code 16 and restarts the particles at
                // -700. The sequence ends in phase 0 once the pager reaches the last page.
                if (subPhase == 0 && scrollTimer > 1000.0F) {
                    KeyState.pressCode(16);
                    KeyState.releaseCode(16);
                    subPhase = 1;
                    scrollOffset = -700.0F;
                    effectsVisible = true;
                    if (pager.getRoundedPosition() == UnitStats.getLevel() - 1) {
                        phase = 0;
                        phaseTimer = 0.0F;
                        GraphicsData.loadFrameSet(3);
                        subPhase = 0;
                    }
                } else if (subPhase == 1
                        && scrollTimer > 2000.0F) {
                    scrollTimer = 0.0F;
                    subPhase = 0;
                }
            }
            default: {
                break;
            }
        }
        if (dialog != null) {
            int selectedId = dialog.getSelectedId();
            // A non-negative id means a choice was made. Any choice closes the dialog, and 3997697
            // also opens the store.
            if (selectedId >= 0) {
                SoundPlayer.playClick();
                if (selectedId == 3997697) {
                    PurchaseStore.getStore(0);
                }
                ChoiceDialog.dismiss();
                dialog = null;
                pendingChoice = false;
                GraphicsData.loadFrameSet(3);
            }
        } else if (!EffectPlayer.update()) {
            // Checked on every interactive frame, so an unlock completed while the screen is open
            // starts phase 4.
            if (phase == 1
                    && !EntityFlags.locked
                    && EntityFlags.isDone(199)) {
                unlock();
            }
            // Key 1 selects in any phase; the tap path works only in phase 1 after a drag that
            // ended stopped.
            if ((phase == 1 && pendingChoice && KeyState.isReleased(-2147483647))
                    || KeyState.isPressed(1)) {
                // A level is open when its slot 0 is done. Open levels start effect 3 if enabled
                // and 6 otherwise; a locked level builds the purchase dialog.
                if (EntityFlags.isDone(UnitStats.combine(pager.getRoundedPosition(), 0))) {
                    if (EntityFlags.isEnabled(pager.getRoundedPosition())) {
                        EffectPlayer.start(3, pager.getRoundedPosition());
                    } else {
                        EffectPlayer.start(6, pager.getRoundedPosition());
                    }
                    phase = 2;
                    answered = true;
                    SoundPlayer.playAmbient();
                } else {
                    String message = GameUtil.replaceFirst(GameUtil.replaceFirst(StringTable.getString(3997696), "{CURRENCY}", PurchaseStore.getProductName()), "{AMOUNT}", PurchaseStore.getProductTitle(0));
                    dialog = new ChoiceDialog(message, new int[]{3997697, 3997698});
                }
            }
            // Key 4 leaves without a choice, so answered stays false and no card zooms.
            if (phase == 1 && KeyState.isPressed(4)) {
                EffectPlayer.start(1, 0);
                phase = 2;
                SoundPlayer.playClick();
                answered = false;
            }
            pager.update();
        }
        int roundedPosition = pager.getRoundedPosition();
        float snapOffset = pager.getSnapOffset();
        GameUtil.drawTiledBackground(-128.0F * ((float) roundedPosition - snapOffset), 0.0F);
        // The title shows only when the pager is within a quarter page of a card, and the number
        // is shown one-based.
        if (MathUtil.abs(snapOffset) < 0.25F) {
            String text = StringTable.getString(4063237) + " " + (roundedPosition + 1);
            TextDraw.drawText(0.5F * (854 - Font.measureWidth(text, 0)), 104.0F, text, 0);
            String label = UnitStats.getLabel(roundedPosition);
            if (!EntityFlags.isDone(UnitStats.combine(roundedPosition, 0))) {
                label = StringTable.getString(4063238);
            }
            TextDraw.drawText(0.5F * (854 - Font.measureWidth(label, 0)), 136.0F, label, 0);
        }
        int level = UnitStats.getLevel();
        float step = 1.0F / level;
        // Cards are drawn from the farthest (i = level - 1) down to the current one (i = 0), so
        // the current card ends on top.
        for (int i = level - 1; i >= 0; --i) {
            int page = (roundedPosition + i) % level;
            // Adding 100 keeps position positive so the int cast floors it. The 0.25 places the
            // current card at fraction 0.25, where pulse is 0. With 4 pages and no offset, i = 1
            // gives fraction 0 (pulse 0.5) and i = 2 gives 0.75 (pulse 1).
            float position = ((float) 100) + 0.25F - snapOffset * step - (float) i * step;
            float fraction = position - (int) position;
            float pulse = pulse(fraction);
            float ease = Easing.ease(2, 1.0F, 0.05F, pulse, 1.0F);
            float x = 427.0F + 854.0F * GameUtil.cubicInterpolate(pulse, pathXCoeffs[0], pathXCoeffs[2], pathXCoeffs[4], pathXCoeffs[6]);
            // Cards with fraction between 0.25 and 0.75 are mirrored about the centre, putting the
            // two halves of the loop on opposite sides.
            if (fraction > 0.25F && fraction < 0.75F) {
                x = 854.0F - x;
            }
            float y = 240.0F + GameUtil.cubicInterpolate(pulse, pathXCoeffs[1], pathXCoeffs[3], pathXCoeffs[5], pathXCoeffs[7]) * 480.0F;
            // A card is drawn in full only if its level is open. In phase 3 it must also be
            // enabled. In phase 4, page 0 always shows, later pages show once the pager reaches
            // them, and the current page is held back while subPhase is 1 and the snap offset is
            // positive.
            if (EntityFlags.isDone(UnitStats.combine(page, 0)) && (phase != 3 || EntityFlags.isEnabled(page)) && (phase != 4 || page <= 0 || page <= roundedPosition && (page != roundedPosition || subPhase != 1 || !(pager.getSnapOffset() > 0.0F)))) {
                if (i == 0 && answered) {
                    // The chosen card is eased from 7 times scale at the screen centre toward its
                    // path spot as phaseTimer goes from 0 to revealThreshold. As phase 2 runs
                    // phaseTimer down, the card grows toward the centre.
                    ease *= Easing.ease(1, 7.0F, 1.0F, phaseTimer, revealThreshold);
                    x = Easing.ease(1, 427.0F, x, phaseTimer, revealThreshold);
                    y = Easing.ease(1, 240.0F, y, phaseTimer, revealThreshold);
                }
                if (pageFlags[page] < 0) {
                    SpriteDraw.drawSpriteScaled(pageIds[page], x, y, ease);
                } else {
                    // The orbit repeats every pageSpeeds[page] units of elapsed.
                    float cycle = elapsed / pageSpeeds[page];
                    float cycleFraction = cycle - (int) cycle;
                    float orbitPulse = pulse(cycleFraction);
                    float size = TextureBank.getWidth(pageIds[page]) * ease;
                    float orbitScale = Easing.ease(4, 0.2F, 0.7F, orbitPulse, 1.0F) * ease;
                    // t runs 0 to 1 over the first half of the cycle and 1 back to 0 over the
                    // second, with offset 8 selecting the return control points.
                    float t = cycleFraction * 2.0F;
                    int offset;
                    if (t >= 1.0F) {
                        t = 2.0F - t;
                        offset = 8;
                    } else {
                        offset = 0;
                    }
                    // Each control point is scaled by the card width and rotated by the page angle
                    // before interpolation.
                    float orbitX = x + GameUtil.cubicInterpolate(t, GameUtil.rotateX(pathYCoeffs[offset + 0] * size, pathYCoeffs[offset + 1] * size, pageAngles[page]), GameUtil.rotateX(pathYCoeffs[offset + 2] * size, pathYCoeffs[offset + 3] * size, pageAngles[page]), GameUtil.rotateX(pathYCoeffs[offset + 4] * size, pathYCoeffs[offset + 5] * size, pageAngles[page]), GameUtil.rotateX(pathYCoeffs[offset + 6] * size, pathYCoeffs[offset + 7] * size, pageAngles[page]));
                    float orbitY = y + GameUtil.cubicInterpolate(t, GameUtil.rotateY(pathYCoeffs[offset + 0] * size, pathYCoeffs[offset + 1] * size, pageAngles[page]), GameUtil.rotateY(pathYCoeffs[offset + 2] * size, pathYCoeffs[offset + 3] * size, pageAngles[page]), GameUtil.rotateY(pathYCoeffs[offset + 4] * size, pathYCoeffs[offset + 5] * size, pageAngles[page]), GameUtil.rotateY(pathYCoeffs[offset + 6] * size, pathYCoeffs[offset + 7] * size, pageAngles[page]));
                    // The orbiter is drawn before the card while orbitPulse is below 0.5 and after
                    // it otherwise, so it passes behind and then in front.
                    if (orbitPulse < 0.5F) {
                        SpriteDraw.drawSpriteScaled(pageFlags[page], orbitX, orbitY, orbitScale);
                    }
                    SpriteDraw.drawSpriteScaled(pageIds[page], x, y, ease);
                    if (orbitPulse >= 0.5F) {
                        SpriteDraw.drawSpriteScaled(pageFlags[page], orbitX, orbitY, orbitScale);
                    }
                }
                if (i == 0 && effectsVisible) {
                    ParticleEmitter.drawEmitter(20, scrollOffset, x, y);
                }
            } else {
                // Cards that are not fully shown are drawn through drawSpriteScaledEx with 0.5 and
                // overlaid with sprite 432.
                SpriteDraw.drawSpriteScaledEx(pageIds[page], x, y, false, 0.0F, 0.5F, ease);
                SpriteDraw.drawSpriteScaled(432, x, y, ease);
            }
        }
        if (phase != 3 && phase != 4) {
            // The bottom sprite moves from y 556 to 426.8 as phaseTimer rises to revealThreshold,
            // and back as it falls in phase 2.
            GameUtil.drawScaledSprite(393, 3, 4, 67.2F, Easing.ease(2, 556.0F, 426.8F, phaseTimer, revealThreshold), 1.0F, 2.0F);
        }
        if (dialog != null) {
            dialog.draw();
        }
        FrameLimiter.tick();
    }

    /**
     * 开始拖动：把按比例缩放后的偏移传给滚动器。
     */
    public static void beginDrag(float dx) {
        pager.beginDrag(scrollScale * dx);
    }

    /**
     * 初始化关卡选择界面并启动选择场景。
     */
    public static void start(int initialSelection) {
        // An unlock found on entry runs the unlock sequence from page 0.
        if (!EntityFlags.locked
                && EntityFlags.isDone(199)) {
            unlock();
            initialSelection = 0;
        } else if (initialSelection < 0) {
            // A negative selection -n asks for the intro on page n - 1; for example, -3 opens page
            // 2. Once unlocked, the intro is skipped.
            phase = 3;
            initialSelection = -initialSelection - 1;
            if (EntityFlags.locked) {
                phase = 0;
            }
        } else {
            phase = 0;
        }
        if (EntityFlags.locked) {
            for (int i = 0; i < UnitStats.getCount(); ++i) {
                EntityFlags.setDone(i);
            }
        }
        // unlock can run above before this line, which is why it checks pager for null.
        pager = new Scroller(UnitStats.getLevel(), true);
        pager.setPosition(initialSelection);
        // Page data is read only on the first start and reused on later visits.
        if (pageIds == null) {
            int level = UnitStats.getLevel();
            pageIds = new int[level];
            pageFlags = new int[level];
            pageSpeeds = new float[level];
            pageAngles = new float[level];
            int[] data = BfcFile.readIntArray((short) 11669);
            int index = 0;
            for (int j = 0; j < level; ++j) {
                pageIds[j] = data[index++];
                pageFlags[j] = data[index++];
                pageSpeeds[j] = data[index++];
                // Degrees are stored as a fraction of a turn; for example, 90 becomes 0.25.
                pageAngles[j] = data[index++] / 360.0f;
            }
        }
        // A page whose slots 0 to 9 are all visible gets sprite 409 as its orbiter. Since
        // pageFlags is cached, this replacement stays.
        for (int k = 0; k < pageFlags.length; ++k) {
            boolean allVisible = true;
            for (int slot = 0; slot < 10; ++slot) {
                if (!EntityFlags.isVisible(UnitStats.combine(k, slot))) {
                    allVisible = false;
                    break;
                }
            }
            if (allVisible) {
                pageFlags[k] = 409;
            }
        }
        pendingChoice = false;
        phaseTimer = 0.0F;
        elapsed = 0.0F;
        subPhase = 0;
        answered = false;
        effectsVisible = false;
        ParticleEmitter.initEmitters();
        if (phase != 3 && phase != 4) {
            GraphicsData.loadFrameSet(3);
        } else {
            GraphicsData.loadFrameSet(9);
        }
        MusicPlayer.playTrack(7);
    }

    public static void stop() {
        pager = null;
        TextureBank.unloadRange(424, 12);
    }

    /**
     * 拖动过程中把按比例缩放后的偏移传给滚动器。
     */
    public static void drag(float dx) {
        pager.drag(scrollScale * dx);
    }

    /**
     * 解锁所有关卡、保存状态并记录购买事件。
     */
    private static void unlock() {
        // Runs at most once: locked becomes true, and later calls do nothing.
        if (!EntityFlags.locked) {
            for (int i = 0; i < UnitStats.getCount(); ++i) {
                EntityFlags.setDone(i);
            }
            EntityFlags.locked = true;
            SaveState.saveState();
            FlurryAgent.logEvent("Purchased Unlock");
            phase = 4;
            subPhase = 0;
            if (pager != null) {
                pager.reset();
            }
            scrollTimer = 0.0F;
            GraphicsData.loadFrameSet(9);
        }
    }

    /**
     * 拖动结束：记录滚动器是否已停下，剩余滚动量大于 0.2 时触发音效。
     */
    public static void release(float dx) {
        // pendingChoice records whether the pager counts as stopped after this release.
        pendingChoice = pager.isStopped(scrollScale * dx);
        if (pager.getRemaining() > 0.2F) {
            SoundPlayer.playEngine();
        }
    }

    /**
     * 三角波：把相位映射为 0 到 1 再回到 0。
     */
    private static float pulse(float phase) {
        // Shifting by 0.25 maps phase 0.25 to 0 and 0.75 to 1, while phases 0 and 0.5 both give
        // 0.5. The added 100 keeps the value positive so the int cast floors it.
        float shifted = phase - 0.25F + 100.0F;
        float fraction = shifted - (int) shifted;
        if (fraction > 0.5F) {
            fraction = 1.0F - fraction;
        }
        return 2.0F * fraction;
    }

}
