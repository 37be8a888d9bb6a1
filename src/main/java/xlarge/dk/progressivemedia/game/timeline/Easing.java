package xlarge.dk.progressivemedia.game.timeline;

import xlarge.api.MathUtil;

/**
 * Easing — interpolation curves used by timed timeline commands.
 *
 * ease(type, start, end, elapsed, duration) returns start once elapsed is
 * not positive and end once elapsed reaches duration.
 */
public final class Easing {

    /**
     * Compute an eased value.
     *
     * @param type     easing curve: 0=linear, 1=ease-in, 2=ease-out,
     *                 3=ease-out then ease-in, 4=cosine ease-in-out
     * @param start    start value
     * @param end      end value
     * @param elapsed  current progress inside the command's time span
     * @param duration total length of the command's time span
     * @return eased value, or -1 for unsupported types
     */
    public static float ease(int type, float start, float end, float elapsed, float duration) {
        // Checked before the elapsed <= 0 test, so a zero duration returns end and no division by
        // a zero duration happens below.
        float result;
        if (elapsed >= duration) {
            result = end;
        } else if (elapsed <= 0.0f) {
            result = start;
        } else {
            switch (type) {
                case 0: {
                    // linear
                    result = (end - start) * elapsed / duration + start;
                    break;
                }
                case 1: {
                    // ease-in (1 - cos over a quarter turn)
                    float t = 0.25f * elapsed / duration;
                    // t runs 0 to 0.25 turns; halfway through the span 1 - cos(0.125 turns) gives
                    // about 0.29 of the range.
                    result = (1.0f - MathUtil.cosTurns(t)) * (end - start) + start;
                    break;
                }
                case 2: {
                    // quarter sine (ease-out)
                    float t = 0.25f * elapsed / duration;
                    result = MathUtil.sinTurns(t) * (end - start) + start;
                    break;
                }
                case 3: {
                    // ease-out over the first half, ease-in over the second
                    float t = 0.5f * elapsed / duration;
                    // t runs 0 to 0.5 turns; both halves give 0.5 of the range at t = 0.25, where
                    // the sine is 1.
                    if (t < 0.25f) {
                        result = (MathUtil.sinTurns(t) / 2.0f) * (end - start) + start;
                    } else {
                        result = (1.0f - (MathUtil.sinTurns(t) / 2.0f)) * (end - start) + start;
                    }
                    break;
                }
                case 4: {
                    // cosine ease-in-out
                    float t = 0.5f * elapsed / duration + 0.25f;
                    // t runs 0.25 to 0.75 turns, so the sine falls from 1 to -1 and the factor
                    // rises from 0 to 1.
                    result = (0.5f - (MathUtil.sinTurns(t) / 2.0f)) * (end - start) + start;
                    break;
                }
                default: {
                    // unsupported ease type
                    result = -1.0f;
                    break;
                }
            }
        }
        return result;
    }
}
