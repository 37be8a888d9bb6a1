/*
 * Scales 0-to-1 colour components to 0 to 255 and sets them as the renderer tint.
 */
package normal.util;

import normal.dk.progressivemedia.rflib.texture.Renderer;

public final class ColorSetter
{
	public static void setColor( float r, float g, float b )
	{
		Renderer.setTint( (int)(255 * r), (int)(255 * g), (int)(255 * b) );
	}
}
