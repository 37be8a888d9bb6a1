/*
 * Sets the game's master volume and the music mute together from a single 0..1 level.
 */
package large.engine;

import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.rflib.audio.AudioManager;

public final class AudioMixer {

    /**
     * Sets the master volume from 0..1 and mutes the music when it is nearly 0.
     */
    public static void setVolume(float value) {
        // 1.0 gives 256 and 0.5 gives 128; a value of 0.005 still gives volume 1 but mutes the
        // music.
        AudioManager.setMasterVolume((int) (value * 256.0F));
        MusicPlayer.setMuted(value < 0.01F);
    }
}
