/*
 * Zeroes the emitter clock shared by all particle emitters. Call it when a level starts, before
 * any emitter reads Emitter.elapsedTime.
 */
package xlarge.dk.progressivemedia.game.effects;

import xlarge.dk.progressivemedia.entity.Emitter;

/**
 * Level-start reset of the particle emitters.
 */
public final class ParticleReset
{

	/**
	 * Restarts the emitters' clock, so each emitter's start time counts from the start of the
	 * level rather than from the first level played.
	 */
	public static void reset()
	{
		Emitter.elapsedTime = 0.0F;
	}

}
