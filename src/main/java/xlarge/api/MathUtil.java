/*
 * Float and int helpers, with angles measured in turns (1.0 is a full circle) through the constant
 * 6.28319.
 */
package xlarge.api;

public final class MathUtil
{
	private static float twoPi = 6.28319f;
	
	public static float absFloat(float a)
	{
		return a < 0 ? -a : a;
	}
	
	public static float angleOf(float x, float y)
	{
		// x is passed as atan2's first argument, and dividing by twoPi gives a result between -0.5
		// and 0.5 turns.
		return (float)(Math.atan2((double)x, (double)y) / twoPi);
	}
	
	public static int absInt(int a)
	{
		return a < 0 ? -a : a;
	}
	
	public static int maxInt(int a, int b)
	{
		return a > b ? a : b;
	}
	
	public static float cosTurns(float a)
	{
		// Moves a negative angle into the next turn up: -0.25 becomes 0.75.
		if(a < 0)
		{
			a = 1 + (int)a + a;
		}
		// Keeps only the fraction of a full turn or more: 2.75 becomes 0.75.
		if(a >= 1)
		{
			a = a - (int)a;
		}
		float result = (float)Math.cos(a * twoPi);
		return result;
	}
	
	public static float maxFloat(float a, float b)
	{
		return a > b ? a : b;
	}
	
	public static int minInt(int a, int b)
	{
		return a < b ? a : b;
	}
	
	public static float sinTurns(float a)
	{
		if(a < 0)
		{
			a = 1 + (int)a + a;
		}
		if(a >= 1)
		{
			a = a - (int)a;
		}
		float result = (float)Math.sin(a * twoPi);
		return result;
	}
	
	public static float minFloat(float a, float b)
	{
		return a < b ? a : b;
	}
	
	public static float sqrtFloat(float a)
	{
		return (float)Math.sqrt((double)a);
	}

}
