/*
 * Manages eight MediaPlayer slots for sound effects, each addressed by its slot index. init must
 * run before any other call. load fills the first empty slot from a raw app resource and returns
 * its index, and release empties a slot for reuse. pauseAll records which slots were playing so
 * that resumeAll restarts only those.
 */
package large.dk.progressivemedia.rflib.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

public final class SoundEffectPlayer {
    private static MediaPlayer[] players;
    private static boolean[] paused;

    public static int load(String path) {
        for (int i = 0; i < 8; i++) {
            if (players[i] == null) {
                // file name without directory and 4-character extension
                String resourceName = path.substring(path.lastIndexOf(47) + 1, path.length() - 4);
                // The name is lowercased, so "sfx/Hit.ogg" loads raw resource "hit".
                players[i] = MediaPlayer.create(PMActivity.instance, Uri.parse("android.resource://com.quanenia.solarola/raw/" + resourceName.toLowerCase()));
                players[i].setLooping(false);
                return i;
            }
        }
        // Returns -1 when all eight slots are in use.
        return -1;
    }

    public static void init() {
        players = new MediaPlayer[8];
        paused = new boolean[8];
    }

    public static void play(int index) {
        players[index].start();
    }

    public static void setVolume(int index, int level) {
        // level is 16.16 fixed point
        float volume = ((float) level) / 65536.0f;
        players[index].setVolume(volume, volume);
    }

    public static void pauseAll() {
        if (players != null) {
            for (int i = 0; i < 8; i++) {
                if (players[i] != null) {
                    paused[i] = isPlaying(i);
                    if (paused[i]) {
                        players[i].pause();
                    }
                }
            }
        }
    }

    public static void pause(int index) {
        players[index].pause();
    }

    public static void resumeAll() {
        if (players != null) {
            for (int i = 0; i < 8; i++) {
                // Flags are not cleared here, so a second resumeAll without a pauseAll in between
                // restarts the same slots again.
                if (players[i] != null && paused[i]) {
                    players[i].start();
                }
            }
        }
    }

    public static boolean isPlaying(int index) {
        return players[index].isPlaying();
    }

    public static void release(int index) {
        if (players[index] != null) {
            players[index].release();
            players[index] = null;
        }
    }
}
