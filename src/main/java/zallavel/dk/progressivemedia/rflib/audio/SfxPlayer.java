/*
 * Keeps a fixed table of eight Android MediaPlayer slots for one-shot sound effects, each
 * addressed by the index loadSound returns. initPlayers must run first, since every other method
 * indexes the arrays it allocates. pauseAll and resumeAll share wasPlaying, so only players that
 * were playing are restarted.
 */
package zallavel.dk.progressivemedia.rflib.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

public final class SfxPlayer {
    private static MediaPlayer players[];
    private static boolean wasPlaying[];

    /**
     * Takes the first empty slot, or returns -1 when all eight are in use. The resource name is
     * the text after the last '/' without its final four characters, lowercased: "sfx/Boom.ogg"
     * gives "boom".
     */
    public static int loadSound(String id) {
        int index, num = id.length();

        for (index = 0; index < 8; index++)
            if (players[index] == null) break;

        if (index >= 8)
            return -1;

        int col = id.lastIndexOf('/');
        String rid = id.substring(col + 1, (num - 4));
        Uri uri = Uri.parse("android.resource://com.quanenia.solarola/raw/" + rid.toLowerCase());

        players[index] = MediaPlayer.create(PMActivity.instance, uri);
        players[index].setLooping(false);

        return index;
    }

    public static void initPlayers() {
        players = new MediaPlayer[8];
        wasPlaying = new boolean[8];
    }

    public static boolean isPlayerPlaying(int id) {
        return players[id].isPlaying();
    }

    public static void pausePlayer(int id) {
        players[id].pause();
    }

    public static void releasePlayer(int id) {
        if (players[id] != null) {
            players[id].release();
            players[id] = null;
        }
    }

    public static void setVolume(int id, int volume) {
        // Volume is fixed-point with 65536 as full level, so 32768 gives 0.5 on both channels.
        float vol = volume / 65536.0f;

        players[id].setVolume(vol, vol);
    }

    public static void startPlayer(int id) {
        players[id].start();
    }

    public static void pauseAll() {
        if (players == null)
            return;

        for (int i = 0; i < 8; i++) {
            if (players[i] == null) continue;

            wasPlaying[i] = isPlayerPlaying(i);
            if (wasPlaying[i])
                players[i].pause();
        }
    }

    public static void resumeAll() {
        if (players == null)
            return;

        for (int i = 0; i < 8; i++) {
            if (players[i] == null) continue;
            if (wasPlaying[i])
                players[i].start();
        }
    }
}
