package normal.dk.progressivemedia.game.screen;

import com.flurry.android.FlurryAgent;

import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.game.Stats;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.input.TouchInput;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.timing.FrameUpdater;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.util.Gauge;
import normal.util.Sprite;
import normal.util.TextDraw;

/**
 * Level chooser screen that displays a grid of selectable stages for a given world.
 * Levels that are done can be entered; the others are drawn locked.
 */
public final class LevelSelect
{
	/** Current animation progress for the intro and outro slide transitions (0 to maxProgress). */
	private static float progress;
	/** Current animation state: 0 = intro slide-in, 1 = idle, 2 = outro slide-out. */
	private static int state;

	/** Zero-based index of the currently selected world (0-based, displayed as world+1). */
	private static int level;
	/** Maximum pixel distance for the slide animation. */
	private static float maxProgress = 400f;

	/** Fit-screen background image frame indices, one per world. */
	private static int[] frames;

	/** Key/button codes for the 10 level cells (5 columns x 2 rows). */
	private static int[] levelIds = new int[] {
			-2147483647, -2147483646, -2147483644,
			-2147483640, -2147483632,
			-2147483616, -2147483584,
			-2147483520, -2147483392,
			-2147483136
	};

	/**
	 * Per-frame update for the level select screen.
	 * Animates the intro/outro slides, handles level and cutscene selection,
	 * and renders the grid of level cells.
	 */
	public static void update()
	{
		//Handle state
		switch(state)
		{
			//Draw in animation
			case 0:
				// Intro slide advances by the frame speed; progress drives the eased Y position of
				// the back button.
				progress += Gauge.getSpeed();
				
				if(progress >= maxProgress)
				{
					// Clamp so the eased back button stops exactly at its end position instead of
					// overshooting.
					progress = maxProgress;
					// Moves from 0 to 1. State 1 has no case, so progress stays at maxProgress
					// while idle.
					state++;
				}
				break;

			//Draw out animation
			case 2:
				// Outro runs the slide backwards. State stays 2, so input still works while the
				// timeline is idle.
				progress -= Gauge.getSpeed();

				if(progress <= 0)
				{
					// Clamp at zero so Easing never receives a negative progress.
					progress = 0;
				}
				break;
		}
		
		//Check if timeline is busy
		if(!Timeline.update())
		{
			//Check pressed levels
			for(int n = 0; n < levelIds.length; n++)
			{
				// Only completed levels react to a press. Pressing a locked cell does nothing.
				if(KeyInput.isPressed(levelIds[n]))
				{
					//Check if level has been played
					if(FlagTable.isDone(Stats.compose(level, n)))
					{
						//Play sound effect
						SoundEffects.playClick();
						
						//Enter level
						Timeline.start(0, Stats.compose(level, n) + 1);
						
						//Start outro
						state = 2;
					}
				}
			}

			//Open cutscene
			if(KeyInput.isPressed(-2146959360))
			{
				//Play sound effect
				SoundEffects.playClick();
				
				//Enter screen
				Timeline.start(6, level);
				
				// Logged only for the cutscene button. Level entry and back are not logged.
				FlurryAgent.logEvent("Pressed Cutscene");
				
				//Start outro
				state = 2;
			}

			//Go back
			if(KeyInput.isPressed(4))
			{
				//Play sound effect
				SoundEffects.playClick();
				
				//Leave screen
				Timeline.start(4, level);
				
				//Start outro
				state = 2;
			}
		}

		//Show background
		SceneDraw.drawFitScreen(frames[level]);

		//Show level Number
		String string = StringTable.getString(4063237) + " " + (level + 1);
		// Centred on x = 240, half of the 480-wide layout. For example, text 100 px wide starts at
		// x = 190.
		TextDraw.drawText(240 - FontData.measureWidth(string, 0) / 2, 24, string, 0);
		
		//Show level name
		string = Stats.getText(level);
		// Same centring as the title, placed 32 px lower.
		TextDraw.drawText(240 - FontData.measureWidth(string, 0) / 2, 56, string, 0);

		//Draw levels
		for(int y = 0; y < 2; y++)
		{
			// Cells are numbered row-major as id = y * 5 + x, the same order as levelIds.
			for(int x = 0; x < 5; x++)
			{
				//Compute screen position
				float px = (x + 1) * 80f;
				// Columns sit at x = 80, 160, …, 400. Rows sit at y = 147.2 and 211.2.
				float py = (y + 2.3f) * 64f;

				//Which level
				int id = y * 5 + x;

				//Level within range
				if(Stats.compose(level, id) < Stats.getLevelCount())
				{
					//Level played
					if(FlagTable.isDone(Stats.compose(level, id)))
					{
						//Draw level button
						SceneDraw.drawScaledSprite(394, 4,
								levelIds[y * 5 + x], px, py, 1, 1.2f);

						//Level hidden
						if(FlagTable.isHidden(Stats.compose(level, id)))
						{
							//Draw hidden marker
							Sprite.drawSprite(411, px, py);
						}

						//Level marked
						if(FlagTable.isMarked(Stats.compose(level, id)))
						{
							//Draw marked icon
							Sprite.drawSprite(397, px, py);
						}

						//Show level id
						string = "" + (id + 1);
						// Shows id + 1, so cells read 1 to 10. The number is centred on the cell
						// and raised 16 px.
						TextDraw.drawText(px - FontData.measureWidth(string, 4) / 2, py - 16, string, 4);
					}
					else
					{
						//Draw lock
						Sprite.drawSprite(395, px, py);
					}
				}
			}
		}
		
		//Draw cutscene button
		SceneDraw.drawScaledSprite(410, 4,
				-2146959360, 451.2f, 30.6f, 1, 1.5f);

		//Draw back button
		SceneDraw.drawScaledSprite(393, 4,
				4, 35.7f, Easing.ease(2,
						360, 292, progress, maxProgress), 1f, 2f);

		//Force buffer to screen
		FrameUpdater.runFrame();
	}

	/**
	 * Starts the level select screen for the given world. Lazily loads the background
	 * frame index array from the asset pack on first call, resets animation state to
	 * the intro slide-in phase, and plays the world-specific music track.
	 *
	 * @param lvl The world index (0-based) to show level cells for.
	 */
	public static void start(int lvl)
	{
		//Initiate Sprite Bank
		SpriteTable.loadLayout(4);

		//Reset touch area
		TouchInput.clearStates();

		//Release last screen
		SpriteStore.releaseRange(134, 31);

		//Check data
		if(frames == null)
		{
			//Read background frames
			frames = AssetArchive.readIntArray((short) 21602);
		}

		//Enter level
		level = lvl;

		//Initiate progress
		progress = 0;

		//Initiate state
		state = 0;

		//Play music
		MusicPlayer.play(lvl + 0);
	}
}
