/*
 * Plays one music track at a time with a fade-in, while at most one previous track fades out at
 * twice that rate. currentTrack and fadingTrack hold SfxPlayer clip handles, with -1 meaning none.
 * update must run each frame to replay a clip that is no longer playing and to step both volumes.
 */
package xlarge.dk.progressivemedia.script;

import xlarge.api.MathUtil;
import xlarge.dk.progressivemedia.rflib.audio.SfxPlayer;
import xlarge.dk.progressivemedia.rflib.audio.SoundManager;

public final class MusicPlayer
{
	private static int currentTrack;
	private static int requestedTrack;
	private static int fadingTrack;
	private static float fadeVolume;
	private static float volume;
	private static boolean muted;
	/**
	 * Indexed by the id passed to play; ids outside 0-7 throw.
	 */
	private static String[] tracks = { "audio/music/chapter1.mp3", "audio/music/chapter2.mp3", "audio/music/chapter3.mp3", "audio/music/chapter4.mp3", "audio/music/chapter1.mp3", "audio/music/chapter6.mp3", "audio/music/title.mp3", "audio/music/menu.mp3" };
	private static float fadeSpeed = 0.0005F;
	private static int fadeDuration = 20000;

	public static void init() {
		currentTrack = -1;
		requestedTrack = -1;
		fadingTrack = -1;
		fadeVolume = 0.0F;
		volume = 1.0F;

		SfxPlayer.init();
		// Mute is decided from the master volume at init and afterwards changed only through
		// setMuted.
		muted = SoundManager.getMasterVolume() / 256.0F < 0.01F;
	}

	public static void update(float frameSpeed) {
		if ((!muted) && (currentTrack != -1) && (!SfxPlayer.isClipPlaying(currentTrack))) {
			SfxPlayer.playClip(currentTrack);
		}
		if ((fadeVolume > 0.001F) && (fadingTrack != -1)) {
			// Example at frame speed 16: fade-out drops 0.016 per call and fade-in rises 0.008, so
			// a new track reaches full volume after 125 calls.
			fadeVolume = MathUtil.maxFloat(0.0F, fadeVolume - frameSpeed * 2.0F * fadeSpeed);
			if (fadeVolume < 0.0015F) {
				SfxPlayer.pauseClip(fadingTrack);
				SfxPlayer.releaseClip(fadingTrack);
				fadingTrack = -1;
			} else {
				SfxPlayer.setClipVolume(fadingTrack, (int) (fadeDuration * fadeVolume));
			}
		}
		// The new track starts rising only once the old one is nearly silent.
		if ((!muted) && (volume < 0.9999F) && (fadeVolume < 0.01F)) {
			volume = MathUtil.minFloat(1.0F, volume + fadeSpeed * frameSpeed);
			SfxPlayer.setClipVolume(currentTrack, (int) (fadeDuration * volume));
		}
	}

	public static void play(int id) {
		// Repeating the requested id does nothing; when muted nothing is loaded and requestedTrack
		// keeps its old value.
		if (id != requestedTrack) {
			if (currentTrack != -1) {
				stop(true);
			}
			if (!muted) {
				requestedTrack = id;
				currentTrack = SfxPlayer.loadClip(tracks[id]);
				SfxPlayer.playClip(currentTrack);
				volume = 0.0F;
				SfxPlayer.setClipVolume(currentTrack, (int) (fadeDuration * volume));
			}
		}
	}

	/**
	 * With fade and an audible volume the clip keeps playing and update lowers it from the current
	 * volume; otherwise it is paused and released.
	 */
	public static void stop(boolean fade) {
		if (currentTrack != -1) {
			if (fade && (volume > 0.001F)) {
				if (fadingTrack != -1) {
					SfxPlayer.pauseClip(fadingTrack);
					SfxPlayer.releaseClip(fadingTrack);
				}
				fadingTrack = currentTrack;
				fadeVolume = volume;
			} else {
				SfxPlayer.pauseClip(currentTrack);
				SfxPlayer.releaseClip(currentTrack);
			}
			// Clearing requestedTrack lets a later play of the same id load it again.
			requestedTrack = -1;
			currentTrack = -1;
		}
	}

	public static void pause() {
		if ((!muted) && (currentTrack != -1)) {
			SfxPlayer.pauseClip(currentTrack);
		}
	}

	public static void setMuted(boolean m) {
		muted = m;
	}
}
