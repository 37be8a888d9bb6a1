/*
 * Renderer drawing wrappers that truncate float coordinates toward zero.
 */
package normal.util;

import normal.dk.progressivemedia.rflib.texture.Renderer;

public final class Screen
{
	public static void fillScreen()
	{
		// Fills the fixed 480 by 320 area from the origin.
		Renderer.fillScreen( 0, 0, 480, 320 );
	}
	public static void drawPoint( float x, float y, float r )
	{
		Renderer.fillCircle( (int)x, (int)y, (int)r );
	}
	public static void drawLine( float x1, float y1, float x2, float y2 )
	{
		Renderer.drawLine( (int)x1, (int)y1, (int)x2, (int)y2 );
	}
	public static void fillTriangle( float ax, float ay, float bx, float by, float cx, float cy )
	{
		Renderer.fillTriangle( (int)ax, (int)ay, (int)bx, (int)by, (int)cx, (int)cy );
	}
	public static void setColor( int c )
	{
		// Masking keeps the low 24 bits, so any high byte of c never reaches the renderer.
		Renderer.setPackedColor( c & 0xFFFFFF );
	}
	public static void setColorRgb( int r, int g, int b )
	{
		Renderer.setColorRgb( r, g, b );
	}
}
