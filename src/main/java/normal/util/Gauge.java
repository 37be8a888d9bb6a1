/*
 * Divides the latest frame-time estimate by 65536 and caps the result at 50.
 */
package normal.util;

import normal.dk.progressivemedia.rflib.timing.FrameTimeAverager;

public final class Gauge
{
	public static float getSpeed()
	{
		return MathUtil.min( (float)(FrameTimeAverager.getLatestEstimate() / 65536.0f), (float)50.0f );
	}
}
