/*
 * Arithmetic on 16.16 fixed-point ints, with products and quotients formed in long before shifting
 * back.
 */
package qhd.dk.progressivemedia.rflib.util;

public final class FixedMath
{
	public static final int multiply(int x, int y)
	{
		// 2.0 (131072) times 1.5 (98304) is 12884901888, which shifted right 16 is 196608, or 3.0.
		long m = (long)x * (long)y;
		int result = (int) (m >> 16);
		return result;
	}

	public static final int divide(int x, int y)
	{
		if (y != 0)
		{
			return ((int)(((long)x << 16) / (long)y));              
		}
		// Division by zero yields Integer.MAX_VALUE instead of throwing.
		return Integer.MAX_VALUE;
	}

	public static final int hypot(int aa, int bb)
	{
		long a = aa;
		long b = bb;
		// With a=3.0 and b=4.0, c is 1638400 (25.0). Its floor square root is 1280, and shifting
		// left 8 returns 327680 (5.0); c of 0 gives 0.
		long c = ((a*a) >> 16) + ((b*b) >> 16);

		// Largest power of 100 not above c.
		long q = 1;
		long t = c;
		while(t > 0)
		{
			t /= 100;
			q = q * 100;
		}
		q = q / 100;

		// Integer square root, one decimal digit per step.
		long r = 0;
		while(q > 0)
		{
			long mq = c / q;
			long s = 10 * r;
			for(long m = s; m < s + 10; m++)
			{
				if (m * m <= mq)
				{
					r = m;
				}
				else
				{
					break;
				}
			}
			q = q / 100;
		}

		return (int) (r << 8);
	}
}
