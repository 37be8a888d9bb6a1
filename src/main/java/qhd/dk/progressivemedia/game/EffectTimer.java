/*
 * Accumulates the clamped frame time into three phase clocks and a running total, and turns those
 * clocks into eased scales and an arrow offset when drawing. update must run before render each
 * frame. show calls TextureManager.loadRange(129, 5) and turns the arrows on. ObjectFlags.dirty
 * hides both buttons and the left arrow.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.game.FrameTimeClamp;
import qhd.game.MathUtil;
import qhd.game.Renderer;

// Pulse timers for the on-screen buttons and the bobbing arrows.
// phaseB and phaseC restart when keys 8 and 16 are pressed.
public final class EffectTimer {
	private static float phaseA, phaseB, phaseC;
	private static float totalTime;
	private static float scale;

	private static float pulseMin = 1.1f;
	private static float pulseLength = 400.0f;
	private static boolean visible;
	private static boolean enabled = true;

	public static void resetPhaseA() { phaseA = 0; }

	public static float getScale() { return scale; }
	public static void setScale(float scale) { EffectTimer.scale = scale; }

	public static void setVisible(boolean visible) { EffectTimer.visible = visible; }

	public static void update() {
		final float deltaTime = FrameTimeClamp.get();
		phaseA += deltaTime;
		phaseB += deltaTime;
		phaseC += deltaTime;
		totalTime += deltaTime;

		if (KeyState.isPressed(8))
			phaseB = 0;

		if (KeyState.isPressed(16))
			phaseC = 0;
	}

	public static void render() {
		if (enabled) {
			// Scale eases from pulseMin 1.1 down to 1.0 as phaseA runs from 0 to pulseLength.
			GameMath.drawScaledSprite(131, 0, 1, 899.5f, 479.5f, Easing.interpolate(2, pulseMin, 1.0f, phaseA, pulseLength), 3.0f);
			if (!ObjectFlags.dirty) {
				// A held key grows its button from 1.0 to 1.3 over 200. The reset in update
				// restarts this growth on each new press.
				final float scaleA = KeyState.isDown(8) ?
						Easing.interpolate(2, 1.0f, 1.3f, phaseB, 200.0f) : 1;
				final float scaleB = KeyState.isDown(16) ?
						Easing.interpolate(2, 1.0f, 1.3f, phaseC, 200.0f) : 1;

				GameMath.drawScaledSprite(132, 0, 8, 93.45f, 479.5f, scaleA, 2.0f);
				GameMath.drawScaledSprite(133, 0, 16, 102.35f, 479.5f, scaleB, 2.0f);
			}

			if(visible) {
				if (!TextScroller.isFinished()) {
					float time = totalTime / 1000.0f;
					// Both arrows share this offset, which follows totalTime divided by 1000, and
					// they mirror each other across the screen.
					final float offset = 104 + 20.400002f * MathUtil.cosTurns(time);

					if(!ObjectFlags.dirty)
						Renderer.drawRotated(195, offset + 93.45f, 479.5f - offset, 0.125f);

					Renderer.drawRotated(195, 899.5f-offset, 479.5f - offset, -0.125f);
				}
			}
		}
	}

	public static void show() {
		TextureManager.loadRange(129, 5);
		// Starting phaseA at pulseLength leaves the pulse finished until resetPhaseA is called.
		phaseA = pulseLength;
		visible = true;
	}
}
