/*
 * Animates the HUD overlay. Each frame, update advances four timers by the frame speed, and a
 * fresh press of key 8 or key 16 restarts that key's own timer. draw turns the timers into eased
 * sprite scales and two swaying arrows. start loads a texture range and sets timer to duration, so
 * the main sprite begins at rest. resetTimer sets timer to zero, which replays the ease from
 * startScale.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

public final class HudAnimator
{
    private static float offset;
    private static float timer;
    private static float pulseTime;
    private static float flashTime;
    private static float totalTime;
    private static boolean visible;
    private static float startScale;
    private static float duration;
    private static boolean enabled;
    
    public static float getOffset() {
        return HudAnimator.offset;
    }
    
    public static void setOffset(final float offset) {
        HudAnimator.offset = offset;
    }
    
    public static void setVisible(final boolean visible) {
        HudAnimator.visible = visible;
    }
    
    public static void update() {
        final float frameSpeed = FrameSpeed.getFrameSpeed();
        // totalTime is never reset here, so the arrow sway it drives runs on without a break.
        HudAnimator.timer += frameSpeed;
        HudAnimator.pulseTime += frameSpeed;
        HudAnimator.flashTime += frameSpeed;
        HudAnimator.totalTime += frameSpeed;
        // Restarting pulseTime on the press makes the held key's icon grow from 1.0 toward 1.3
        // over the next 200 units; flashTime does the same for key 16.
        if (KeyState.isPressed(8)) {
            HudAnimator.pulseTime = 0.0f;
        }
        if (KeyState.isPressed(16)) {
            HudAnimator.flashTime = 0.0f;
        }
    }
    
    public static void draw() {
        if (!HudAnimator.enabled) {
            return;
        }
        // The main sprite eases from startScale 1.1 down to 1.0 while timer runs from 0 to
        // duration 400. After start, timer already equals duration.
        BackgroundTiler.drawSpriteScaled(131, 0, 1, 1133.0f, 606.0f, Easing.ease(2, HudAnimator.startScale, 1.0f, HudAnimator.timer, HudAnimator.duration), 3.0f);
        // While UnitFlags.changed is set, both key icons are skipped, and so is the left arrow
        // below.
        if (!UnitFlags.changed) {
            float key8Scale;
            if (KeyState.isHeld(8)) {
                key8Scale = Easing.ease(2, 1.0f, 1.3f, HudAnimator.pulseTime, 200.0f);
            }
            else {
                key8Scale = 1.0f;
            }
            float key16Scale;
            if (KeyState.isHeld(16)) {
                key16Scale = Easing.ease(2, 1.0f, 1.3f, HudAnimator.flashTime, 200.0f);
            }
            else {
                key16Scale = 1.0f;
            }
            BackgroundTiler.drawSpriteScaled(132, 0, 8, 178.5f, 606.0f, key8Scale, 2.0f);
            BackgroundTiler.drawSpriteScaled(133, 0, 16, 178.5f, 606.0f, key16Scale, 2.0f);
        }
        if (HudAnimator.visible && !TextScroller.isFinished()) {
            // arrowOffset swings between 111.7 and 166.3 (139 ± 27.3). Both arrows shift by the
            // same amount, mirrored left and right and given opposite rotations of ±0.125.
            final float arrowOffset = 139.0f + 27.300001f * MathUtil.cosTurns(HudAnimator.totalTime / 1000.0f);
            if (!UnitFlags.changed) {
                SpriteRenderer.drawSpriteRotated(195, 178.5f + arrowOffset, 606.0f - arrowOffset, 0.125f);
            }
            SpriteRenderer.drawSpriteRotated(195, 1133.0f - arrowOffset, 606.0f - arrowOffset, -0.125f);
        }
    }
    
    public static void resetTimer() {
        HudAnimator.timer = 0.0f;
    }
    
    public static void start() {
        TextureManager.loadRange(129, 5);
        HudAnimator.timer = HudAnimator.duration;
        HudAnimator.visible = true;
    }
    
    static {
        HudAnimator.startScale = 1.1f;
        HudAnimator.duration = 400.0f;
        HudAnimator.enabled = true;
    }
}
