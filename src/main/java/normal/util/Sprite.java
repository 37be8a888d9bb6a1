package normal.util;

import normal.dk.progressivemedia.rflib.texture.SpriteStore;

public final class Sprite
{
	public static void drawSprite( int id, float x, float y )
	{
		drawSpriteFull( id, x, y, false, (float)0.0f, (float)1.0f, (float)1.0f, (float)1.0f );
	}
	public static void drawSprite( int id, float x, float y, float a )
	{
		drawSpriteFull( id, x, y, false, (float)0.0f, (float)1.0f, a, a );
	}
	public static void drawSprite( int id, float x, float y, boolean b, float c, float scaleX, float a )
	{
		drawSpriteFull( id, x, y, b, c, scaleX, a, a );
	}
	/**
	 * Sprites 174, 179, 181 and 183 take their green and blue from the static scale field and
	 * restore white afterwards, so later draws are untinted.
	 */
	public static void drawSpriteFull( int id, float x, float y, boolean b, float c, float a, float scaleX, float scaleY )
	{
		switch( id )
		{
			// these sprites are drawn with a red tint
			case 174:
			case 179:
			case 181:
			case 183:
				ColorSetter.setColor( 1.0f, (float)scale, (float)scale );
				SpriteStore.drawSprite( id, x, y, b, c, a, scaleX, scaleY );
				ColorSetter.setColor( 1.0f, 1.0f, 1.0f );
				break;
			
			default:
				SpriteStore.drawSprite( id, x, y, b, c, a, scaleX, scaleY );
				break;
		}
	}
	public static void drawSpriteScaled( int id, float x, float y, float a )
	{
		drawSpriteFull( id, x, y, false, a, 1.0f, 1.0f, 1.0f );
	}
	
	public static float scale;
}
