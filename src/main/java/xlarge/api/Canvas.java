/*
 * Casts float coordinates to int and forwards them to Renderer. Casting truncates toward zero, so
 * 2.9 becomes 2 and -2.9 becomes -2. fillScreen fills a fixed 1280x752 rectangle from the origin.
 */
package xlarge.api;

import xlarge.dk.progressivemedia.rflib.texture.Renderer;

public final class Canvas
{
	public static void fillScreen()
	{
		Renderer.fillScreen(0, 0, 1280, 752);
	}
	
	public static void fillCircle(float x, float y, float radius)
	{
		Renderer.fillCircle((int)x, (int)y, (int)radius);
	}
	
	public static void drawLine(float x1, float y1, float x2, float y2)
	{
		Renderer.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
	}
	
	public static void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		Renderer.fillTriangle((int)x1, (int)y1, (int)x2, (int)y2, (int)x3, (int)y3);
	}
	
	//set color accepts hex value
	public static void setColorHex(int hex)
	{
		// Only the low 24 bits are passed, so 0xFF336699 becomes 0x336699.
		Renderer.setColorRgb(hex & 0xFFFFFF);
	}
	
	public static void setColorRgb(int r, int g, int b)
	{
		Renderer.setColorComponents(r, g, b);
	}
}
