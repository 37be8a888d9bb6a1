/*
 * Timed screen that adds frame time from reset and, once past 2500, starts scheduler transition 1;
 * counting pauses while EffectScheduler.update returns true.
 */
package xlarge.dk.progressivemedia.game.progress;

import xlarge.api.FrameSpeed;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

/**
 * Timed screen that starts a transition once its timer passes 2500.
 */
public final class IdleTimer
{

	private static float idleTime;

	public static void update()
	{

		if(!EffectScheduler.update())
		{
			idleTime += FrameSpeed.getFrameSpeed();

			if(idleTime > 2500)
				EffectScheduler.start(1, 0);
		}

	}

	public static void reset()
	{
		TextureManager.loadSprite(252);

		idleTime = 0;
	}

}
