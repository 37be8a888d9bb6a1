/*
 * Shows queued title and message pairs one at a time, as a panel that slides up, holds and slides
 * back down. initQueue must run first to create the five slots. enqueue fills the first free slot,
 * tick advances the timer and shifts every slot down once 2500 time units (250 + 2000 + 250) have
 * passed, and draw positions the panel from that timer.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.util.Sprite;
import normal.util.TextDraw;

public final class MessageQueue {
    private static String[] titles;
    private static String[] messages;
    private static float timer;
    private static float displayTime = 250f;
	private static float holdTime = 2e+03f;
	private static float fadeTime = 250f;
	
	public static void initQueue()
	{
		titles = new String[5];
		messages = new String[5];
	}
	
	public static void tick(float d)
	{
		// timer only grows while a message is showing.
		if(messages[0] != null) timer += d;

		if(timer >= displayTime + holdTime + fadeTime)
		{
			// enqueue never fills slot 4, so its null moves into slot 3 and the queue empties as
			// it drains.
			for(int i = 0; i < titles.length-1; i++)
			{
				titles[i] = titles[i+1];
				messages[i] = messages[i+1];
			}
			timer = 0;
		}
	}
	
	public static void drawPanel(float x, float y, boolean critical, String title, String body)
	{
        final int spriteId = critical ? 626 : 627;
        Sprite.drawSprite(spriteId, x, y);
		String key = title+"\n"+body;
		int w = 183;
		// Example: two wrapped lines give h = 32, so the text top is y + 3.5 + 13, truncated to y
		// + 16.
		int h = FontData.wrapLines(w, key, 3).length * 15 + 2;
		TextDraw.drawText(x-131+52.4f+13, (int)(y + (39f - h)/2f + 13), 183.6f, 65f, key, 3 , 9999, false);  
	}
	
	public static void enqueue(String t, String d)
    {
        // Only slots 0 to 3 are searched, so a message arriving when all four are full is dropped
        // without a sound.
        for(int i = 0; i < titles.length-1; i++)
        {
            if(titles[i] == null)
            {
                titles[i] = t;
                messages[i] = d;

                SoundEffects.playBlip();
                if(i == 0)
                {
                    // A message that lands in slot 0 starts its slide from time 0.
                    timer = 0;
                }
                break;
            }
        }
    }
	
	public static void draw() {
        if(messages[0] != null) {
            // The rise eases from 0 to 78 over the first 250 units, stays at 78 for 2000, then
            // eases back to 0, so the panel's y goes from 320 to 242 and back.
            drawPanel(480/2, 320-(timer < displayTime ? Easing.ease(2, 0, 78, timer, displayTime) : timer > displayTime + holdTime ? Easing.ease(1, 78, 0, timer - displayTime - holdTime, fadeTime) : 78), false, titles[0], messages[0]);
        }
    }
}
