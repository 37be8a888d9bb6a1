/*
 * Divides the FrameClock delay by 65536 (65536 gives 1.0) and caps the result at 50.
 */
package xlarge.api;

import xlarge.dk.progressivemedia.rflib.timing.FrameClock;

public final class FrameSpeed
{
	public static float getFrameSpeed()
	{
		return MathUtil.minFloat(FrameClock.getDelay() / 65536.0f, 50.f);
	}
}
