/*
 * Streams mixed PCM from the native PMAudioAPI mixer into an Android AudioTrack and passes play,
 * stop, load and volume calls through to the mixer. init creates the sample buffer, the track and
 * the mixer, then starts an AudioThread whose loop calls pumpBuffer to mix into the buffer and
 * write it to the track. pauseAll and resumeAll halt or restart the pump thread and the track
 * together. shutdown stops the thread before destroying the mixer. While disabled, play requests
 * return -1.
 */
package normal.dk.progressivemedia.rflib.sound;

import android.media.AudioTrack;

import dk.torlatro.android.PMAudioAPI;
import dk.torlatro.android.PMOS;

public final class AudioManager {
   private static boolean enabled = true;
   private static short[] buffer;
   private static AudioTrack track;
   private static AudioThread thread;
   private static boolean started = false;

   public static int play(int id, int v) {
      return !enabled ? -1 : PMAudioAPI.Play((short)id, v);
   }

   public static void pauseAll() {
      if (thread != null) {
         thread.requestPause();
      }

      if (track != null) {
         track.pause();
      }
   }

   public static void setEnabled(boolean on) {
      // Only a change from enabled to disabled stops the mixer's sounds.
      if (enabled && !on) {
         PMAudioAPI.StopAll();
      }

      enabled = on;
   }

   public static boolean load(int id) {
      return PMAudioAPI.Load((short)id);
   }

   public static int playDefault(int id) {
      return !enabled ? -1 : play(id, 256);
   }

   public static void resumeAll() {
      if (thread != null) {
         thread.requestResume();
      }

      if (track != null) {
         track.play();
      }
   }

   public static boolean init() {
      int channelConfig;
      // 3 is the legacy stereo constant for API levels below 5 and 12 is the newer stereo mask;
      // encoding 2 is 16-bit PCM at 22050 Hz.
      if (PMOS.API_LEVEL < 5) {
         channelConfig = 3;
      } else {
         channelConfig = 12;
      }

      int minBufferSize = AudioTrack.getMinBufferSize(22050, channelConfig, 2);
      // The minimum size is in bytes, so halving it gives the count of 16-bit samples, and each
      // pump writes exactly one minimum-sized buffer.
      buffer = new short[minBufferSize >> 1];
      track = new AudioTrack(3, 22050, channelConfig, 2, minBufferSize, 1);
      PMAudioAPI.Initialize("audio_normal.pac", minBufferSize);
      thread = new AudioThread();
      thread.start();
      return true;
   }

   public static boolean stopGroup(int id) {
      return PMAudioAPI.StopAllOf((short)id);
   }

   public static void shutdown() {
      thread.requestStop();
      PMAudioAPI.Destroy();
   }

   public static void setMasterVolume(int vol) {
      PMAudioAPI.SetMasterVolume(vol);
   }

   public static boolean isEnabled() {
      return enabled;
   }

   public static boolean update() {
      PMAudioAPI.End();
      PMAudioAPI.Update();
      return PMAudioAPI.Begin();
   }

   public static void pumpBuffer() {
      PMAudioAPI.UpdateAsync(buffer);
      track.write(buffer, 0, buffer.length);
      // Playback starts once, after the first write, when the track reports STATE_INITIALIZED (1),
      // so data is already queued.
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
