/*
 * Small int and float helpers; the angle functions work in turns, where 1.0 is a full circle.
 */
package normal.util;

public final class MathUtil
{
	public static float abs( float a )
	{
		return (a < 0) ? -a : a;
	}
	public static float angle( float dy, float dx )
	{
		// Dividing atan2 by two pi gives turns from -0.5 to 0.5.
		return (float)(Math.atan2( (double)dy, (double)dx ) / TWO_PI);
	}
	public static int abs( int a )
	{
		return (a < 0) ? -a : a;
	}
	public static int max( int a, int b )
	{
		return (a > b) ? a : b;
	}
	public static float cos( float t )
	{
		if( t < 0 )
		{
			// A small negative turn wraps upward: -0.25 becomes 0 + 1 - 0.25 = 0.75.
			t = (int)t + 1.0f + t;
		}
		if( t >= 1 )
		{
			// Whole turns are dropped, so 2.25 becomes 0.25.
			t -= (int)t;
		}
		return (float)Math.cos( t * TWO_PI );
	}
	public static float max( float a, float b )
	{
		return (a > b) ? a : b;
	}
	public static int min( int a, int b )
	{
		return (a < b) ? a : b;
	}
	public static float sin( float t )
	{
		if( t < 0 )
		{
			t = (int)t + 1.0f + t;
		}
		if( t >= 1 )
		{
			t -= (int)t;
		}
		return (float)Math.sin( t * TWO_PI );
	}
	public static float min( float a, float b )
	{
		return (a < b) ? a : b;
	}
	public static float sqrt( float a )
	{
		return (float)Math.sqrt( (double)a );
	}
	
	private static float TWO_PI = 6.28319F;
}
