/*
 * Streams 16-bit stereo PCM at 22050 Hz: PMAudioAPI mixes samples into a shared buffer and an
 * AudioTrack plays it. initSound sets up the buffer, the track and the library, then starts a
 * MixerThread whose loop calls writeBuffer over and over. pauseAll, resumeAll and release go
 * through that thread's handshake before they touch the track or the library. While sound is
 * disabled, sample playback calls return -1 and play nothing.
 */
package zallavel.dk.progressivemedia.rflib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import dk.torlatro.android.PMAudioAPI;
import dk.torlatro.android.PMOS;

public final class SoundManager {
    private static MixerThread mixer;
    private static short mixBuffer[];
    private static boolean started = false;
    private static boolean enabled = true;
    private static AudioTrack track;

    public static boolean initSound() {
        int channels;

        if (PMOS.API_LEVEL < 5)
            channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        else
            channels = AudioFormat.CHANNEL_OUT_STEREO;

        // getMinBufferSize counts bytes and each sample takes two, so a 4096-byte minimum gives a
        // 2048-entry mixBuffer.
        int bufSize = AudioTrack.getMinBufferSize(22050, channels, AudioFormat.ENCODING_PCM_16BIT);
        mixBuffer = new short[bufSize >> 1];

        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                  22050, channels,
                                  AudioFormat.ENCODING_PCM_16BIT, bufSize,
                                  AudioTrack.MODE_STREAM);

        PMAudioAPI.Initialize("audio_zallavel.pac", bufSize);

        mixer = new MixerThread();
        mixer.start();

	return true;
    }

    public static int getMasterVolume() {
        return PMAudioAPI.GetMasterVolume();
    }

    /**
     * Stopping the mixer first waits for its loop to exit, so no writeBuffer call reaches the
     * library after Destroy.
     */
    public static void release() {
        mixer.requestStop();

        PMAudioAPI.Destroy();
    }

    public static void setMasterVolume(int vol) {
        PMAudioAPI.SetMasterVolume(vol);
    }

    public static void setEnabled(boolean enable) {
        // StopAll runs only on a change from enabled to disabled.
        if (enabled && !enable)
            PMAudioAPI.StopAll();

        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean loadSample(int id) {
        return PMAudioAPI.Load((short)id);
    }

    public static int playSample(int id) {
        if (!enabled) return -1;

        return playSampleAtVolume(id, 256);
    }

    public static int playSampleAtVolume(int id, int vol) {
        if (!enabled) return -1;

        return PMAudioAPI.Play((short)id, vol);
    }

    public static boolean stopSampleGroup(int id) {
        return PMAudioAPI.StopAllOf((short)id);
    }

    public static void stopAll() {
        PMAudioAPI.StopAll();
    }

    public static boolean beginFrame() {
        PMAudioAPI.End();
        PMAudioAPI.Update();

        return PMAudioAPI.Begin();
    }

    /**
     * Runs on the mixer thread. The first write into an initialized track also starts playback,
     * and started is never reset afterwards.
     */
    public static void writeBuffer() {
        PMAudioAPI.UpdateAsync(mixBuffer);
        track.write(mixBuffer, 0, mixBuffer.length);

        if (!started && track.getState() == AudioTrack.STATE_INITIALIZED) {
            track.play();
            started = true;
        }
    }

    public static void pauseAll() {
        if (mixer != null)
            mixer.requestPause();

        if (track != null)
            track.pause();
    }

    public static void resumeAll() {
        if (mixer != null)
            mixer.requestResume();

        if (track != null)
            track.play();
    }
}
