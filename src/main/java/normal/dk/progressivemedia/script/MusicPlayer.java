/*
 * Streams one music track at a time through SoundPlayer and cross-fades when the track changes.
 * init must run first: it resets the handles and reads the master volume into muted. play loads a
 * track at zero volume, and stop(true) hands the old handle to fadingTrack. update runs each frame
 * with the elapsed delta: it fades fadingTrack down and releases it, then raises the new track's
 * volume once the old one is nearly silent. A volume fraction becomes a SoundPlayer level by
 * multiplying by fadeDuration, so 1.0 maps to 20000.
 */
package normal.dk.progressivemedia.script;

import normal.dk.progressivemedia.rflib.sound.AudioManager;
import normal.dk.progressivemedia.rflib.sound.SoundPlayer;
import normal.util.MathUtil;

public final class MusicPlayer {

  private static int handle;
  private static int currentTrack;
  private static int fadingTrack;
  private static float fadeVolume;
  private static float targetVolume;
  private static boolean muted;
  /**
   * Indexed by the track number passed to play; an index outside 0 to 7 throws.
   */
  private static String[] trackPaths = {"audio/music/chapter1.mp3", "audio/music/chapter2.mp3", "audio/music/chapter3.mp3", "audio/music/chapter4.mp3", "audio/music/chapter1.mp3", "audio/music/chapter6.mp3", "audio/music/title.mp3", "audio/music/menu.mp3"};
  private static float fadeStep = 0.0005F;
  private static int fadeDuration = 20000;

  public static void init() {
    handle = -1;
    currentTrack = -1;
    fadeVolume = 0.0F;
    targetVolume = 1.0F;
    SoundPlayer.init();
    float currentMasterVolume = AudioManager.getMasterVolume();
    // Muted when the master level is below 2.56, because 2.56 / 256 equals the 0.01 cutoff.
    muted = currentMasterVolume / 256.0F < 0.01F;
  }

  public static void update(float delta) {
    if (!muted && handle != -1 && !SoundPlayer.isPlaying(handle)) {
      SoundPlayer.play(handle);
    }
    if (fadeVolume > 0.001F && fadingTrack != -1) {
      // Fade-out runs at twice the fade-in rate. From 1.0 with delta 16 it drops 0.016 per call,
      // so it takes 63 calls to fall below the 0.0015 release cutoff.
      fadeVolume = MathUtil.max(0.0F, fadeVolume - 2.0F * delta * fadeStep);
		  if (fadeVolume < 0.0015F) {
        SoundPlayer.pause(fadingTrack);
			  SoundPlayer.release(fadingTrack);
			  fadingTrack = -1;
		  } else {
			  SoundPlayer.setVolume(fadingTrack, (int)(fadeDuration * fadeVolume));
      }
	  }
	if (!muted && targetVolume < 0.9999F && fadeVolume < 0.01F) {
	  targetVolume = MathUtil.min(1.0F, targetVolume + fadeStep * delta);
	  SoundPlayer.setVolume(handle, (int)(fadeDuration * targetVolume));
    }
  }

  public static void play(int track) {
    if (track != currentTrack) {
		  if (handle != -1) {
        stop(true);
		  }
      if (!muted) {
			  currentTrack = track;
			  handle = SoundPlayer.loadSound(trackPaths[track]);
			  SoundPlayer.play(handle);
			  targetVolume = 0.0F;
			  SoundPlayer.setVolume(handle, (int)(fadeDuration * targetVolume));
      }
    }
  }

  /**
   * With fade, an audible handle passes to fadingTrack for update to fade out and release; otherwise
   * it is released at once. Either way, the current track is cleared.
   */
  public static void stop(boolean fade) {
    if (handle != -1) {
      if (fade && fadingTrack != -1 && fadeVolume > 0.001F) {
        SoundPlayer.pause(fadingTrack);
        SoundPlayer.release(fadingTrack);
        fadingTrack = -1;
        fadeVolume = 0.0F;
      }
		  if (fade && targetVolume > 0.001F) {
        fadingTrack = handle;
			  fadeVolume = targetVolume;
      } else {
        SoundPlayer.pause(handle);
        SoundPlayer.release(handle);
	    }
    currentTrack = -1;
	  handle = -1;
		}
  }

  public static void pause() {
    if (!muted && handle != -1) {
      SoundPlayer.pause(handle);
    }
  }

  public static void setMuted(boolean mute) {
    muted = mute;
  }
}
