/*
 * Text helpers that truncate float positions to ints; the wrapping form passes 0 for one renderer
 * argument and returns the renderer's result.
 */
package normal.util;

import normal.dk.progressivemedia.rflib.texture.Renderer;

public final class TextDraw
{
	public static int drawText( float x, float y, float w, float h, String str, int align, int maxLines, boolean kern )
	{
		return Renderer.wrapText( (int)x, (int)y, (int)w, (int)h, str, align, 0, maxLines, kern );
	}
	public static void drawText( float x, float y, String str, int align )
	{
		Renderer.drawText( (int)x, (int)y, str, align );
	}
}
