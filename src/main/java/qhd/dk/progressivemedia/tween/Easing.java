/*
 * Maps a time position within a span onto a value between start and end, using one of five curves
 * picked by a numeric type.
 */
package qhd.dk.progressivemedia.tween;

import qhd.game.MathUtil;

public final class Easing {

	public static float interpolate(int type, float start, float end, float elapsed, float span) {
		// Clamping comes first, so a zero or negative span yields end, and the curves below only
		// see elapsed strictly between 0 and span.
		if (elapsed >= span)
			return end;
		if (elapsed <= 0)
			return start;
		// A type outside 0 to 4 falls through the switch and returns this -1.
		float out = -1;
		final float diff = end - start;
		float t = 0;
		switch (type) {
		case 0: // linear
			out = start + diff * elapsed / span;
			break;
		case 1:
			// A quarter turn of cosine, which starts flat and speeds up toward the end.
			t = MathUtil.cosTurns(0.25f * elapsed / span);
			out = start + diff * (1 - t);
			break;
		case 2:
			t = MathUtil.sinTurns(0.25f * elapsed / span);
			out = start + diff * t;
			break;
		// t runs from 0 to half a turn, and the two branches meet at 0.5 when t is a quarter turn;
		// at a quarter of the span, t = 0.125 and the result is about start + 0.354 * diff.
		case 3:
			t = 0.5f * elapsed / span;
			if (t < 0.25f)
				out = start + diff * (MathUtil.sinTurns(t) / 2f);
			else
				out = start + diff * (1 - MathUtil.sinTurns(t) / 2f);
			break;
		case 4:
			// Shifting t to run from 0.25 to 0.75 turns makes the sine go from 1 to -1, so the
			// factor rises smoothly from 0 to 1.
			t = 0.5f * elapsed / span + 0.25f;
			out = start + diff * (1 / 2f - MathUtil.sinTurns(t) / 2f);
			break;
		}
		return out;
	}
}
