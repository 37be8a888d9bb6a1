package qhd.game;

import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.rflib.audio.AudioManager;

/**
 * Sets the master volume from a 0..1 fraction and mutes the music when it is nearly zero.
 */
public final class AudioVolume {

    public static void setVolume(float value) {
        // 1.0 gives 256. The cast truncates, so 0.5 gives 128.
        AudioManager.setMasterVolume((int) (value * 256.0F));
        MusicPlayer.setMuted(value < 0.01F);
    }
}
