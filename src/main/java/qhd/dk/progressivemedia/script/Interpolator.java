/*
 * Holds two start/end pairs, with endB fixed at 486 and speed 1, and eases either value over f
 * through Easing.interpolate mode 0.
 */
package qhd.dk.progressivemedia.script;

import qhd.dk.progressivemedia.rflib.engine.FrameTimer;
import qhd.game.MathUtil;
import qhd.dk.progressivemedia.tween.Easing;

public final class Interpolator {
	private float startA, startB;
	private float endA, endB;
	private float speed;

	public Interpolator()
	{

	}

	public Interpolator(float _startA, float _startB, float _endA)
	{
		startA = _startA;
		startB = _startB;
		endA = _endA;
		endB = 486.0f;
		speed = 1.0f;
	}

	/**
	 * Average frame time divided by 65536, capped at 50.
	 */
	public static float randomPhase() {
		return MathUtil.min(FrameTimer.getAverageTime() / 65536.0f, 50.0f);
	}

	public final float interpolateA(float f) {
		return Easing.interpolate(0,
			startA,
			endA,
			f,
			speed);
	}

	public final float interpolateB(float f) {
		return Easing.interpolate(0,
			startB,
			endB,
			f,
			speed);
	}
}
