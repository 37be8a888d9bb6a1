/*
 * Eases a point with easing type 0 and duration 1, both coordinates evaluated at the caller's t: x
 * goes from fromA to toA, and y goes from fromB to a fixed 288.
 */
package normal.dk.progressivemedia.script;

import normal.dk.progressivemedia.animation.Easing;

public final class TweenCurve {

  private float fromA;
  private float fromB;
  private float toA;
  private float toB;
  private float speed;

  public TweenCurve() {
  }

  public TweenCurve(float fromA, float fromB, float toA) {
    this.fromA = fromA;
    this.fromB = fromB;
    this.toA = toA;
    toB = 288.0F;
    speed = 1.0F;
  }

  public final float getX(float t) {
    return Easing.ease(0, fromA, toA, t, speed);
  }

  public final float getY(float t) {
    return Easing.ease(0, fromB, toB, t, speed);
  }
}
