/*
 * Maps game sound requests onto numbered SoundManager samples. Some play at the fixed volume 256
 * and some are attenuated by their distance from the camera. Positional calls skip playback when
 * the computed volume is not positive.
 */
package zallavel.dk.progressivemedia.game;

import zallavel.render.MathUtil;

import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.dk.progressivemedia.rflib.audio.SoundManager;

import zallavel.render.FixedMath;

public final class SoundPlayer {
	private static int volume = 256;

	/**
	 * Converts the 16.16 distance from the camera to whole units. Easing.ease gets base and 0 as
	 * endpoints, the distance minus 100 as progress and 500 as span, and the result is capped at
	 * volume.
	 */
	private static int distanceVolume(int base, int x, int y) {
		float dist = FixedMath.fixedHypot(x - Camera.getFixedX(), y - Camera.getFixedY()) / 65536.0F;
		return MathUtil.min(volume, (int) Easing.ease(1, base, 0.0F, dist - 100.0F, 500.0F));
	}

	public static void resetSounds() {
		// Loads samples 0 through 18, which covers every sample id used below.
		for (int i = 0; i < 19; ++i) {
			SoundManager.loadSample(i);
		}
	}

	public static void playEffect(int id) {
		// Effect ids 2-7 map to samples; any other id plays nothing.
		switch (id) {
			case 2:
				SoundManager.playSampleAtVolume(11, volume);
				break;
			case 3:
				SoundManager.playSampleAtVolume(16, volume);
				break;
			case 4:
				SoundManager.playSampleAtVolume(12, volume);
				break;
			case 5:
				SoundManager.playSampleAtVolume(10, volume);
				break;
			case 6:
				SoundManager.playSampleAtVolume(9, volume);
				break;
			case 7:
				SoundManager.playSampleAtVolume(13, volume);
		}
	}

	public static void playBlastAt(int x, int y) {
		// A base of 120 instead of 256 keeps blasts quieter than shots and hits at the same
		// distance.
		int vol = distanceVolume(120, x, y);
		if (vol > 0) {
			SoundManager.playSampleAtVolume(5, vol);
		}
	}

	public static void playAmbient() {
		SoundManager.playSample(15);
	}

	public static void playShotAt(int x, int y) {
		int vol = distanceVolume(volume, x, y);
		if (vol > 0) {
			SoundManager.playSampleAtVolume(6, vol);
		}
	}

	public static void playEngine() {
		SoundManager.playSample(17);
	}

	public static void playHitAt(int x, int y) {
		int vol = distanceVolume(volume, x, y);
		if (vol > 0) {
			SoundManager.playSampleAtVolume(2, vol);
		}
	}

	public static void playAlarm() {
		SoundManager.playSample(4);
	}

	public static void playWarning() {
		SoundManager.playSample(7);
	}

	public static void playBeacon() {
		SoundManager.playSample(8);
	}

	public static void playClick() {
		SoundManager.playSample(14);
	}

	public static void playChime() {
		SoundManager.playSample(3);
	}

	public static void playStart() {
		SoundManager.playSampleAtVolume(0, volume);
	}

	public static void playStop() {
		SoundManager.playSampleAtVolume(1, volume);
	}

	public static void playPickup() {
		SoundManager.playSampleAtVolume(18, volume);
	}
}
