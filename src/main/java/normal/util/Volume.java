/*
 * Scales a 0-to-1 volume to 256 for the master volume and mutes music below 0.01.
 */
package normal.util;

import normal.dk.progressivemedia.script.MusicPlayer;
import normal.dk.progressivemedia.rflib.sound.AudioManager;

public final class Volume
{
	public static void setVolume( float vol )
	{
		AudioManager.setMasterVolume( (int)(256 * vol) );
		MusicPlayer.setMuted( vol < 0.01f );
	}
}
