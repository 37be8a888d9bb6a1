/*
 * Turns game sound requests into AudioManager calls with a sound index and a volume. Fixed sounds
 * use playDefault or the full volume of 256. Positional sounds take their volume from volumeAt,
 * which eases it by distance from the camera origin and caps it at 256, and they play only when
 * that volume is positive.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.rflib.sound.AudioManager;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.util.MathUtil;

public final class SoundEffects
{
	private static int volumeAt( int maxVol, int x, int y )
	{
		// The distance to the camera origin is divided by 65536 before easing, and the easing
		// input starts at that distance minus 100.
		float dist = FixedMath.sqrt( x - Camera.getOriginX(), y - Camera.getOriginY() ) / 65536.0f;
		int num = MathUtil.min( maxVolume, (int)Easing.ease( 1, maxVol, (float)0.0f, (float)(dist - 100.0f), (float)500.0f ) );
	
		return num;
	}
	
	public static void stopAll()
	{
		// Calls load on every sound index from 0 to 18.
		for( int i = 0; i < 19; ++i )
		{
			AudioManager.load( i );
		}
	}
	public static void playEffect( int id )
	{
		int sound;
		int vol = maxVolume;
		
		// Only ids 2 to 7 map to a sound; any other id returns without playing anything.
		switch( id )
		{
			case 2:
				sound = 11;
				break;
			case 3:
				sound = 16;
				break;
			case 4:
				sound = 12;
				break;
			case 5:
				sound = 10;
				break;
			case 6:
				sound = 9;
				break;
			case 7:
				sound = 13;
				break;
			default:
				return;
		}
		
		AudioManager.play( sound, vol );
	}
	public static void playRadiusSound( int x, int y )
	{
		// This sound eases from a peak of 120 rather than 256.
		int vol = volumeAt( 120, x, y );
		if( vol > 0 )
			AudioManager.play( 5, vol );
	}
	public static void playSound()
	{
		AudioManager.playDefault( 15 );
	}
	public static void playPositionalSound( int x, int y )
	{
		int vol = volumeAt( maxVolume, x, y );
		if( vol > 0 )
		{
			AudioManager.play( 6, vol );
		}
	}
	public static void stopSound()
	{
		AudioManager.playDefault( 17 );
	}
	public static void playEventSound( int x, int y )
	{
		int vol = volumeAt( maxVolume, x, y );
		if( vol > 0 )
		{
			AudioManager.play( 2, vol );
		}
	}
	public static void playBlip()
	{
		AudioManager.playDefault( 4 );
	}
	public static void playChime()
	{
		AudioManager.playDefault( 7 );
	}
	public static void playThud()
	{
		AudioManager.playDefault( 8 );
	}
	public static void playClick()
	{
		AudioManager.playDefault( 14 );
	}
	public static void playPop()
	{
		AudioManager.playDefault( 3 );
	}
	public static void playLow()
	{
		AudioManager.play( 0, maxVolume );
	}
	public static void playHigh()
	{
		AudioManager.play( 1, maxVolume );
	}
	public static void playChirp()
	{
		AudioManager.play( 18, maxVolume );
	}
	
	private static int maxVolume = 256;
}
