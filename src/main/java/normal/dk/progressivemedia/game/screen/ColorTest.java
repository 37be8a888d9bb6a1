package normal.dk.progressivemedia.game.screen;

import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.timing.FrameUpdater;
import normal.util.Gauge;
import normal.util.MathUtil;
import normal.util.Screen;
import normal.util.TextDraw;

/**
 * Developer color test screen for evaluating particle system presets.
 * Fills the screen with an adjustable grey background and previews
 * the selected particle system in the center of the screen.
 */
public final class ColorTest 
{
	/** Background color and selected particle system index. */
	private static int color = 8947848, system;
	
	/** Particle system animation progress. */
	private static float progress;

	/**
	 * Per-frame update for the color test screen. Fills the screen with
	 * the background color, lets keys change the color brightness and
	 * the particle system, and previews the selected particle system.
	 */
	public static void update() 
	{
		//Draw background color
		Screen.setColor(color);
		Screen.fillScreen();
		
		//Change background color
		if(KeyInput.isPressed(32))
		{
			// The blue byte is taken as the grey level, raised by 16 and capped at 255. For
			// example, 0x888888 gives 136 + 16 = 152.
			color = MathUtil.min(255, (color & 0xff) + 16);
			
			// Copies the level into red and green: 152 becomes 0x989898. The level is at most 255,
			// so the shifted bytes never overlap.
			color = color + ((color << 16) + (color << 8));
		}
		
		if(KeyInput.isPressed(64))
		{
			// Lowers the grey level by 16 and floors it at 0.
			color = MathUtil.max(0, (color & 0xff) - 16);
			
			color = color + ((color << 16) + (color << 8));
		}

		if(KeyInput.isPressed(17))
		{
			// Wraps through the 21 presets: 20 goes to 0.
			system = (system + 1) % 21;
		}

		if(KeyInput.isPressed(8))
		{
			// Adding 21 keeps the operand non-negative, since Java % keeps the dividend's sign. So
			// 0 goes to 20, not -1.
			system = (system - 1 + 21) % 21;
		}

		if(KeyInput.isPressed(2))
		{
			// Restarts the preview effect from its beginning.
			progress = 0;
		}
		
		// Shows which preset index is currently previewed.
		TextDraw.drawText(20, 40, "System: " + system, 2);
		
		//Play particle effect
		ParticleEmitter.play(system, progress, 240f, 160f);
		
		//Next emission
		progress += Gauge.getSpeed();

		//Force buffer to screen
		FrameUpdater.runFrame();
	}
	
	/**
	 * Initializes the color test screen by loading particle presets.
	 */
	public static void start()
	{
		//Initiate Sprite Bank
		SpriteTable.loadLayout(2);
		
		//Load particle presets
		ParticleEmitter.loadPresets();
		
		//Reset particle system
		system = 0;
	}
}
