/*
 * Keeps up to eight short clips in fixed MediaPlayer slots addressed by index. init must run first
 * to create the slot arrays. loadClip fills the first empty slot and returns its index, or -1 when
 * all are taken; the other calls take that index, and releaseClip frees a slot for reuse. pauseAll
 * records which clips were playing, so resumeAll restarts only those.
 */
package xlarge.dk.progressivemedia.rflib.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

public final class SfxPlayer {

	private static MediaPlayer[] players;
	private static boolean[] wasPlaying;

	public static int loadClip(String clip) {
		for(int i = 0; i < 8; i++) {
			if(players[i] == null) {
				// Takes the text after the last character 47, drops its last four characters and
				// lowercases it to name the raw resource.
				String name = clip.substring(clip.lastIndexOf(47) + 1, clip.length() - 4).toLowerCase();
				String path = "android.resource://" + PMActivity.instance.getPackageName() + "/raw/" + name;
				players[i] = MediaPlayer.create(PMActivity.instance, Uri.parse(path));
				players[i].setLooping(false);
				return i;
			}
		}

		return -1;
	}

	public static void init() {
		players = new MediaPlayer[8];
		wasPlaying = new boolean[8];
	}

	public static void playClip(int clipIndex) {
		players[clipIndex].start();
	}

	public static void setClipVolume(int clipIndex, int volume) {
		// Volume is 16.16 fixed point: 65536 gives 1.0 and 32768 gives 0.5.
		float vol = (float)volume / 65536.0F;
		players[clipIndex].setVolume(vol, vol);
	}

	public static void pauseAll() {
		if(players != null) {
			for(int i = 0; i < 8; ++i) {
				if(players[i] != null) {
					wasPlaying[i] = isClipPlaying(i);
					if(wasPlaying[i]) {
						players[i].pause();
					}
				}
			}
		}

	}

	public static void pauseClip(int clipIndex) {
		players[clipIndex].pause();
	}

	public static void resumeAll() {
		if(players != null) {
			for(int i = 0; i < 8; ++i) {
				if(players[i] != null && wasPlaying[i]) {
					players[i].start();
				}
			}
		}

	}

	public static boolean isClipPlaying(int clipIndex) {
		return players[clipIndex].isPlaying();
	}

	public static void releaseClip(int clipIndex) {
		if(players[clipIndex] != null) {
			players[clipIndex].release();
			players[clipIndex] = null;
		}

	}
}
