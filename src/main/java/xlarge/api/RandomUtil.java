/*
 * Joins two LcgRandom.nextShort results into one int (the first shifted into the high half), takes
 * its absolute value and reduces it modulo the range. nextInRange returns a to b-1, and an empty
 * range (a equal to b, or nextBelow(0)) throws ArithmeticException.
 */
package xlarge.api;

import xlarge.dk.progressivemedia.rflib.core.LcgRandom;

public final class RandomUtil
{
	private static int rawRandom()
	{
		return (LcgRandom.nextShort() << 16) + LcgRandom.nextShort();
	}

	public static int nextBelow(int a)
	{
		return MathUtil.absInt(rawRandom()) % a;
	}

	public static int nextInRange(int a, int b)
	{
		return MathUtil.absInt(rawRandom()) % (b - a) + a;
	}
}
