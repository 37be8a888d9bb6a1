/*
 * Runs a one-shot animated sequence through phases 0 to 5. update adds frame time to elapsed, sets
 * a vertical offset for the current phase and moves on when the phase's duration is reached, and
 * draw renders the sprite at that offset. Phase 0 slides it from -165 to 0 over 2000, phase 2
 * plays a sound and a vibration, and phase 4 slides it back over 1000. start must run first to
 * load the textures, and reaching phase 5 through update unloads them.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.rflib.core.Haptics;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.render.SpriteDraw;
import zallavel.render.RandomUtil;
import zallavel.render.FrameSpeed;

public final class PhaseTimer {
  private static float elapsed; private static int phase; private static int shotCount; private static boolean repeatFlag; private static int delay;
  /**
   * Phases 1 and 2 have zero duration, so each lasts a single update.
   */
  private static final float[] phaseDurations = new float[]{2000f, 0f, 0f, 500f, 1000f, 0f};
  private static final float[] phaseLimits = new float[]{0f, 0f, 0f, 0f, 1000f, 0f};
  private static final boolean[] phaseLoops = new boolean[]{false, false, true, true, true, true};
  public static void update() {
    if (!isFinished()) {
      elapsed += FrameSpeed.get(); delay = RandomUtil.randomRange(-3, 4);
      switch (phase) {
        case 0: shotCount = (int)Easing.ease(2, -165f, 0f, elapsed, 2000f); break;
        case 1: shotCount = 0; break;
        case 2: shotCount = 0; SoundPlayer.playPickup(); Haptics.vibrate(80); break;
        case 3: shotCount = 0; break;
        case 4: shotCount = (int)Easing.ease(1, 0f, -165f, elapsed, 1000f); break; }
      // With repeatFlag set, the zero limits end phases 0 to 3 at once, leaving only phase 4's
      // 1000 timing.
      if (elapsed >= phaseDurations[phase] || (repeatFlag && elapsed >= phaseLimits[phase])) { elapsed = 0f; phase++;
        if (isFinished()) stop(); }
    }}
  private static void drawPhase(int x, int y, int t) {
    if (t < 0) SpriteDraw.drawSprite(0, x, y);
    else { ParticleEmitter.drawEmitter(12, elapsed, x, y); SpriteDraw.drawSprite(0, x, y); }
  }
  /**
   * Phases 2 to 4 jitter x by the random delay and pass elapsed, so particles draw; phases 0 and 1
   * pass -1 and draw the sprite alone.
   */
  public static void draw() { if (!isFinished()) { if (phaseLoops[phase]) drawPhase(delay + 427, shotCount, (int)elapsed); else drawPhase(427, shotCount, -1); } }
  public static boolean isFinished() { return phase == 5; }
  public static boolean isAfterStart() { return phase >= 2; }
  public static void reset() { phase = 0; elapsed = 0f; repeatFlag = false; }
  public static void setRepeat() { repeatFlag = true; }
  /**
   * finish jumps to the end without unloading textures; stop unloads them.
   */
  public static void finish() { phase = 5; }
  public static void start() { TextureBank.ensureLoadedRange(0, 1); TextureBank.ensureLoaded(99); reset(); }
  public static void stop() { TextureBank.unloadRange(0, 1); TextureBank.unloadTexture(99); phase = 5; }
}
