/*
 * Plays one looping music track at a time from a fixed path list, while fading the previous track
 * out in a separate slot. A handle of -1 marks an empty slot, and init must run first because the
 * static handles otherwise start at 0. playTrack sends the current player to the fading slot
 * through stopTrack and starts the new track silent. update, called each frame with elapsed
 * milliseconds, restarts a stopped current player, lowers the fading volume and raises the current
 * one. Volumes run from 0 to 1 and reach the player multiplied by 20000.
 */
package zallavel.dk.progressivemedia.script;

import zallavel.dk.progressivemedia.rflib.audio.SfxPlayer;
import zallavel.dk.progressivemedia.rflib.audio.SoundManager;
import zallavel.render.MathUtil;

public final class MusicPlayer {
    private static int currentHandle;
    private static int currentTrack;
    private static int fadingHandle;
    private static float fadeVolume;
    private static float currentVolume;
    private static boolean muted;
    private static float fadeStep = 0.0005f;
    private static int volumeScale = 20000;
    private static String[] trackPaths = {"audio/music/chapter1.mp3", "audio/music/chapter2.mp3", "audio/music/chapter3.mp3", "audio/music/chapter4.mp3", "audio/music/chapter1.mp3", "audio/music/chapter6.mp3", "audio/music/title.mp3", "audio/music/menu.mp3"};

    public static void init() {
        MusicPlayer.currentHandle = -1;
        MusicPlayer.currentTrack = -1;
        MusicPlayer.fadingHandle = -1;
        MusicPlayer.fadeVolume = 0.0f;
        MusicPlayer.currentVolume = 1.0f;
        SfxPlayer.initPlayers();
        MusicPlayer.muted = (SoundManager.getMasterVolume() / 256.0f < 0.01f);
    }

    public static void update(final float frameMs) {
        // Restarting any non-playing current player keeps music looping. While unmuted, this also
        // means pause holds only until the next update.
        if (!MusicPlayer.muted && MusicPlayer.currentHandle != -1 && !SfxPlayer.isPlayerPlaying(MusicPlayer.currentHandle)) {
            SfxPlayer.startPlayer(MusicPlayer.currentHandle);
        }
        if (MusicPlayer.fadeVolume > 0.001f && MusicPlayer.fadingHandle != -1) {
            // Fades out at twice fadeStep per ms, so from full volume it takes 1000 ms.
            // Below 0.0015 the player is released.
            if ((MusicPlayer.fadeVolume = MathUtil.max(0.0f, MusicPlayer.fadeVolume - frameMs * 2.0f * MusicPlayer.fadeStep)) < 0.0015f) {
                SfxPlayer.pausePlayer(MusicPlayer.fadingHandle);
                SfxPlayer.releasePlayer(MusicPlayer.fadingHandle);
                MusicPlayer.fadingHandle = -1;
            }
            else {
                SfxPlayer.setVolume(MusicPlayer.fadingHandle, (int)(MusicPlayer.volumeScale * MusicPlayer.fadeVolume));
            }
        }
        // Fade-in waits until the outgoing fade is below 0.01, then takes 2000 ms from
        // silence.
        if (!MusicPlayer.muted && MusicPlayer.currentVolume < 0.9999f && MusicPlayer.fadeVolume < 0.01f) {
            MusicPlayer.currentVolume = MathUtil.min(1.0f, MusicPlayer.currentVolume + MusicPlayer.fadeStep * frameMs);
            SfxPlayer.setVolume(MusicPlayer.currentHandle, (int)(MusicPlayer.volumeScale * MusicPlayer.currentVolume));
        }
    }

    public static void playTrack(final int track) {
        // Requesting the current track does nothing. While muted, nothing is loaded and the track
        // is not recorded, so the same request after unmuting loads it.
        if (track != MusicPlayer.currentTrack) {
            if (MusicPlayer.currentHandle != -1) {
                stopTrack(true);
            }
            if (!MusicPlayer.muted) {
                MusicPlayer.currentTrack = track;
                MusicPlayer.currentHandle = SfxPlayer.loadSound(MusicPlayer.trackPaths[track]);
                SfxPlayer.startPlayer(MusicPlayer.currentHandle);
                // Starting at volume 0 lets update fade the track in.
                MusicPlayer.currentVolume = 0.0f;
                SfxPlayer.setVolume(MusicPlayer.currentHandle, (int)(MusicPlayer.volumeScale * MusicPlayer.currentVolume));
            }
        }
    }

    /**
     * With fade true and an audible volume, the player moves to the fading slot at its current
     * volume, releasing any player already there. Otherwise it is paused and released.
     */
    public static void stopTrack(final boolean fade) {
        if (MusicPlayer.currentHandle != -1) {
            if (fade && MusicPlayer.currentVolume >= 0.0015f) {
                if (MusicPlayer.fadingHandle != -1) {
                    SfxPlayer.pausePlayer(MusicPlayer.fadingHandle);
                    SfxPlayer.releasePlayer(MusicPlayer.fadingHandle);
                }
                MusicPlayer.fadingHandle = MusicPlayer.currentHandle;
                MusicPlayer.fadeVolume = MusicPlayer.currentVolume;
            }
            else {
                SfxPlayer.pausePlayer(MusicPlayer.currentHandle);
                SfxPlayer.releasePlayer(MusicPlayer.currentHandle);
            }
            // Clearing both makes playTrack treat any later request, even for the same track, as
            // new.
            MusicPlayer.currentTrack = -1;
            MusicPlayer.currentHandle = -1;
        }
    }

    public static void pause() {
        if (!MusicPlayer.muted && MusicPlayer.currentHandle != -1) {
            SfxPlayer.pausePlayer(MusicPlayer.currentHandle);
        }
    }

    /**
     * Only the flag changes. A playing track keeps playing, but update stops restarting it and
     * stops fading it in.
     */
    public static void setMuted(final boolean muted) {
        MusicPlayer.muted = muted;
    }
}
