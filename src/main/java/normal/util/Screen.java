package normal.util;

import zallavel.dk.progressivemedia.rflib.texture.TextRenderer;

public final class Screen
{
	public static void fillScreen()
	{
		// Covers the 480x320 logical screen.
		TextRenderer.fillScreen( 0, 0, 480, 320 );
	}
	public static void drawPoint( float x, float y, float r )
	{
		TextRenderer.fillCircle( (int)x, (int)y, (int)r );
	}
	public static void fillRect( float a, float b, float c, float d )
	{
		TextRenderer.drawLine( (int)a, (int)b, (int)c, (int)d );
	}
	public static void fillTriangle( float ax, float ay, float bx, float by, float cx, float cy )
	{
		TextRenderer.fillTriangle( (int)ax, (int)ay, (int)bx, (int)by, (int)cx, (int)cy );
	}
	public static void setColor( int c )
	{
		// Drops the top byte, so 0xFF336699 becomes 0x336699.
		TextRenderer.setPackedColor( c & 0xFFFFFF );
	}
	public static void setColorRgb( int r, int g, int b )
	{
		TextRenderer.setColorRgb( r, g, b );
	}
}
