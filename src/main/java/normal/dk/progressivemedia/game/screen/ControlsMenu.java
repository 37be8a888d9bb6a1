package normal.dk.progressivemedia.game.screen;

import com.flurry.android.FlurryAgent;

import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.game.Stats;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.storage.GameStateSaver;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.util.Gauge;
import normal.util.TextDraw;

/**
 * Controls selection screen. Lets the player choose
 * between tilt and key control schemes. The choice
 * is stored in {@link FlagTable#ready} and saved via {@link GameStateSaver}.
 * When opened in mode 1, selecting a scheme returns to the menu.
 */
public final class ControlsMenu 
{
	/** Scroll position for the tiled background parallax effect. */
	private static float scroll;
	
	/** True if controls were selected from menu */
	private static boolean keyMode;

	/**
	 * Per-frame update for the controls menu. Polls the tilt and keys
	 * selection buttons. On selection, stores the flag, saves the state, logs the
	 * choice to Flurry, and transitions to either
	 * the menu or the level table.
	 */
	public static void update() 
	{
		// Input and scrolling only run while no transition is active, so the background pattern
		// stops moving during transitions.
		if (!Timeline.update()) 
		{
			//Animate
			scroll += Gauge.getSpeed();

			//Select tilt controls
			if (KeyInput.isPressed(-2147483647)) 
			{
				// Sound, flag, save, then log. The flag is saved before the screen changes so the
				// choice persists. ready = true means tilt.
				SoundEffects.playClick();
				
				//Apply
				FlagTable.ready = true;
				
				//Save
				GameStateSaver.saveState();

				//Log control mode
				FlurryAgent.logEvent("Controls: Tilt");
				
				//Return to menu
				if(keyMode)
				{
					//Enter menu
					Timeline.start(1, 0);
				}
				//Enter table of levels
				else
				{
					// keyMode is false unless setControlMode(1) ran. The level table opens at the
					// world given by Stats.toTens(FlagTable.index).
					Timeline.start(4, Stats.toTens(FlagTable.index));
				}
			}

			//Select key controls
			if (KeyInput.isPressed(-2147483646)) 
			{
				// Mirror of the tilt branch with ready = false. Keep both branches in step when
				// changing either.
				SoundEffects.playClick();
				
				//Apply
				FlagTable.ready = false;
				
				//Save
				GameStateSaver.saveState();

				//Log control mode
				FlurryAgent.logEvent("Controls: Keys");
				
				//Return to menu
				if(keyMode)
				{
					//Enter menu
					Timeline.start(1, 0);
				}
				//Enter table of levels
				else
				{
					// Same target as the tilt branch.
					Timeline.start(4, Stats.toTens(FlagTable.index));
				}
			}
		}
	}

	/**
	 * Configures the controls screen based on where the player navigated from.
	 *
	 * @param mode 1 to return to the menu on exit,
	 *             otherwise the level table is entered on exit.
	 */
	public static void setControlMode(int mode) 
	{
		//Initiate Sprite Bank
		SpriteTable.loadLayout(11);

		//Set key mode
		keyMode = mode == 1;
	}

	/**
	 * Draws the controls screen: a parallax-scrolling tiled background, descriptive
	 * text for both control schemes, and interactive sprite buttons for tilt and
	 * key-based controls.
	 */
	public static void draw() 
	{
		//Draw pattern
		SceneDraw.drawTiledBackground(
				-((int) (scroll * 0.3f) % 512), 0);

		//Show description
		TextDraw.drawText(48, 48, 384, 320, 
				StringTable.getString(4063239), 0, 9999, true);

		//Tilt button
		SceneDraw.drawSprite(420, 11, 
				-2147483647, 360f, 192);
		
		//Tilt description
		TextDraw.drawText(242, 251, 236, 118, 
				StringTable.getString(4063241), 0, 9999, true);

		//Keys button
		SceneDraw.drawSprite(419, 11, 
				-2147483646, 120f, 192f);
		
		//Keys description
		TextDraw.drawText(2, 251, 236, 118, 
				StringTable.getString(4063240), 0, 9999, true);
	}
}
