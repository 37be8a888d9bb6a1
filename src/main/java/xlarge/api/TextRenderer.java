/*
 * Truncates positions and box sizes to int and forwards them to Renderer. drawText passes 0 as the
 * argument between font and gapY and returns drawTextBox's result.
 */
package xlarge.api;

import xlarge.dk.progressivemedia.rflib.texture.Renderer;

public final class TextRenderer
{
	public static int drawText(float x, float y, float boxWidth, float boxHeight, String text, int font, int gapY, boolean centerX)
	{
		return Renderer.drawTextBox((int)x, (int)y, (int)boxWidth, (int)boxHeight, text, font, 0, gapY, centerX);
	}
	
	public static void drawTextAt(float x, float y, String text, int font)
	{
		Renderer.drawText((int)x, (int)y, text, font);
	}
}
