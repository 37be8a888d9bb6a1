/*
 * Debug loop that repaints a grey backdrop, lets keys step its brightness and pick one of 21
 * particle presets, and emits the chosen preset at (640, 376) with an age that grows by the frame
 * speed each frame. reset loads layout 2 and the presets and returns to preset 0.
 */
package xlarge.dk.progressivemedia.game.progress;

import xlarge.api.Canvas;
import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.timing.FramePacer;

/**
 * Debug screen for previewing particle systems on an adjustable grey background.
 * Keys brighten or darken the background, cycle the system and restart it.
 */
public final class ColorPaletteScreen
{
	
	private static float elapsed;
	private static int particleTypeIndex;
	private static int color = 0x888888;

	public static void update()
	{
		Canvas.setColorHex(color);
		Canvas.fillScreen();

		if(KeyState.isPressed(32))
		{
			// Brightness is kept in the blue byte and copied to red and green, so the colour stays
			// grey: 0x888888 becomes 0x989898, and 0xF8F8F8 clamps to 0xFFFFFF.
			int blue = MathUtil.minInt(0xFF, (color & 0xFF) + 0x10);
			int green = (blue << 8) & 0xFF00;
			int red = (blue << 16) & 0xFF0000;
			color = blue + red + green;
		}
		if(KeyState.isPressed(64))
		{
			int blue = MathUtil.maxInt(0x00, (color & 0xFF) - 0x10);
			int green = (blue << 8) & 0xFF00;
			int red = (blue << 16) & 0xFF0000;
			color = blue + red + green;
		}

		if(KeyState.isPressed(17))
			particleTypeIndex = (particleTypeIndex + 1) % 21;
		if(KeyState.isPressed(8))
			particleTypeIndex = (particleTypeIndex + 21 - 1) % 21;
		if(KeyState.isPressed(2))
			elapsed = 0;

		TextRenderer.drawTextAt(20, 480 * 1 / 12, "System: " + particleTypeIndex, 2);
		ParticleEmitter.emit(particleTypeIndex, elapsed, 640, 752 / 2);
		elapsed += FrameSpeed.getFrameSpeed();

		FramePacer.runFrame();
	}

	public static void reset()
	{
		SpriteTable.loadLayout(2);
		ParticleEmitter.initPresets();
		particleTypeIndex = 0;
	}
}
