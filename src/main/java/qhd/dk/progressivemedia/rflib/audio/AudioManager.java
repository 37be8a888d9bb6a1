package qhd.dk.progressivemedia.rflib.audio;

import static android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO;
import static android.media.AudioFormat.CHANNEL_OUT_STEREO;
import static android.media.AudioFormat.ENCODING_PCM_16BIT;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioTrack.MODE_STREAM;
import static android.media.AudioTrack.STATE_INITIALIZED;

import android.media.AudioTrack;

import dk.torlatro.android.PMAudioAPI;
import dk.torlatro.android.PMOS;

/**
 * Central sound-management interface.
 *
 * <p>{@code AudioManager} wraps the native mixer in {@link PMAudioAPI}
 * and pushes its mixed output to the Android audio device through an
 * {@link AudioTrack}. The pushing is done on a dedicated
 * {@link AudioMixThread}.</p>
 *
 * <p>Lifecycle:</p>
 * <ol>
 *   <li>Call {@link #init()} to open the audio device, initialize the
 *       mixer and start the mixing thread.</li>
 *   <li>Use {@link #pause()} / {@link #resume()} to stop and restart
 *       output.</li>
 *   <li>Call {@link #destroy()} to stop the thread and the mixer.</li>
 * </ol>
 */
public final class AudioManager {

    /** Output sample rate in Hz. */
    private static final int SAMPLE_RATE = 22050;

    /** Volume passed by {@link #playFull(int)}. */
    private static final int VOLUME_FULL = 256;

    /** Output buffer for the native mixer. */
    private static short[] mixBuffer;

    /** The Android audio output track. */
    private static AudioTrack audioTrack;

    /** {@code true} if sound is enabled. */
    private static boolean soundEnabled = true;

    /** {@code true} once playback of the audio track has been started. */
    private static boolean started = false;

    /** Background thread that pushes mixed PCM data to the audio track. */
    private static AudioMixThread mixThread;

    /**
     * Initializes the audio subsystem: opens the Android audio track,
     * initializes the native mixer with the packed audio resource, and
     * starts the mixing thread.
     *
     * @return {@code true}
     */
    public static boolean init() {
        // The CHANNEL_OUT_* constants exist from API level 5 on.
        boolean streamingSupported = PMOS.API_LEVEL >= 5;
        // CHANNEL_CONFIGURATION_STEREO is the older constant for the same stereo layout, for API
        // levels below 5.
        int channelMask = streamingSupported ? CHANNEL_OUT_STEREO : CHANNEL_CONFIGURATION_STEREO;

        // This minimum size in bytes is used for both the track and the native mixer. One mixer
        // buffer therefore fills exactly one track buffer.
        int bufferSizeBytes = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                channelMask,
                ENCODING_PCM_16BIT);

        // PCM 16-bit uses two bytes per sample. For example, 4096 bytes gives 2048 shorts, or 1024
        // stereo frames.
        mixBuffer = new short[bufferSizeBytes >> 1];

        audioTrack = new AudioTrack(
                STREAM_MUSIC,
                SAMPLE_RATE,
                channelMask,
                ENCODING_PCM_16BIT,
                bufferSizeBytes,
                MODE_STREAM);

        PMAudioAPI.Initialize("audio_qhd.pac", bufferSizeBytes);
        mixThread = new AudioMixThread();
        // The thread starts writing at once. Playback itself starts after the first write, in
        // writeBuffer().
        mixThread.start();

        return true;
    }

    /**
     * Stops every currently-playing instance of the given sound ID.
     *
     * @param soundId the sound to cancel
     * @return the result of the native call
     */
    public static boolean stopSound(int soundId) {
        // The ID is cast to short, so IDs above 32767 wrap: 32768 becomes -32768. play and load do
        // the same.
        return PMAudioAPI.StopAllOf((short) soundId);
    }

    /**
     * Starts playing the given sound at volume 256.
     *
     * @param soundId the ID of the sound to play
     * @return {@code -1} if sound is disabled, otherwise the result of
     *         {@link #play(int, int)}
     */
    public static int playFull(int soundId) {
        if (!soundEnabled) return -1;

        return play(soundId, VOLUME_FULL);
    }

    /**
     * Sets the master volume of the native mixer.
     *
     * @param volume master volume level
     */
    public static void setMasterVolume(int volume) {
        PMAudioAPI.SetMasterVolume(volume);
    }

    /**
     * Loads a sound by ID.
     *
     * @param soundId the sound ID to load
     * @return the result of the native call
     */
    public static boolean load(int soundId) {
        return PMAudioAPI.Load((short) soundId);
    }

    /**
     * Starts playing the given sound at the given volume.
     *
     * @param soundId the ID of the sound to play
     * @param volume  the desired volume level
     * @return {@code -1} if sound is disabled, otherwise the result of the
     *         native call
     */
    public static int play(int soundId, int volume) {
        if (!soundEnabled) return -1;

        return PMAudioAPI.Play((short) soundId, volume);
    }

    /**
     * Returns whether sound is currently enabled.
     *
     * @return {@code true} if sound is enabled
     */
    public static boolean isEnabled() {
        return soundEnabled;
    }

    /**
     * Enables or disables sound. When disabled, {@link #play} returns
     * {@code -1}, and disabling stops all currently-playing sounds.
     *
     * @param enabled {@code true} to enable sound, {@code false} to
     *                disable it
     */
    public static void setEnabled(boolean enabled) {
        // Sounds are stopped only on a change from enabled to disabled. Enabling, or disabling
        // again, leaves them alone.
        if (soundEnabled && !enabled) {
            PMAudioAPI.StopAll();
        }
        soundEnabled = enabled;
    }

    /**
     * Returns the current master volume.
     *
     * @return the master volume of the native mixer
     */
    public static int getMasterVolume() {
        return PMAudioAPI.GetMasterVolume();
    }

    /**
     * Pauses both the mix thread and the audio track.
     */
    public static void pause() {
        // The thread is parked first. Its pause() returns only after the current writeBuffer()
        // finishes, so the track is never paused mid-write.
        if (mixThread != null) {
            mixThread.pause();
        }
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    /**
     * Calls {@code PMAudioAPI.End()}, {@code PMAudioAPI.Update()} and
     * {@code PMAudioAPI.Begin()} in that order.
     *
     * @return the result of {@code PMAudioAPI.Begin()}
     */
    public static boolean updateFrame() {
        PMAudioAPI.End();
        PMAudioAPI.Update();
        return PMAudioAPI.Begin();
    }

    /**
     * Resumes both the mix thread and the audio track.
     */
    public static void resume() {
        // Both steps are null-checked, so resume(), like pause(), does nothing before init().
        if (mixThread != null) {
            mixThread.resumeMixing();
        }
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    /**
     * Fills {@link #mixBuffer} from the native mixer and writes it to the
     * {@link AudioTrack}. Called by the mix thread.
     */
    public static void writeBuffer() {
        PMAudioAPI.UpdateAsync(mixBuffer);
        // In streaming mode write() blocks until the samples are queued. This paces the mix
        // thread's loop to the playback rate.
        audioTrack.write(
                mixBuffer,
                0,
                mixBuffer.length);

        // Start playback once, after a write to an initialized track.
        if (!started && audioTrack.getState() == STATE_INITIALIZED) {
            // The first write has already filled the track buffer, so playback starts with queued
            // data. started is never reset, and later restarts go through resume().
            audioTrack.play();
            started = true;
        }
    }

    /**
     * Stops every currently-playing sound instance immediately.
     */
    public static void stopAll() {
        PMAudioAPI.StopAll();
    }

    /**
     * Stops the mix thread and destroys the native mixer.
     */
    public static void destroy() {
        // halt() blocks until the worker has exited, so Destroy never runs while UpdateAsync is
        // filling the buffer. init() must have run first.
        mixThread.halt();
        PMAudioAPI.Destroy();
    }
}
