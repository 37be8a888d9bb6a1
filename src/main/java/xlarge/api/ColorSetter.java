/*
 * Scales 0–1 channels to 0–255 and truncates, so 0.5 gives 127.
 */
package xlarge.api;

import xlarge.dk.progressivemedia.rflib.texture.Renderer;

public final class ColorSetter
{
	public static void setColor(float r, float g, float b)
	{
		Renderer.setColorComponents((int)(r * 255), (int)(g * 255), (int)(b * 255));
	}
}
