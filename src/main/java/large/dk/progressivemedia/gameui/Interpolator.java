/*
 * Holds two start/end pairs that share one ease value and maps a time to each pair through
 * ScriptRunner.easeInterpolate in mode 0. The three-argument constructor fixes the second end at
 * 432 and ease at 1; the empty one leaves every field zero.
 */
package large.dk.progressivemedia.gameui;

public final class Interpolator {
    private float fromA;
    private float fromB;
    private float toA;
    private float toB;
    private float ease;

    public Interpolator() {
    }

    public Interpolator(float startA, float startB, float endA) {
        this.fromA = startA;
        this.fromB = startB;
        this.toA = endA;
        this.toB = 432.0f;
        this.ease = 1.0f;
    }

    public final float firstValue(float time) {
        return ScriptRunner.easeInterpolate(0, this.fromA, this.toA, time, this.ease);
    }

    public final float secondValue(float time) {
        return ScriptRunner.easeInterpolate(0, this.fromB, this.toB, time, this.ease);
    }
}
