/*
 * Drives a native mixer library through one streaming AudioTrack and a background mixer thread.
 * init sizes a short buffer from the platform minimum, loads the sound pack and starts the thread,
 * which keeps calling writeBuffer to mix into the buffer and push it to the track. pause halts the
 * thread before the track, and resume restarts it before the track. release stops the thread
 * before destroying the native mixer.
 */
package large.dk.progressivemedia.rflib.audio;

import android.media.AudioTrack;

import dk.torlatro.android.PMAudioAPI;
import dk.torlatro.android.PMOS;

public final class AudioManager {
    private static short[] buffer;
    private static AudioTrack track;
    private static AudioMixerThread thread;
    private static boolean enabled = true;
    private static boolean started = false;

    public static int play(int soundId, int volume) {
        // Returns -1 without touching the mixer while audio is disabled.
        return !enabled ? -1 : PMAudioAPI.Play((short) soundId, volume);
    }

    public static void pause() {
        if (thread != null) {
            thread.pauseMixer();
        }
        if (track != null) {
            track.pause();
        }
    }

    public static void setEnabled(boolean enable) {
        // Sounds are stopped only on a change from enabled to disabled, so repeated disables do
        // nothing.
        if (enabled && !enable) {
            PMAudioAPI.StopAll();
        }
        enabled = enable;
    }

    public static boolean load(int soundId) {
        return PMAudioAPI.Load((short) soundId);
    }

    public static int playSound(int soundId) {
        return !enabled ? -1 : play(soundId, 256);
    }

    public static void resume() {
        if (thread != null) {
            thread.resumeMixer();
        }
        if (track != null) {
            track.play();
        }
    }

    public static boolean init() {
        int channelConfig = PMOS.API_LEVEL < 5 ? 3 : 12;
        int bufferSize = AudioTrack.getMinBufferSize(22050, channelConfig, 2);
        // The minimum size is in bytes and each short holds two, so a 4096-byte minimum gives a
        // 2048-sample buffer.
        buffer = new short[(bufferSize >> 1)];
        track = new AudioTrack(3, 22050, channelConfig, 2, bufferSize, 1);
        PMAudioAPI.Initialize("audio_large.pac", bufferSize);
        thread = new AudioMixerThread();
        thread.start();
        return true;
    }

    public static boolean stopAllOf(int soundId) {
        return PMAudioAPI.StopAllOf((short) soundId);
    }

    public static void release() {
        // Requires init first, since thread is dereferenced. It blocks until the mixer loop has
        // exited, so the loop can't call UpdateAsync after Destroy.
        thread.stopMixer();
        PMAudioAPI.Destroy();
    }

    public static void setMasterVolume(int volume) {
        PMAudioAPI.SetMasterVolume(volume);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean refresh() {
        PMAudioAPI.End();
        PMAudioAPI.Update();
        return PMAudioAPI.Begin();
    }

    public static void writeBuffer() {
        PMAudioAPI.UpdateAsync(buffer);
        track.write(buffer, 0, buffer.length);
        // Playback starts once, after the first buffer is queued, and started is never reset.
        if (!started && track.getState() == 1) {
            track.play();
            started = true;
        }
    }

    public static void stopAll() {
        PMAudioAPI.StopAll();
    }

    public static int getMasterVolume() {
        return PMAudioAPI.GetMasterVolume();
    }
}
