/*
 * Every draw goes through drawSpriteFull to TextureManager.draw. The shorter methods fill in no
 * flip, rotation 0, alpha 1 and scale 1 where they take no value.
 */
package xlarge.api;

import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

public final class SpriteRenderer
{
	/**
	 * Green and blue value, from 0 to 1, used only when drawing sprites 174, 179, 181 and 183.
	 */
	public static float shadowLevel;
	
	public static void drawSprite(int spriteId, float x, float y)
	{
		drawSpriteFull(spriteId, x, y, false, 0, 1, 1, 1);
	}
	
	public static void drawSpriteFull(int spriteId, float x, float y, boolean flip, float rotation, float alpha, float scaleX, float scaleY)	
	{
		// For these ids, red is 1 and green and blue are shadowLevel, so 0.5 becomes 127 through
		// ColorSetter.
		if(spriteId == 174 || spriteId == 179 || spriteId == 181 || spriteId == 183)
		{
			ColorSetter.setColor(1, shadowLevel, shadowLevel);
			TextureManager.draw(spriteId, x, y , flip, rotation, alpha, scaleX, scaleY);
			// Color is reset to white afterwards, so any color set before the call is not
			// restored.
			ColorSetter.setColor(1, 1, 1);
		}
		else
		{
			TextureManager.draw(spriteId, x, y, flip, rotation, alpha, scaleX, scaleY);
		}
	}
	
	public static void drawSpriteScaled(int spriteId, float x, float y, float scale)
	{
		drawSpriteFull(spriteId, x, y, false, 0.0f, 1, scale, scale);
	}
	
	public static void drawSpriteMirrored(int spriteId, float x, float y, boolean flip, float rotation, float alpha, float scale)
	{
		drawSpriteFull(spriteId, x, y, flip, rotation, alpha, scale, scale);
	}
	
	public static void drawSpriteRotated(int spriteId, float x, float y, float rotation)
	{
		drawSpriteFull(spriteId, x , y, false, rotation, 1, 1, 1);
	}

}
