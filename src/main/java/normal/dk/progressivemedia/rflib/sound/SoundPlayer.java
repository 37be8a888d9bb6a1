/*
 * Keeps up to 8 MediaPlayer instances, each created from a raw app resource and addressed by its
 * slot number. loadSound fills the first empty slot and release frees one. pauseAll remembers
 * which players were playing, so resumeAll restarts only those. init must run before any other
 * call.
 */
package normal.dk.progressivemedia.rflib.sound;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

public final class SoundPlayer {
   private static MediaPlayer[] players;
   private static boolean[] wasPlaying;

   public static int loadSound(String path) {
      for(int i = 0; i < 8; ++i) {
         if (players[i] == null) {
            // Removes the directory part (up to the last '/') and a four-character extension, so
            // "sfx/Boom.ogg" becomes "Boom", which is then lowercased to form the resource name.
            String name = path.substring(path.lastIndexOf(47) + 1, path.length() - 4);
            Uri uri = Uri.parse("android.resource://com.quanenia.solarola/raw/" + name.toLowerCase());
            players[i] = MediaPlayer.create(PMActivity.instance, uri);
            players[i].setLooping(false);
            return i;
         }
      }

      // All 8 slots are in use.
      return -1;
   }

   public static void init() {
      players = new MediaPlayer[8];
      wasPlaying = new boolean[8];
   }

   public static void play(int id) {
      players[id].start();
   }

   public static void setVolume(int id, int vol) {
      // vol is 16.16 fixed point, so 65536 gives full volume 1.0 and 32768 gives 0.5.
      float v = (float)vol / 65536.0F;
      players[id].setVolume(v, v);
   }

   public static void pauseAll() {
      if (players != null) {
         for(int i = 0; i < 8; ++i) {
            if (players[i] != null) {
               wasPlaying[i] = isPlaying(i);
               if (wasPlaying[i]) {
                  players[i].pause();
               }
            }
         }
      }

   }

   public static void pause(int id) {
      players[id].pause();
   }

   public static void resumeAll() {
      if (players != null) {
         for(int i = 0; i < 8; ++i) {
            if (players[i] != null && wasPlaying[i]) {
               players[i].start();
            }
         }
      }

   }

   public static boolean isPlaying(int id) {
      return players[id].isPlaying();
   }

   public static void release(int id) {
      if (players[id] != null) {
         players[id].release();
         players[id] = null;
      }

   }
}
