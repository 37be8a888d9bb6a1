/*
 * Interpolates a value from a start to an end over a duration along one of five curves picked by
 * an integer type. An elapsed time at or past the duration clamps to the end value, and one at or
 * below zero clamps to the start value.
 */
package zallavel.dk.progressivemedia.animation;

import zallavel.render.MathUtil;

public final class Easing
{
  public static float ease(int easingType, float startValue, float endValue, float elapsed, float totalDuration)
  {
    if (elapsed >= totalDuration)
      return endValue;

    if (elapsed <= 0.0F) {
      return startValue;
    }

    // Case 0 is linear: start 0, end 100, elapsed 5 of 10 gives 50. Any type outside 0 to 4
    // returns -1.
    switch (easingType) {
    case 0:
      return (endValue - startValue) * elapsed / totalDuration + startValue;
    case 1:
      return (1.0F - MathUtil.cosFraction(elapsed * 0.25F / totalDuration)) * (endValue - startValue) + startValue;
    case 2:
      return MathUtil.sinFraction(elapsed * 0.25F / totalDuration) * (endValue - startValue) + startValue;
    case 3:
      float t2 = elapsed * 0.5F / totalDuration;
      if (t2 < 0.25F) {
        return MathUtil.sinFraction(t2) / 2.0F * (endValue - startValue) + startValue;
      }
      return (1.0F - MathUtil.sinFraction(t2) / 2.0F) * (endValue - startValue) + startValue;
    case 4:
      float t1 = elapsed * 0.5F / totalDuration;
      t1 += 0.25F;
      return (0.5F - MathUtil.sinFraction(t1) / 2.0F) * (endValue - startValue) + startValue;
    }

    return -1.0F;
  }
}
