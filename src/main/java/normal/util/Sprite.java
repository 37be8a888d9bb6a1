package normal.util;

import normal.dk.progressivemedia.rflib.texture.SpriteStore;

public final class Sprite
{
	public static void drawSprite( int id, float x, float y )
	{
		drawSpriteFull( id, x, y, false, 0.0f, 1.0f, 1.0f, 1.0f );
	}
	public static void drawSprite( int id, float x, float y, float scale )
	{
		drawSpriteFull( id, x, y, false, 0.0f, 1.0f, scale, scale );
	}
	public static void drawSprite( int id, float x, float y, boolean flip, float rotation, float alpha, float scale )
	{
		drawSpriteFull( id, x, y, flip, rotation, alpha, scale, scale );
	}
	/**
	 * Sprites 174, 179, 181 and 183 take their green and blue from the static tint field and
	 * restore white afterwards, so later draws are untinted.
	 */
	public static void drawSpriteFull( int id, float x, float y, boolean flip, float rotation, float alpha, float scaleX, float scaleY )
	{
		switch( id )
		{
			// these sprites are drawn with a red tint
			case 174:
			case 179:
			case 181:
			case 183:
				ColorSetter.setColor( 1.0f, tint, tint );
				SpriteStore.drawSprite( id, x, y, flip, rotation, alpha, scaleX, scaleY );
				ColorSetter.setColor( 1.0f, 1.0f, 1.0f );
				break;
			
			default:
				SpriteStore.drawSprite( id, x, y, flip, rotation, alpha, scaleX, scaleY );
				break;
		}
	}
	public static void drawSpriteRotated( int id, float x, float y, float rotation )
	{
		drawSpriteFull( id, x, y, false, rotation, 1.0f, 1.0f, 1.0f );
	}
	
	public static float tint;
}
