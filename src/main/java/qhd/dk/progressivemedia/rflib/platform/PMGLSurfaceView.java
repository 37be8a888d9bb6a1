/*
 * Runs the game on an OpenGL surface. The constructor fits a 960x540 area into a virtual
 * resolution, fixes the surface to that size and starts audio once. onDrawFrame moves the static
 * gameState from 0 (clear to black) to 1 (reset input, init the loop and sine table) to 3. From
 * then on, each frame calls TouchInput.update and GameLoop.update until the loop reports done or
 * the view is paused, and it exits the activity when a step is -1. Key and touch input are ignored
 * until gameState passes 1. Pause and resume forward to music, audio, sound effects and the frame
 * timer.
 */
package qhd.dk.progressivemedia.rflib.platform;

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

import qhd.dk.progressivemedia.rflib.audio.AudioManager;
import qhd.dk.progressivemedia.rflib.audio.SoundEffects;
import qhd.dk.progressivemedia.rflib.gl.GlState;
import qhd.dk.progressivemedia.rflib.engine.FrameTimer;
import qhd.dk.progressivemedia.rflib.engine.GameLoop;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.input.TouchInput;
import qhd.dk.progressivemedia.rflib.util.SinTable;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.screen.LevelCompleteScreen;

public class PMGLSurfaceView
  extends PMGLSurface
{
  /**
   * Static, like gameState, so a view built after startup reuses the size computed by the first
   * one; the constructor only recomputes it while gameState is 0.
   */
  private static int virtualWidth, virtualHeight;
  private boolean paused;
  /**
   * 0 before the first frame, 1 after it, 3 once initialized; no code here sets 2.
   */
  private static int gameState = 0;

  public PMGLSurfaceView(Context context)
  {
    super(context);

    setEGLConfigChooser(true);
    setRenderer(this);

    PMOS.determineAPI();

    if(gameState == 0)
    {
        final DisplayMetrics metrics = new DisplayMetrics();
        PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A 1280x800 display gives scale 1.333 and scaley 1.481, so 1.333 is kept: virtual
        // 960x600, offsetY 30, touch scale 0.75.
        float scale = metrics.widthPixels / 960.f;
        float scaley = metrics.heightPixels / 540.f;
        // Taking the smaller factor keeps the whole 960x540 area visible; the other axis gets the
        // spare virtual pixels.
        if(scale > scaley)
        {
            scale = scaley;
        }
        virtualWidth = Math.round(metrics.widthPixels / scale);
        virtualHeight = Math.round(metrics.heightPixels / scale);
        // Offsets center the 960x540 area inside the virtual surface, and TouchInput.scale
        // converts display pixels to virtual pixels.
        TouchInput.offsetX = (virtualWidth - 960) / 2;
        TouchInput.offsetY = (virtualHeight - 540) / 2;
        TouchInput.scale = 1.f / scale;
    }

    // The surface buffer is the virtual size and is stretched to the display.
    getHolder().setFixedSize(virtualWidth, virtualHeight);

    if(gameState == 0)
    {
      AudioManager.init();
    }
  }

  @Override
  public boolean isPaused()
  {
    return this.paused;
  }

  @Override
  public void onActivityDestroy()
  {
    AudioManager.destroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
  }

  @Override
  public void onDrawFrame(GL10 gl)
  {
    if (!this.paused)
      GlState.clear();

    switch(gameState)
    {
      // The first frame only clears to black; initialization runs on the next frame.
      case 0:
        gameState = 1;
        qhd.dk.progressivemedia.rflib.texture.Renderer.setColor(0, 0, 0);
        qhd.dk.progressivemedia.rflib.texture.Renderer.clearScreen();
        break;
      case 1:
        TouchInput.reset();
        GameLoop.init();
        SinTable.init();
        // Because gameState is now above 1, the update loop below also runs on this same frame.
        gameState = 3;
        break;
    }

    if(gameState > 1)
    {
      boolean gameLoopDone = false;
      
      // Several game updates can run inside one draw call; setting paused ends the loop early.
      while((!gameLoopDone) && (!this.paused))
      {
        TouchInput.update();
        
        gameLoopDone = GameLoop.update();
        
        // A step of -1 ends the app, and return skips any further updates.
        if((GameLoop.targetStep == -1) || (GameLoop.currentStep == -1))
        {
          PMActivity.exit();
          return;
        }
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Keys are consumed and not forwarded until initialization has run.
    if(gameState <= 1)
    {
      return true;
    }
    
    // Search is consumed on key down and menu on key up, so KeyState still receives the other half
    // of each.
    if(keyCode == KeyEvent.KEYCODE_SEARCH)
    {
      return true;
    }

    return KeyState.onKeyDown(event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if(gameState <= 1)
    {
      return true;
    }
    
    if(keyCode == KeyEvent.KEYCODE_MENU)
    {
      return true;
    }
    return KeyState.onKeyUp(event);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    MusicPlayer.pause();
    // Level-complete screen is started with 0 only when pausing at step 0 and it is not already
    // showing.
    if((GameLoop.currentStep == 0) && (!LevelCompleteScreen.isActive()))
    {
      LevelCompleteScreen.start(0);
    }
    AudioManager.pause();
    SoundEffects.pauseAll();
    FrameTimer.pause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    SoundEffects.resumeAll();
    AudioManager.resume();
    FrameTimer.resume();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
    qhd.dk.progressivemedia.rflib.texture.Renderer.screenWidth = width;
    qhd.dk.progressivemedia.rflib.texture.Renderer.screenHeight = height;
    GlState.resetState();
    qhd.dk.progressivemedia.rflib.texture.Renderer.beginFrame();
    GlState.enter2D();
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    GlState.resetState();
    // Once running, a new surface unloads all textures; Renderer.init runs only while gameState is
    // below 3.
    if(gameState == 3)
    {
      TextureManager.unloadAll();
    }
    else
    {
      qhd.dk.progressivemedia.rflib.texture.Renderer.init();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (gameState > 1)
    {
      TouchInput.onTouch(event);
      // Below API level 5, each handled touch sleeps 10 ms; an interrupt just ends the sleep.
      if(PMOS.API_LEVEL < 5)
      {
        try
        {
          Thread.sleep(10);
        }
        catch(InterruptedException localInterruptedException)
        {
        }
      }
    }

    // Every touch is reported as consumed, even before initialization.
    return true;
  }

  @Override
  public void setPaused(boolean paused)
  {
    this.paused = paused;
  }
}
