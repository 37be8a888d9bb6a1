/*
 * Drives the game from a GL surface. The constructor sizes the surface to a 1280x752 virtual
 * screen, and onDrawFrame steps a static startup state (0 black frame, 1 initialisation, 3
 * running) before running GameLoop updates. Input and lifecycle callbacks are routed to the touch,
 * key, audio and timing helpers. Because state and the view size are static, a recreated view
 * skips the one-time measuring and sound setup and resumes in the running state.
 */
package xlarge.dk.progressivemedia.rflib.platform;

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

import xlarge.dk.progressivemedia.rflib.audio.SfxPlayer;
import xlarge.dk.progressivemedia.rflib.audio.SoundManager;
import xlarge.dk.progressivemedia.rflib.c.gl.GlState;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.input.TouchController;
import xlarge.dk.progressivemedia.rflib.core.TrigTable;
import xlarge.dk.progressivemedia.rflib.texture.Renderer;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.timing.FrameClock;
import xlarge.dk.progressivemedia.rflib.timing.GameLoop;
import xlarge.dk.progressivemedia.script.MusicPlayer;
import xlarge.dk.progressivemedia.game.progress.LevelFlow;

public class PMGLSurfaceView extends PMGLSurface
{
    private static int viewWidth;
    private static int viewHeight;

    private boolean paused;

    // State
    private static int state = 0;
    /*
        0 - startup
        1 - initialisation
        3 - ready (gameloop)
    */

    public PMGLSurfaceView( Context context )
    {
        super( context );
        setEGLConfigChooser( true );
        setRenderer( this );
        PMOS.determineAPI();
        // Measuring happens only for the first view; later views reuse the static size stored
        // here.
        if( state == 0 )
        {
            // Get the size of the output screen
            DisplayMetrics metrics = new DisplayMetrics();
            PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics( metrics );

            float scaleX = (float)metrics.widthPixels / 1280;
            float scaleY = (float)metrics.heightPixels / 752;
            // The smaller ratio keeps the whole 1280x752 area visible and lets the other axis
            // grow. For 1920x1080, scale ≈ 1.436, which gives a view of 1337x752, offsetX 28,
            // offsetY 0 and a touch scale of ≈ 0.696.
            float scale = (scaleX > scaleY) ? scaleY : scaleX;

            viewWidth = Math.round( (float)metrics.widthPixels/scale);
            viewHeight = Math.round( (float)metrics.heightPixels/scale);
            TouchController.offsetX = (viewWidth - 1280) / 2;
            TouchController.offsetY = (viewHeight - 752) / 2;
            TouchController.scale = 1.0f / scale;
        }
        getHolder().setFixedSize( viewWidth, viewHeight );
        if( state == 0 )
        {
            SoundManager.init();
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
        SoundManager.shutdown();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        
    }

    @Override
    public void onDrawFrame( GL10 gl )
    {
        if( !paused )
        {
            GlState.clear();
        }

        switch( state )
        {
            // The first frame only clears to black, so something is shown before the setup runs on
            // the next frame.
            case 0:
                state = 1;
                xlarge.dk.progressivemedia.rflib.texture.Renderer.setColorComponents( 0, 0, 0 );
                xlarge.dk.progressivemedia.rflib.texture.Renderer.endFrame();
                break;
            case 1:
                TouchController.reset();
                GameLoop.initialize();
                TrigTable.initTables();
                // Once state 3 is set, the update loop below also runs in this same frame.
                state = 3;
                break;
        }

        if( state > 1 )
        {
            boolean done = false;
            // GameLoop.update is called repeatedly until it reports the frame done or the view is
            // paused. A target or current state of -1 ends the activity at once.
            while( !done && !paused )
            {
                TouchController.update();
                done = GameLoop.update();
                if( (GameLoop.targetState == -1) || (GameLoop.currentState == -1) )
                {
                    PMActivity.exit();
                    return;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown( int key, KeyEvent event )
    {
        // Until the game is running, every key is swallowed.
        return (state <= 1) ? true :
84 == key ? true : // Eat search key
KeyState.onKeyDown( event );
    }

    @Override
    public boolean onKeyUp( int key, KeyEvent event )
    {
        return (state <= 1) ? true :
82 == key ? true : // Eat menu key
KeyState.onKeyUp( event );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        MusicPlayer.pause();
        // When pausing with GameLoop.currentState 0 and no LevelFlow active, LevelFlow.start(0) is
        // called before sound, effects and the clock are paused.
        if( (GameLoop.currentState == 0) && !LevelFlow.isActive() )
        {
            LevelFlow.start( 0 );
        }
        SoundManager.pause();
        SfxPlayer.pauseAll();
        FrameClock.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SfxPlayer.resumeAll();
        SoundManager.resume();
        FrameClock.resume();
    }

    @Override
    public void onSurfaceChanged( GL10 gl, int width, int height )
    {
        xlarge.dk.progressivemedia.rflib.texture.Renderer.deviceWidth = width;
        xlarge.dk.progressivemedia.rflib.texture.Renderer.deviceHeight = height;
        GlState.resetStates();
        xlarge.dk.progressivemedia.rflib.texture.Renderer.beginFrame();
        GlState.begin2D();
    }

    @Override
    public void onSurfaceCreated( GL10 gl, EGLConfig config )
    {
        GlState.resetStates();
        // onSurfaceCreated also fires when the GL context is recreated; once the game is running,
        // that path calls TextureManager.unloadUnused instead of a full Renderer.init.
        if( state == 3 )
        {
            TextureManager.unloadUnused();
        }
        else
        {
            xlarge.dk.progressivemedia.rflib.texture.Renderer.init();
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        if (state > 1)
        {
            TouchController.dispatchTouch( event );
            // On API levels below 5, each handled touch sleeps 10 ms on the event thread.
            if (PMOS.API_LEVEL < 5)
                try { Thread.sleep( 10 ); } catch( InterruptedException e ) { }
        }
        // Returns true even during startup, so touch events are always consumed.
        return true;
    }

    @Override
    public void setPaused( boolean value )
    {
        paused = value;
    }

}
