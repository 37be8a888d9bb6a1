/*
 * Keeps one current music track and at most one fading-out track in static state, as
 * SoundEffectPlayer handles. playTrack loads a path by index and starts it silent; update, called
 * with a time delta, restarts a stopped current track, lowers the fading one until release, and
 * only then raises the current one. init must run first, as it sets the -1 sentinels and mute
 * flag.
 */
package large.dk.progressivemedia.gameui;

import large.engine.MathUtil;
import large.dk.progressivemedia.rflib.audio.AudioManager;
import large.dk.progressivemedia.rflib.audio.SoundEffectPlayer;

public final class MusicPlayer {
    private static int track;
    private static int trackIndex;
    private static int fadeTrack;
    private static float fadeVolume;
    private static float volume;
    private static boolean muted;

    private static String[] trackPaths = new String[]{"audio/music/chapter1.mp3", "audio/music/chapter2.mp3", "audio/music/chapter3.mp3", "audio/music/chapter4.mp3", "audio/music/chapter1.mp3", "audio/music/chapter6.mp3", "audio/music/title.mp3", "audio/music/menu.mp3"};

    private static float fadeStep = 0.0005f;
    private static int maxVolume = 20000;

    public static void init() {
        track = -1;
        trackIndex = -1;
        fadeVolume = 0.0f;
        volume = 1.0f;
        SoundEffectPlayer.init();
        // Muted when the master volume is below 2.56 out of 256.
        muted = (AudioManager.getMasterVolume() / 256.0f < 0.01f);
    }

    public static void update(float delta) {
        if (!muted && track != -1) {
            if (!SoundEffectPlayer.isPlaying(track)) {
                SoundEffectPlayer.play(track);
            }
        }
        if (fadeVolume > 0.001f && fadeTrack != -1) {
            // Fade-out runs twice as fast as fade-in: with delta 16 each call drops 0.016.
            fadeVolume = MathUtil.max(0.0f, fadeVolume - 2.0f * delta * fadeStep);
            if (fadeVolume < 0.0015f) {
                SoundEffectPlayer.pause(fadeTrack);
                SoundEffectPlayer.release(fadeTrack);
                fadeTrack = -1;
            } else {
                SoundEffectPlayer.setVolume(fadeTrack, (int) (maxVolume * fadeVolume));
            }
        }
        // Fade-in waits until the old track is nearly silent, so tracks follow rather than
        // overlap.
        if (!muted && volume < 0.9999f && fadeVolume < 0.01f) {
            volume = MathUtil.min(1.0f, volume + fadeStep * delta);
            SoundEffectPlayer.setVolume(track, (int) (maxVolume * volume));
        }
    }

    public static void playTrack(int index) {
        // Repeating the current index does nothing; when muted the old track still stops but
        // trackIndex stays -1, so that index can load later.
        if (index != trackIndex) {
            if (track != -1) {
                stopTrack(true);
            }
            if (!muted) {
                trackIndex = index;
                track = SoundEffectPlayer.load(trackPaths[index]);
                SoundEffectPlayer.play(track);
                volume = 0.0f;
                SoundEffectPlayer.setVolume(track, (int) (maxVolume * volume));
            }
        }
    }

    public static void stopTrack(boolean fade) {
        if (track != -1) {
            if (fade && volume > 0.001f) {
                // With one fade slot, a track still fading is cut off first.
                if (fadeVolume > 0.001f && fadeTrack != -1) {
                    SoundEffectPlayer.pause(fadeTrack);
                    SoundEffectPlayer.release(fadeTrack);
                }
                fadeTrack = track;
                fadeVolume = volume;
            } else {
                SoundEffectPlayer.pause(track);
                SoundEffectPlayer.release(track);
            }
            trackIndex = -1;
            track = -1;
        }
    }

    public static void pause() {
        if (!muted && track != -1) {
            SoundEffectPlayer.pause(track);
        }
    }

    public static void setMuted(boolean mute) {
        // Only the flag changes; while muted, update stops restarting and fading in the current
        // track.
        muted = mute;
    }
}
