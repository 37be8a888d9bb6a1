/*
 * Plays one track at a time through SoundEffects. play hands the current track to stop(true),
 * which moves it into the single fading slot, then starts the new track at zero volume. Each
 * update restarts a stopped track, fades the old one out until it is released, and only then fades
 * the new one in.
 */
package qhd.dk.progressivemedia.script;

import qhd.dk.progressivemedia.rflib.audio.AudioManager;
import qhd.dk.progressivemedia.rflib.audio.SoundEffects;
import qhd.game.MathUtil;

public final class MusicPlayer {
	private static int fadingTrack;
	private static float fadingVolume;
	private static float volume;
	private static String[] tracks = new String[] {
		"audio/music/chapter1.mp3",
		"audio/music/chapter2.mp3",
		"audio/music/chapter3.mp3",
		"audio/music/chapter4.mp3",
		"audio/music/chapter1.mp3",
		"audio/music/chapter6.mp3",
		"audio/music/title.mp3",
		"audio/music/menu.mp3",
	};
	private static float fadeStep = 0.0005f;
	private static int maxVolume = 20000;
	private static int currentTrack;
	private static int currentIndex;
	private static boolean muted;

	public static void init() {
		currentTrack = -1;
		currentIndex = -1;
		fadingVolume = 0.0f;
		volume = 1.0f;

		SoundEffects.init();
		// Muted when the master volume divided by 256 is under 0.01.
		muted = (AudioManager.getMasterVolume() / 256.0f) < 0.01f;
	}
	public static void update(float dt) {
		if (!muted && currentTrack != -1) {
			if (!SoundEffects.isPlaying(currentTrack)) {
				SoundEffects.play(currentTrack);
			}
		}

		if (fadingVolume > 0.001f && fadingTrack != -1) {

			// Fades out at twice the fade-in rate: with dt 16 a track at 1.0 loses 0.016 per call
			// and is released after about 63 calls.
			fadingVolume = MathUtil.max(0.00f, fadingVolume - 2.0f * dt * fadeStep);

			if (fadingVolume < 0.0015f) {
				SoundEffects.pause(fadingTrack);
				SoundEffects.release(fadingTrack);
				fadingTrack = -1;
			} else {
				SoundEffects.setVolume(fadingTrack, (int) (maxVolume * fadingVolume));
			}

		}

		// Fade-in waits until fadingVolume is under 0.01; then, with dt 16, it adds 0.008 per call
		// and reaches full volume after 125 calls.
		if (!muted && volume < 0.9999f && fadingVolume < 0.01f) {
			volume = MathUtil.min(1.0f, volume + fadeStep * dt);
			SoundEffects.setVolume(currentTrack, (int) (maxVolume * volume));
		}
	}

	public static void play(int index) {
		if (index == currentIndex) {
			return;
		}

		if (currentTrack != -1) {
			stop(true);
		}

		if (!muted) {

			currentIndex = index;

			currentTrack = SoundEffects.load(tracks[index]);
			SoundEffects.play(currentTrack);

			volume = 0.0f;
			SoundEffects.setVolume(currentTrack, (int) (maxVolume * volume));
		}

	}

	public static void stop(boolean fade) {
		if (currentTrack != -1) {

			if (fade && volume > 0.001f) {
				// There is only one fading slot, so a track still fading is cut off at once.
				if (fadingTrack != -1 && fadingVolume > 0.001f) {
					SoundEffects.pause(fadingTrack);
					SoundEffects.release(fadingTrack);
				}
				fadingTrack = currentTrack;
				fadingVolume = volume;
			} else {
				SoundEffects.pause(currentTrack);
				SoundEffects.release(currentTrack);
			}

			currentIndex = -1;
			currentTrack = -1;

		}
	}
	public static void pause() {
		if (!muted && currentTrack != -1) {
			SoundEffects.pause(currentTrack);
		}
	}

	public static void setMuted(boolean _muted) {
		muted = _muted;
	}

}
