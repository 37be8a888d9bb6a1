/*
 * Turns key state into movement of entity 0 each frame, through shared static fields in Spinner,
 * EntityState and Config. Key 1 releases a Spinner lock and, when Config.flagP or recent activity
 * allows, plays a sound and starts a boost timer. Keys 8 and 16 set the AnimationTimer scale to -1
 * or 1. A non-zero scale sets Spinner.levelCount to its sign and pushes posX, and sometimes posY,
 * along Spinner's direction vectors. With flagP set, the heading also turns, faster once the
 * entity has moved away from its previous x.
 */
package large.dk.progressivemedia.game;

import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.input.KeyState;

public final class PlayerInput {
    private static float boostDuration = 3.0f;
    private static float recentWindow = 100.0f;

    public static void handleInput() {
        // Active while flagP is set, or while Interactions.lastTime is less than recentWindow
        // (100) past Config.fadeLevel.
        boolean active = large.dk.progressivemedia.game.effects2.Config.flagP || Interactions.lastTime - large.dk.progressivemedia.game.effects2.Config.fadeLevel < recentWindow;
        // A press also counts while a lock is held, so the lock can be released when not active.
        // The boost itself starts only when active.
        if (KeyState.isPressed(1) && (active || large.dk.progressivemedia.effects2.Spinner.lockedTarget >= 0)) {
            if (large.dk.progressivemedia.effects2.Spinner.lockedTarget >= 0) {
                large.dk.progressivemedia.effects2.Spinner.releaseLock();
            }
            if (active) {
                EffectTriggers.triggerBurst0();
                // The boost length is 3 × 65536 converted by OverlayPainter.toUnits.
                large.dk.progressivemedia.effects2.Spinner.boostTimer = (int) large.dk.progressivemedia.game.OverlayPainter.toUnits(boostDuration * 65536.0f);
            }
            AnimationTimer.reset();
        }
        // Key 8 wins when keys 8 and 16 are both held.
        if (KeyState.isHeld(8)) {
            AnimationTimer.setScale(-1.0f);
        } else if (KeyState.isHeld(16)) {
            AnimationTimer.setScale(1.0f);
        } else {
            AnimationTimer.setScale(0.0f);
        }
        float scale = AnimationTimer.getScale();
        if (scale != 0.0f) {
            // Since the scale set above is -1, 0 or 1, i is -6 or 6 here.
            int i = (int) (scale * 6.0f);
            if (i > 0) {
                large.dk.progressivemedia.effects2.Spinner.levelCount = 1;
            } else {
                large.dk.progressivemedia.effects2.Spinner.levelCount = -1;
            }
            // While locked with flagP clear, x only moves further in the direction it has already
            // moved since prevX. The step is 98304 (1.5 × 65536) while x is within 65536 of prevX,
            // and half that, 49152, beyond it. Movement against that direction is ignored.
            if (large.dk.progressivemedia.effects2.Spinner.lockedTarget >= 0 && !large.dk.progressivemedia.game.effects2.Config.flagP) {
                if (i > 0) {
                    if (large.dk.progressivemedia.effects2.EntityState.posX[0] >= large.dk.progressivemedia.effects2.EntityState.prevX[0]) {
                        if (large.dk.progressivemedia.effects2.EntityState.posX[0] - large.dk.progressivemedia.effects2.EntityState.prevX[0] < 65536) {
                            large.dk.progressivemedia.effects2.EntityState.posX[0] += large.dk.progressivemedia.effects2.Spinner.dirX[large.dk.progressivemedia.effects2.Spinner.direction] * large.dk.progressivemedia.game.OverlayPainter.scaleInt(98304);
                        } else {
                            large.dk.progressivemedia.effects2.EntityState.posX[0] += large.dk.progressivemedia.effects2.Spinner.dirX[large.dk.progressivemedia.effects2.Spinner.direction] * large.dk.progressivemedia.game.OverlayPainter.scaleInt(49152);
                        }
                    }
                } else if (i < 0 && large.dk.progressivemedia.effects2.EntityState.posX[0] <= large.dk.progressivemedia.effects2.EntityState.prevX[0]) {
                    if (large.dk.progressivemedia.effects2.EntityState.posX[0] - large.dk.progressivemedia.effects2.EntityState.prevX[0] > -65536) {
                        large.dk.progressivemedia.effects2.EntityState.posX[0] -= large.dk.progressivemedia.effects2.Spinner.dirX[large.dk.progressivemedia.effects2.Spinner.direction] * large.dk.progressivemedia.game.OverlayPainter.scaleInt(98304);
                    } else {
                        large.dk.progressivemedia.effects2.EntityState.posX[0] -= large.dk.progressivemedia.effects2.Spinner.dirX[large.dk.progressivemedia.effects2.Spinner.direction] * large.dk.progressivemedia.game.OverlayPainter.scaleInt(49152);
                    }
                }
            } else {
                // This path needs flagP set, differing frictions and no active boost. Beyond
                // 100000 from prevX, i is clamped to -2..2, so 6 becomes 2 and posX moves by dirX
                // times scaleInt(131072).
                if (large.dk.progressivemedia.game.effects2.Config.flagP && large.dk.progressivemedia.game.effects2.Config.targetFriction != large.dk.progressivemedia.game.effects2.Config.friction && !large.dk.progressivemedia.effects2.Spinner.isBoosting()) {
                    if (Math.abs(large.dk.progressivemedia.effects2.EntityState.prevX[0] - large.dk.progressivemedia.effects2.EntityState.posX[0]) > 100000) {
                        i = large.dk.progressivemedia.game.OverlayPainter.clamp(i, -2, 2);
                    }
                    large.dk.progressivemedia.effects2.EntityState.posX[0] += large.dk.progressivemedia.effects2.Spinner.dirX[large.dk.progressivemedia.effects2.Spinner.direction] * large.dk.progressivemedia.game.OverlayPainter.scaleInt(i * 65536);
                    large.dk.progressivemedia.effects2.EntityState.posY[0] += large.dk.progressivemedia.effects2.Spinner.dirY[large.dk.progressivemedia.effects2.Spinner.direction] * large.dk.progressivemedia.game.OverlayPainter.scaleInt(0);
                } else {
                    // Otherwise both axes take i × 65536 through Label.fixedDivide by 327680 (5 ×
                    // 65536) and Label.fixedMultiply by 98304 (1.5 × 65536), then scaleInt.
                    large.dk.progressivemedia.effects2.EntityState.posX[0] += large.dk.progressivemedia.effects2.Spinner.dirX[large.dk.progressivemedia.effects2.Spinner.direction] * large.dk.progressivemedia.game.OverlayPainter.scaleInt(Label.fixedMultiply(Label.fixedDivide(i * 65536, 327680), 98304));
                    large.dk.progressivemedia.effects2.EntityState.posY[0] += large.dk.progressivemedia.effects2.Spinner.dirY[large.dk.progressivemedia.effects2.Spinner.direction] * large.dk.progressivemedia.game.OverlayPainter.scaleInt(Label.fixedMultiply(Label.fixedDivide(i * 65536, 327680), 98304));
                }
                // The distance from prevX after this step picks the turn rate below.
                int iAbs = Math.abs(large.dk.progressivemedia.effects2.EntityState.posX[0] - large.dk.progressivemedia.effects2.EntityState.prevX[0]);
                if (large.dk.progressivemedia.game.effects2.Config.flagP) {
                    // Within 6553 of prevX, the heading turns by i × 65536 / 10, and otherwise by
                    // i × 65536 / 5. For i = 6 that is 39321 or 78643.
                    if (large.dk.progressivemedia.game.OverlayPainter.isWithin(iAbs, 6553)) {
                        large.dk.progressivemedia.effects2.Spinner.heading += (int) (i * 65536.0f / 10.0f);
                    } else {
                        large.dk.progressivemedia.effects2.Spinner.heading += (int) (i * 65536.0f / 5.0f);
                    }
                }
            }
        }
    }
}
