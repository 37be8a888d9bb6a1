package qhd.dk.progressivemedia.rflib.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

/**
 * Sound effects played through individual {@link MediaPlayer}s.
 *
 * <p>Unlike the {@link AudioManager} mix path, each sound here is loaded
 * from the app's raw resources into its own {@link MediaPlayer} slot.</p>
 *
 * <p>Slots are allocated sequentially up to a fixed capacity; a slot can
 * be reused once it has been released, or by calling {@link #init()}
 * again to wipe all slots at once.</p>
 */
public final class SoundEffects {

    /** The fixed number of distinct effect slots that may be loaded at once. */
    private static final int MAX_SLOTS = 8;

    /** Per-slot "was this sound playing when paused" flag, captured in
     * {@link #pauseAll()} so it can be restored in {@link #resumeAll()}. */
    private static boolean[] wasPlaying;

    /** One {@link MediaPlayer} per loaded sound, or {@code null} in
     * slots that are currently free. */
    private static android.media.MediaPlayer[] players;

    /**
     * Loads a sound effect from the app's raw resources and assigns
     * it to the first free slot.
     *
     * @param path path whose file name, without its four-character
     *             extension and lower-cased, names the raw resource
     * @return the assigned slot ID, or {@code -1} if all slots are in use
     */
    public static int load(String path) {
        for (int i = 0; i < MAX_SLOTS; i++) {
            if (players[i] != null) continue;

            // Example: "snd/Boom.wav" gives "boom". With no '/' the name starts at index 0, and
            // the last four characters are always dropped.
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4).toLowerCase();
            Uri uri = Uri.parse("android.resource://com.quanenia.solarola/raw/" + name);
            // Free slots are taken lowest first, so a released ID is handed out again before any
            // higher one.
            players[i] = android.media.MediaPlayer.create(PMActivity.instance, uri);
            players[i].setLooping(false);
            return i;
        }
        return -1;
    }

    /**
     * Initializes the effect system. Call before any
     * {@link #load(String)} calls.
     */
    public static void init() {
        // Replaces both arrays with empty slots. load() and the other slot methods need this to
        // have run first.
        players = new android.media.MediaPlayer[MAX_SLOTS];
        wasPlaying = new boolean[MAX_SLOTS];
    }

    /**
     * Starts playback of the given slot.
     *
     * @param id the slot ID returned by {@link #load(String)}
     */
    public static void play(int id) {
        players[id].start();
    }

    /**
     * Pauses all currently-playing sounds and records which ones were
     * playing, so {@link #resumeAll()} can restore only those.
     */
    public static void pauseAll() {
        if (players == null) return;
        for (int i = 0; i < MAX_SLOTS; i++) {
            if (players[i] == null) continue;
            // Only slots that were playing are recorded. resumeAll() therefore does not restart
            // sounds that had stopped or finished.
            wasPlaying[i] = isPlaying(i);
            if (wasPlaying[i]) {
                players[i].pause();
            }
        }
    }

    /**
     * Pauses a single slot.
     *
     * @param id the slot ID to pause
     */
    public static void pause(int id) {
        players[id].pause();
    }

    /**
     * Resumes any sounds that were playing before {@link #pauseAll()}
     * was called.
     */
    public static void resumeAll() {
        if (players == null) return;
        for (int i = 0; i < MAX_SLOTS; i++) {
            if (players[i] != null && wasPlaying[i]) {
                players[i].start();
            }
        }
    }

    /**
     * Sets the playback volume of a slot.
     *
     * @param id   the slot ID
     * @param gain the volume as 16.16 fixed point (65536 = 1.0)
     */
    public static void setVolume(int id, int gain) {
        // Example: 32768 gives 0.5 and 65536 gives 1.0. The same volume is applied to both
        // channels.
        float vol = gain / 65536.0f;
        players[id].setVolume(vol, vol);
    }

    /**
     * Returns whether the sound in the given slot is currently playing.
     *
     * @param id the slot ID to check
     * @return {@code true} if the slot's {@link MediaPlayer} reports
     *         it is playing
     */
    public static boolean isPlaying(int id) {
        return players[id].isPlaying();
    }

    /**
     * Releases a sound slot so it can be loaded again.
     *
     * @param id the slot ID to release
     */
    public static void release(int id) {
        if (players[id] != null) {
            players[id].release();
            // Clearing the slot lets load() reuse it. Because of the null check, releasing the
            // same ID twice does nothing the second time.
            players[id] = null;
        }
    }
}
