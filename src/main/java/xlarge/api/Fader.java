/*
 * Level 1.0 sets master volume 256 and 0.5 sets 128; music is muted below 0.01.
 */
package xlarge.api;

import xlarge.dk.progressivemedia.rflib.audio.SoundManager;
import xlarge.dk.progressivemedia.script.MusicPlayer;

public final class Fader
{
	public static void setFadeLevel(float level)
	{
		SoundManager.setMasterVolume((int)(level * 256));
		MusicPlayer.setMuted(level < 0.01f);
	}
}
