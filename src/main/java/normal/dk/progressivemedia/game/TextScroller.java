/*
 * Shows one dialogue box at a time. start stores the text, speaker and wrapped line count. draw,
 * called every frame, first slides the box down for 400 ms, then draws the full text and an
 * optional two-frame speaker portrait. Every 150 ms it advances charIndex to the next space or
 * period and flips the portrait frame. After the last word, frame speed is accumulated until a
 * length-based limit sets finished; reset hides the box.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.dk.progressivemedia.rflib.texture.Renderer;
import normal.dk.progressivemedia.rflib.timing.FrameTimeAverager;
import normal.util.Gauge;
import normal.util.MathUtil;
import normal.util.Sprite;

public final class TextScroller
{
	public static void reset()
	{
		state = 0;
		finished = true;
	}
	public static void start( String str, int speakerId )
	{
		int total = (12 + lineCount * 20);
		speakerIndex = speakerId;
		lineCount = FontData.wrapLines( 300, str, 2 ).length;
		text = str;
		nextTime = FrameTimeAverager.now();
		accumulator = 0;
		// a box already on screen keeps its relative slide-in progress
		if( state == 1 )
		{
			int width = (12 + lineCount * 20);
			// total uses the old line count and width the new one: going from 2 lines to 1 moves
			// the start back 52 * 400 / 32 = 650 ms.
			nextTime -= (long)(total * 400 / width);
		}
		state = 1;
		frame = 0;
		charIndex = 0;
		finished = false;
	}
	public static boolean isFinished()
	{
		return finished;
	}
	public static void draw()
	{
		if( state == 1 )
		{
			long now = FrameTimeAverager.now();
			int elapsedTime = (int)(now - nextTime);
			// The box is at least 50 tall: one line gives 32, which is raised to 50, and three
			// lines give 72.
			int targetHeight = (int)MathUtil.max( 12 + lineCount * 20, MathUtil.max(50.0f, 34.0f) );
			
			if( charIndex == 0 && elapsedTime < 400 )
			{
				int top = (int)Easing.ease( 2, (int)(8 - targetHeight), (float)8.0f, (float)elapsedTime, (float)400.0f );
				SceneDraw.drawNineSlice( frameIds, (float)1.0f, (float)56.0f, top, (float)368.0f, targetHeight );
			}
			else
			{
				SceneDraw.drawNineSlice( frameIds, (float)1.0f, (float)56.0f, (float)8.0f, (float)368.0f, targetHeight );
				int offset = 73;
				int width = 334;
				int[] sprites;
				// The last speaker entry holds -1, so that speaker's text keeps the wider 73
				// offset and 334 width.
				if( (sprites = speakerSprites[speakerIndex]) != null )
				{
					int speakerId = -1;
					if( (speakerId = sprites[(frame & 1)]) != -1 )
					{
						Sprite.drawSprite( speakerId, (float)81.0f, (float)(8 + targetHeight / 2) );
						offset = 106;
						width = 300;
					}
				}
				Renderer.wrapText( offset, 6 + (targetHeight - (2 + 20 * lineCount) - 12) / 2 + 8, width, targetHeight - 12, text, 2, 0, 9999, false );
				if( now > nextTime )
				{
					for( nextTime = 150L + now, ++charIndex; charIndex < text.length(); ++charIndex )
					{
						char c = text.charAt( charIndex );
						if( (c == 32) || (c == 46) )
						{
							break;
						}
					}
					if( charIndex >= text.length() )
					{
						frame = 0;
						accumulator += (int)Gauge.getSpeed();
						// Texts over 35 characters need 4 per character, so 50 characters need
						// more than 200; shorter ones need more than 140.
						if( accumulator > ((text.length() > 35) ? (4 * text.length()) : 140) )
						{
							finished = true;
						}
					}
					else
					{
						++frame;
					}
				}
			}
		}
	}
	
	private static int frame;
	private static int state;
	private static int[][] speakerSprites = { { 17, 18 }, { 15, 16 }, { 19, 20 }, { 23, 24 }, { 25, 26 }, { 21, 22 }, { -1, -1 }, };
	
	private static boolean finished = true;
	private static String text;
	private static long nextTime;
	private static int accumulator;
	private static int charIndex;
	private static int lineCount;
	private static int speakerIndex;
	private static int frameIds[] = { 1, 5, 2, 8, 7, 9, 3, 6, 4 };
}
