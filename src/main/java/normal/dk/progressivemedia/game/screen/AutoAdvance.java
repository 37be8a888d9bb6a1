package normal.dk.progressivemedia.game.screen;

import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.util.Gauge;

/**
 * Timed auto-advance screen. Automatically transitions
 * to the menu after 2500 time units. No interactive elements are displayed.
 */
public final class AutoAdvance 
{
	/** Elapsed time since the screen was started. */
	private static float timer;

	/**
	 * Per-frame update for the auto-advance screen. Accumulates a timer and
	 * transitions to the menu after 2500 time units.
	 */
	public static void update() 
	{
		// The timer only accumulates while the timeline is idle, so transition time does not count
		// toward the 2500 units.
		if (!Timeline.update()) 
		{
			//Wait for a moment
			if((timer += Gauge.getSpeed()) > 2500)
			{
				//Enter menu
				Timeline.start(1, 0);
			}
		}
	}
	
	/**
	 * Resets the timer and preloads the screen's sprite.
	 */
	public static void reset()
	{
		//Preload sprite
		SpriteStore.ensureLoaded(252);
		
		//Reset timer
		timer = 0;
	}
}
