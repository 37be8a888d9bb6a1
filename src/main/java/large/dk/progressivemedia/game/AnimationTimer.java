/*
 * Drives a pulsing overlay. update() advances several millisecond timers from FrameTimer.tick()
 * and restarts the per-key timers when key 8 or 16 is pressed. draw() turns those timers into
 * sprite scales through ScriptRunner.easeInterpolate. start() loads the sprite range and sets
 * elapsed to duration, so the main sprite begins at its resting scale, and reset() zeroes elapsed
 * to replay its ease from 1.1 to 1.0. All state is static and shared by every caller.
 */
package large.dk.progressivemedia.game;

import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.engine.Sprite;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;

public final class AnimationTimer {

	private static float scale;
	private static boolean visible;
	private static float elapsed;
	private static float duration = 400.0F;
	private static boolean enabled = true;
	private static float pulseScale = 1.1F;
	private static float idleTime;
	private static float pulseTime;
	private static float totalTime;

	public static float getScale() {
		return scale;
	}

	public static void setScale(float value) {
		scale = value;
	}

	public static void setVisible(boolean value) {
		visible = value;
	}

	public static void update() {
		float dt = FrameTimer.tick();
		elapsed += dt;
		idleTime += dt;
		pulseTime += dt;
		totalTime = dt + totalTime;
		// A fresh press zeroes the timer, so the held-key ease below starts again from 1.0 on each
		// press.
		if (KeyState.isPressed(8)) {
			idleTime = 0.0F;
		}
		if (KeyState.isPressed(16)) {
			pulseTime = 0.0F;
		}
	}

	public static void draw() {
		float fade = 1.0F;
		if (enabled) {
			float curScale = ScriptRunner.easeInterpolate(2,
					pulseScale, 1.0F, elapsed, duration);
			OverlayPainter.drawScaledSprite(131, 0,
					1, 739.5F, 419.5F,
					curScale, 3.0F);
			if (!UnitFlags.skipRender) {
				// While a key is held, its button sprite eases from 1.0 to 1.3 over 200 ms, timed
				// from the last press; otherwise it stays at 1.0.
				float idleScale = KeyState.isHeld(8)
						? ScriptRunner.easeInterpolate(2,
								1.0F, 1.3F, idleTime,
								200.0F)
						: 1.0F;
				float pulseScaleVal = KeyState.isHeld(16)
						? ScriptRunner.easeInterpolate(2,
								1.0F, 1.3F, pulseTime,
								200.0F)
						: fade;
				OverlayPainter.drawScaledSprite(132,
						0, 8,
						93.45F, 419.5F, idleScale,
						2.0F);
				OverlayPainter.drawScaledSprite(133,
						0, 16, 102.35F,
						419.5F, pulseScaleVal, 2.0F);
			}
			if (visible && !TextScroller.isFinished()) {
				// The cosine term swings bounce between 104 - 20.4 = 83.6 and 104 + 20.4 = 124.4,
				// which moves the two mirrored sprites in and out together.
				float bounce = 104.0F
						+ 20.400002F
								* MathUtil.cos(totalTime / 1000.0F);
				if (!UnitFlags.skipRender) {
					Sprite.drawRotated(195,
							93.45F + bounce,
							419.5F - bounce, 0.125F);
				}
				// This sprite is drawn even when skipRender hides the first one, and it uses the
				// opposite rotation.
				Sprite.drawRotated(195,
						739.5F - bounce,
						419.5F - bounce, -0.125F);
			}
		}
	}

	public static void reset() {
		elapsed = 0.0F;
	}

	public static void start() {
		SpriteSheet.loadRange(129,
				5);
		elapsed = duration;
		visible = true;
	}
}
