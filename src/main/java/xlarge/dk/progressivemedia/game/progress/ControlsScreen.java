package xlarge.dk.progressivemedia.game.progress;

import com.flurry.android.FlurryAgent;

import xlarge.api.FrameSpeed;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.UnitStats;
import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.storage.SaveStateSerializer;

/**
 * Control scheme selection screen.
 * Allows the player to choose between tilt and keyboard input modes.
 */
public final class ControlsScreen
{
	
	private static float t;
	private static boolean isTilt;

	public static void update()
	{
		if(!EffectScheduler.update())
		{
			t += FrameSpeed.getFrameSpeed();

			if(KeyState.isPressed(-2147483647))
			{
				SoundEffects.stopVoice();
				// The first option sets changed to true and the second sets it to false. Each
				// choice is saved at once.
				UnitFlags.changed = true;
				SaveStateSerializer.serialize();
				FlurryAgent.logEvent("Controls: Tilt");
				// isTilt comes from setControlMode. True continues with transition 1; otherwise
				// transition 4 opens the cursor's page.
				if(isTilt)
					EffectScheduler.start(1, 0);
				else
					EffectScheduler.start(4, UnitStats.getTens(UnitFlags.cursor));
			}

			if(KeyState.isPressed(-2147483646))
			{
				SoundEffects.stopVoice();
				UnitFlags.changed = false;
				SaveStateSerializer.serialize();
				FlurryAgent.logEvent("Controls: Keys");
				if(isTilt)
					EffectScheduler.start(1, 0);
				else
					EffectScheduler.start(4, UnitStats.getTens(UnitFlags.cursor));
			}
		}
	}

	/**
	 * Initializes the controls screen.
	 *
	 * @param mode - 1 to continue with transition 1 after a choice, otherwise the level select is opened
	 */
	public static void setControlMode(int mode)
	{
		SpriteTable.loadLayout(11);
		isTilt = mode == 1;
	}

	/**
	 * Renders the control scheme selection UI with tilt and keyboard options.
	 */
	public static void draw()
	{
		// The offset wraps every 1024 units, so the tiled background keeps scrolling left at 0.3
		// per frame-time unit without an unbounded value.
		BackgroundTiler.drawTiledBackground(-(float) ((int) (t * 0.3f) % 1024), 0);
		TextRenderer.drawText(128, 112.8f, 1024, 752, StringTable.getString(4063239), 0, 9999, true);
		// The button ids match the codes polled in update.
		BackgroundTiler.drawSprite(420, 11, -2147483647, 960, 451.2f);
		TextRenderer.drawText(724, 569.2f, 472, 236, StringTable.getString(4063241), 0, 9999, true);
		BackgroundTiler.drawSprite(419, 11, -2147483646, 320, 451.2f);
		TextRenderer.drawText(84, 569.2f, 472, 236, StringTable.getString(4063240), 0, 9999, true);
	}

}
