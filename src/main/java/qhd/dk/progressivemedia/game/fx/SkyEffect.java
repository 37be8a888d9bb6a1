/*
 * Zeroes the static ParticleEmitter.elapsed clock, which every emitter shares, so one call resets
 * them all.
 */
package qhd.dk.progressivemedia.game.fx;

import qhd.dk.progressivemedia.game2.ParticleEmitter;

/**
 * Level-start reset of the particle emitters.
 */
public final class SkyEffect
{
   /**
    * Restarts the emitters' clock, so each emitter's start time counts from the start of the level
    * rather than from the first level played.
    */
   public static void reset()
   {
      ParticleEmitter.elapsed = 0.0F;
   }
}
