/*
 * Random integers built from two LCG shorts joined into one int; nextInt(a, b) needs b greater
 * than a.
 */
package normal.util;

import normal.dk.progressivemedia.rflib.util.LcgRandom;

public final class Random
{
	private static int nextSeed()
	{
		return (LcgRandom.nextShort() << 16) + LcgRandom.nextShort();
	}
	
	public static int nextInt( int a, int b )
	{
		return MathUtil.abs( nextSeed() ) % (b - a) + a;
	}
	
	public static int nextInt( int a )
	{
		return MathUtil.abs( nextSeed() ) % a;
	}
}
