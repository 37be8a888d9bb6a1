package dk.torlatro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import normal.dk.progressivemedia.rflib.platform.PMGLSurfaceView;

public class PMActivity extends Activity
{
	// Static pointer to our instance
	public static PMActivity instance;
    public static final PMAccelerometerListener AccelerometerListener = new PMAccelerometerListener();
	
	// GLSurfaceView container.
	RelativeLayout glContainer;
	
	// GLSurface where we render the GL bits
	PMGLSurface glSurface;

	// View count
	int viewCount = 0;

	// Surface variable - 1 = normal, 3 = large, 4 = zallavel, 5 = xlarge, 6 = qhd, 7 = qhd scaled to a wide screen
	private int surfaceType = 1;
	
	// True if hardware keyboard is available
	private boolean hardKeyboardExposed = false;
	
	// Pause reasons
	private String[] pauseReasons = new String[ 5 ];
	
	/** 
	* Called when the activity is first created.
	*/ 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Static helpers reach the activity through instance, so it is set before anything else
		// runs.
		instance = this;

		super.onCreate( savedInstanceState );
		Log.v( "RFLib", "orientation: " + getResources().getConfiguration().orientation );
		
		// Enable volume keys
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		// Set landscape orientation
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

        // Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Lay out within the entire screen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
                              WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// Keep screen awake.
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);		
	    Configuration config = getResources().getConfiguration();
	    
	    // Whether the screen is in landscape
	    boolean isScreenLandscape = (config.orientation & Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE;

	    // On this path glSurface stays null, so onPause and onResume skip the surface and the
	    // accelerometer.
	    if ( !isScreenLandscape ) {
	    	// The screen is not in landscape - use an empty RelativeLayout
			RelativeLayout rl = new RelativeLayout( this );
	    	setContentView( rl );
	    	// End activity as we are not doing any rendering at the moment
	    	return;
	    }

        // Determine the screen size
        //----------------------------------------------------
        int maxSize = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        // Orientation does not matter here, because max and min are the long and short side. Each
        // later check overrides the earlier ones, so the last threshold that matches wins: 960x540
        // ends as 6 and 1024x600 as 5.
        int minSize = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        // Set a default surface type, normal
        surfaceType = 1;
        // 800 x 480
        if ( maxSize >= 800 ) surfaceType = 3;
        // 854 x 480
        if ( maxSize >= 854 ) surfaceType = 4;
        // qHD - 960 x 540
        if ( maxSize >= 960 ) surfaceType = 6;
        // Large Tablets - 1024 x 600
        if ( maxSize >= 1024 ) surfaceType = 5;
        // Wide screens with at most 720 pixels on the short side
        if ( maxSize >= 1200 && minSize <= 720 ) surfaceType = 7;

        // Set external keyboard flag
        hardKeyboardExposed = keyboardExtended( getResources().getConfiguration() );
        
        // Choose a surface, make sure it is the right size
        switch ( surfaceType ) {
        // Each size type selects its own surface class from a separate package.
        case 1: {
        	Log.v( "RFLib", "Using normal surface" );
        	glSurface = new PMGLSurfaceView( this );
        	break;
        }
        case 3: {
        	Log.v( "RFLib", "Using large surface" );
        	glSurface = new large.dk.progressivemedia.rflib.platform.PMGLSurfaceView( this );
        	break;
        }
        case 4: {
        	Log.v( "RFLib", "Using zallavel surface" );
        	glSurface = new zallavel.dk.progressivemedia.rflib.platform.PMGLSurfaceView( this );
        	break;
        }
        case 5: {
        	Log.v( "RFLib", "Using xlarge surface" );
        	glSurface = new xlarge.dk.progressivemedia.rflib.platform.PMGLSurfaceView( this );
        	break;
        }
        case 6:
        // 960x540 scales exactly to 1280x720
        case 7: {
        	Log.v( "RFLib", "Using qhd surface" );
        	glSurface = new qhd.dk.progressivemedia.rflib.platform.PMGLSurfaceView( this );
        	break;
        }
        }
        
		// Initialise glSurface
		glSurface.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
		glSurface.requestFocus();
		glSurface.setFocusableInTouchMode( true );
		glSurface.setId( 1337 );
		
		// Initialise the glContainer
		glContainer = new RelativeLayout( this );
		glContainer.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
		glContainer.setGravity( Gravity.CENTER );
		// Add the glSurface
		addContainerView( glSurface );
		// Add glContainer
		setContentView( glContainer );
	}
	
	/////////////
	////// General OS Callbacks
	/////////////	
    //-----------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
		// glSurface is null when the activity was not created in landscape, so pausing the surface
		// and the accelerometer only happens when a surface exists.
		if( glSurface != null ) {
			glSurface.onPause();
            AccelerometerListener.pause();
		}
	}
    //-----------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		if( glSurface != null ) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // API 14 calls are reached only through PMVersionAPI14, and only on level 14 or
            // higher.
            if (PMOS.API_LEVEL >= 14) {
				PMVersionAPI14.setSystemUiVisibilityLowProfile(glContainer);
			}
			
			glSurface.onResume();
            AccelerometerListener.resume();
        }
	}

	//-----------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
        super.onDestroy();
    }
	//-----------------------------------------------------------------------------
    public void onStart() 
    {
        super.onStart();
        Log.v( "RFLib", "onStart()" );

        //Initialize Flurry - for offline analytics capture.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// Hide navigation bar
		if (PMOS.API_LEVEL >= 14) {
			PMVersionAPI14.setSystemUiVisibilityLowProfile(glContainer);
		}
    }

    //-----------------------------------------------------------------------------
    public void onStop() 
    {
        super.onStop();
        Log.v( "RFLib", "onStop()" );
        
        //Flurry - offline analytics capture
        FlurryAgent.onEndSession(this);
    }
	//-----------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		hardKeyboardExposed = keyboardExtended( getResources().getConfiguration() );
	}
	//-----------------------------------------------------------------------------
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		glSurface.onActivityResult(requestCode, resultCode, data);
	}
	//-----------------------------------------------------------------------------
    public static boolean hardKeyboardExposed() {
    	// Reads the flag of the current instance, so it is valid only after onCreate has set
    	// instance.
    	return instance.hardKeyboardExposed;
    }
    
    private static boolean isKeyboardHidden(Configuration cfg) {
    	return cfg.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    public static boolean keyboardExtended(Configuration cfg) {

        // Below level 5 only hardKeyboardHidden is consulted.
        if (PMOS.API_LEVEL < 5) { // only supported since API level 5
            return !isKeyboardHidden(cfg);
        }
    	
        // The keyboard counts as extended if either the keyboard or the navigation is not hidden.
        return !isKeyboardHidden(cfg) || !PMVersionWrap.navigationHidden(cfg);
    }

	public static void exit() {
        // View changes and exit are posted to the UI thread, so these static methods can be called
        // from any thread.
        instance.runOnUiThread( new ExitTask() );
	}

    public static void pushGLView() {
        instance.runOnUiThread(new PushGLViewTask());
    }

    public static void pushView( View view ) {
        instance.runOnUiThread( new PushViewTask(view) );
	}

    public static void popView() {
        instance.runOnUiThread(new PopViewTask());
	}

    public static void popView(View view) {
        instance.runOnUiThread( new RemoveViewTask(view) );
    }

    /**
     * Convenience method for adding views to glContainer.
     * Increases view counter and calls addView.
     * Does not execute on UI thread - use methods such as pushView(View) for that.
     */
    void addContainerView(View view) {
        // viewCount tracks the children, so PopViewTask can remove the top one by index.
        glContainer.addView(view);
        view.bringToFront();
        viewCount++;
    }
	
	// Returns true if the game paused flag is true
	public static boolean isGamePaused() {
		return ((PMActivity)instance).glSurface.isPaused();
	}
	
	// Request the game to pause itself. Pause requests are stored as unique identifiers, so calling
	// this function repeatedly with the same parameter will be ignored.
	public static void requestPause( String pauseReason ) {
		// pauseReason must not be null. At most five distinct reasons are held; once all slots are
		// full, a new reason is dropped and does not pause.
		String[] pauseRequests = instance.pauseReasons;
		// Check to see if the request has already been registered
		for( int i = 0; i < pauseRequests.length; i++ )
			if( pauseReason.equals( pauseRequests[ i ] ) )
				return;
		// Register the pause reason
		for( int i = 0; i < pauseRequests.length; i++ ) {
			if( pauseRequests[ i ] == null ) {
				// Every newly stored reason sets the pause again and posts a PauseTask, even if
				// another reason already paused the game.
				pauseRequests[ i ] = pauseReason;
				((PMActivity)instance).glSurface.setPaused( true );
                instance.runOnUiThread(new PauseTask());
				return;
			}
		}
	}
	
	// Request the game to unpause itself. Clears every matching pause reason and
	// unpauses only once no pause reasons remain.
	public static void requestUnpause( String pauseReason ) {
		// A reason that was never registered still unpauses if no other reasons remain. For
		// example, with slots holding only "a", requestUnpause("b") leaves "a" and stays paused.
		String[] pauseRequests = instance.pauseReasons;
		// Find and clear the pause reason
		for( int i = 0; i < pauseRequests.length; i++ ) {
			if( pauseReason.equals( pauseRequests[ i ] ) ) {
				pauseRequests[ i ] = null;
			}
		}
		// If no pause reasons are set, unpause
		for( int i = 0; i < pauseRequests.length; i++ ) {
			if( pauseRequests[ i ] != null )
				return;
		}
		((PMActivity)instance).glSurface.setPaused( false );
        instance.runOnUiThread(new UnpauseTask());
	}

	
	public File getSDCardPath() 
	{
		File path = null;
		if( dk.torlatro.android.PMOS.API_LEVEL >= 8 )
			// Use getExternalFilesDir on API level 8 and above.
			path = PMVersionAPI8.getExternalFilesDir( null );
		else
		{
			// Build the path for older API levels.
			String packageName = instance.getPackageName();
			File externalPath = Environment.getExternalStorageDirectory();
			// The path is built by hand as <external storage>/Android/data/<package>/files.
			path = new File( externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files" );
		}
		return path;
	}
	
	//-----------------------------------------------------
	// Reads from the assets folder
	public synchronized InputStream openReadAsset(String name) throws IOException 
	{
        // Synchronized, so only one thread opens an asset at a time.
        return getAssets().open(name);
    }
	
	// Queues a runnable on the GL thread
	public void queueEventOnGL(Runnable runnable) {
		glSurface.queueEvent(runnable);
	}
}
