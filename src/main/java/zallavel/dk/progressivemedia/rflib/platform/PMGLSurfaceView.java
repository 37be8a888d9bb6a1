/*
 * GL surface that fits a fixed 854 by 480 layout onto the device, runs a startup sequence over the
 * first frames, and then drives the scene loop each frame. The static state survives new views. At
 * 0 nothing has started; the first frame moves it to 1. The second frame initialises input, the
 * scene controller and the angle table, then sets 3. Input and updates are ignored until state
 * passes 1, and pause and resume halt or restart music, sounds and the frame timer.
 */
package zallavel.dk.progressivemedia.rflib.platform;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMGLSurface;
import dk.torlatro.android.PMOS;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import zallavel.dk.progressivemedia.level.LevelResult;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.dk.progressivemedia.rflib.audio.SfxPlayer;
import zallavel.dk.progressivemedia.rflib.audio.SoundManager;
import zallavel.dk.progressivemedia.rflib.core.FrameTimer;
import zallavel.dk.progressivemedia.rflib.core.SceneController;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.input.TouchInput;
import zallavel.dk.progressivemedia.rflib.texture.TextRenderer;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.rflib.gl.GLState;
import zallavel.dk.progressivemedia.rflib.util.AngleTable;

public class PMGLSurfaceView extends PMGLSurface
{
	public PMGLSurfaceView(Context context)
	{
		super(context);
		setEGLConfigChooser( true );
		setRenderer( this );
		
		PMOS.determineAPI();
		
		// Screen metrics and sound are set up only before startup, so a recreated view reuses the
		// stored size.
		if( state == 0 )
		{
			DisplayMetrics metrics = new DisplayMetrics();
			PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics( metrics );
			
			float tx = metrics.widthPixels / 854.0f;
			float ty = metrics.heightPixels / 480.0f;
			// The smaller ratio keeps 854 by 480 on screen: an 800 by 480 display gives a scale of
			// 0.937, an 854 by 512 surface and a touch y offset of 16.
			float scale = (tx > ty) ? ty : tx;
			screenWidth = Math.round( metrics.widthPixels / (float)scale );
			screenHeight = Math.round( metrics.heightPixels / (float)scale );
			TouchInput.offsetX = (screenWidth - 854) / 2;
			TouchInput.offsetY = (screenHeight - 480) / 2;
			
			TouchInput.scale = 1.0f / scale;
		}
		
		getHolder().setFixedSize( screenWidth, screenHeight );
		if( state == 0 )
		{
			SoundManager.initSound();
		}
	}
	
	@Override
	public boolean isPaused()
	{
		return paused;
	}
	@Override
	public void onActivityDestroy()
	{
		SoundManager.release();
	}
	@Override
	public void onActivityResult( int arg0, int arg1, Intent arg2 )
	{
	}
	@Override
	public void onDrawFrame(GL10 gl)
	{
		if( !paused )
		{
			GLState.clearFrame();
		}
		switch( state )
		{
			case 0:
				state = 1;
				TextRenderer.setColor( 0, 0, 0 );
				TextRenderer.endFrame();
				break;
			case 1:
				TouchInput.init();
				SceneController.start();
				
				AngleTable.init();
				state = 3;
				break;
		}
		
		if( state <= 1 )
		{
			return;
		}
		
		boolean updateDone = false;
		// Updates repeat until the scene controller reports a finished frame or the view is
		// paused; a current or pending state of -1 exits the activity.
		while( !updateDone && !paused )
		{
			TouchInput.update();
			updateDone = SceneController.update();
			if( SceneController.pendingState == -1 || SceneController.currentState == -1 )
			{
				PMActivity.exit();
				return;
			}
		}
	}
	@Override
	public boolean onKeyDown( int code, KeyEvent event )
	{
		// Before startup finishes, every key is consumed without reaching KeyState.
		if( state <= 1 )
		{
			return true;
		}
		// search key is swallowed
		if( code == 84 )
		{
			return true;
		}
		else
		{
			return KeyState.keyDown( event );
		}
	}
	@Override
	public boolean onKeyUp( int code, KeyEvent event )
	{
		if( state <= 1 )
		{
			return true;
		}
		// menu key is swallowed
		if( code == 82 )
		{
			return true;
		}
		else
		{
			return KeyState.keyUp( event );
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();
		MusicPlayer.pause();
		// Pausing in scene state 0 starts LevelResult with 0 unless it is already active.
		if( SceneController.currentState == 0 && !LevelResult.isActive() )
		{
			LevelResult.start( 0 );
		}
		SoundManager.pauseAll();
		SfxPlayer.pauseAll();
		FrameTimer.pause();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		SfxPlayer.resumeAll();
		SoundManager.resumeAll();
		FrameTimer.resume();
	}
	@Override
	public void onSurfaceChanged( GL10 gl, int w, int h )
	{
		TextRenderer.screenWidth = w;
		TextRenderer.screenHeight = h;
		GLState.resetState();
		TextRenderer.beginFrame();
		GLState.begin2D();
	}
	@Override
	public void onSurfaceCreated( GL10 gl, EGLConfig config )
	{
		GLState.resetState();
		// Once startup has reached 3, a new surface unloads every texture; before that it
		// initialises the text renderer instead.
		if( state == 3 )
		{
			TextureBank.unloadAll();
		}
		else
		{
			TextRenderer.initRenderer();
		}
	}
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		if( state > 1 )
		{
			TouchInput.onTouchEvent( event );
			// On API levels below 5, each touch event is followed by a 10 ms sleep.
			if( PMOS.API_LEVEL < 5 )
			{
				try
				{
					Thread.sleep( 10L );
				}
				catch( InterruptedException ie )
				{
				}
			}
		}
		return true;
	}
	@Override
	public void setPaused( boolean paused )
	{
		this.paused = paused;
	}
	
	private static int screenWidth;
	private static int screenHeight;
	
	private static int state = 0;
	private boolean paused;
}
