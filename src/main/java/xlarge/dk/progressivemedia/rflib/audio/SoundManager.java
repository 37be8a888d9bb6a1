/*
 * Streams mixed audio to the platform and wraps the mixer calls. init builds a 22050 Hz stereo
 * 16-bit streaming AudioTrack and sizes a sample buffer to match. It initializes the mixer with
 * the same size and starts an AudioThread, which then calls pumpAudio over and over to mix into
 * the buffer and write it out. pause and resume hold the thread and the track together, and the
 * enabled flag gates playback requests.
 */
package xlarge.dk.progressivemedia.rflib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import dk.torlatro.android.PMAudioAPI;
import dk.torlatro.android.PMOS;

public final class SoundManager {

	private static boolean isEnabled = true;
	private static boolean isAudioStarted = false;
	private static AudioThread thread;
	private static AudioTrack audioTrack;
	private static short[] buffer;

	public static int playSound(int sound, int volume) {
		return !isEnabled?-1: PMAudioAPI.Play((short)sound, volume);
	}

	public static void pause() {
		if(thread != null) {
			thread.requestPause();
		}

		if(audioTrack != null) {
			audioTrack.pause();
		}
	}

	public static void setEnabled(boolean enable) {
		if(isEnabled && !enable) {
			PMAudioAPI.StopAll();
		}

		isEnabled = enable;
	}

	public static boolean loadSound(int sound) {
		return PMAudioAPI.Load((short)sound);
	}

	public static int playSoundFull(int sound) {
		return !isEnabled?-1:playSound(sound, 256);
	}

	public static void resume() {
		if(thread != null) {
			thread.requestResume();
		}

		if(audioTrack != null) {
			audioTrack.play();
		}

	}

	public static boolean init() {
		int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		if(PMOS.API_LEVEL < 5) {
			// older platforms only know the legacy stereo configuration
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}

		int bufferSize = AudioTrack.getMinBufferSize(22050, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns bytes and each 16-bit sample takes two, so a 4096-byte minimum
		// gives 2048 shorts.
		buffer = new short[bufferSize >> 1];
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		PMAudioAPI.Initialize("audio_xlarge.pac", bufferSize);
		thread = new AudioThread();
		thread.start();
		return true;
	}

	public static boolean stopSound(int sound) {
		return PMAudioAPI.StopAllOf((short)sound);
	}

	public static void shutdown() {
		// halt returns only after the loop has ended, so no pump is using the mixer when it is
		// destroyed.
		thread.halt();
		PMAudioAPI.Destroy();
	}

	public static void setMasterVolume(int volume) {
		PMAudioAPI.SetMasterVolume(volume);
	}

	public static boolean isEnabled() {
		return isEnabled;
	}

	public static boolean beginFrame() {
		PMAudioAPI.End();
		PMAudioAPI.Update();
		return PMAudioAPI.Begin();
	}

	public static void pumpAudio() {
		PMAudioAPI.UpdateAsync(buffer);
		audioTrack.write(buffer, 0, buffer.length);
		// Playback is started only once, on the first pump after a block is already queued, and
		// only if the track initialized.
		if(!isAudioStarted && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.play();
			isAudioStarted = true;
		}

	}

	public static void stopAll() {
		PMAudioAPI.StopAll();
	}

	public static int getMasterVolume() {
		return PMAudioAPI.GetMasterVolume();
	}
}
