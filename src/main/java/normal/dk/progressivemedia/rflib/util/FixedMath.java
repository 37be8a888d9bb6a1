/*
 * 16.16 fixed-point arithmetic; multiply and divide widen to long so the intermediate product or
 * shifted dividend does not overflow.
 */
package normal.dk.progressivemedia.rflib.util;

public final class FixedMath {
	public static final int multiply(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	public static final int divide(int a, int b) {
		// Division by zero returns Integer.MAX_VALUE instead of throwing.
		return b == 0 ? 0x7FFFFFFF : (int) (((long) a << 16) / b);
	}

	// Length of the 16.16 fixed-point vector (x, y), using a decimal digit-by-digit square root.
	public static final int sqrt(int y, int x) {
		long x64 = (long) x;
		long y64 = (long) y;
		long sum = (x64 * x64 >> 16) + (y64 * y64 >> 16);

		long scale = 0L;
		long target = 1L;
		for (long scaleCheck = sum; scaleCheck > 0L; scale = target, target = target * 100L) {
			scaleCheck = sum / (100L * target);
		}

		long result = 0L;
		while (scale > 0L) {
			long scaled = sum / scale;
			long step = 10L * result;
			for (long candidate = step; candidate < step + 10L; candidate = candidate + 1L) {
				if (candidate * candidate > scaled) {
					break;
				}
				result = candidate;
			}
			scale /= 100L;
		}

		// Example: x=3.0, y=4.0 gives a raw sum of 1638400, whose integer root is 1280; shifting
		// by 8 gives 327680, which is 5.0.
		return (int) (result << 8);
	}
}
