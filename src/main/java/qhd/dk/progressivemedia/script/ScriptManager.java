package qhd.dk.progressivemedia.script;

import qhd.dk.progressivemedia.game.TextScroller;
import qhd.dk.progressivemedia.game2.KeyframeAnimator;

/**
 * Manager for game scripts.
 * <p>
 * Keeps a queue of running scripts, updates the head of the queue, skips it on input, and moves on to the next script.
 * </p>
 */
public final class ScriptManager {
  /** All available scripts (indexed). */
  public static short[][] scripts;
  /** Currently running script instances (queue). */
  public static ScriptRunner[] runners;

  /**
   * Starts a script by index (appends to list).
   */
  public static void startScript( final int index ) {
    // The index must be within scripts. The script is queued behind any running ones, not started
    // at once.
    add( scripts[index] );
  }

  public static void add( final short[] code ) {
    final ScriptRunner runner = new ScriptRunner( code );
    int i;

    // Scripts are only queued while Kart.state is non-zero. When every slot is full, the new
    // script is dropped.
    if( qhd.dk.progressivemedia.game2.Kart.state != 0 ) {
      for( i = 0; i < runners.length; ++i ) {
        if( runners[i] == null ) {
          runners[i] = runner;
          break;
        }
      }
    }
  }

  /**
   * Updates the active script at the head of the queue.
   */
  public static boolean update() {
    boolean result = false;

    if( runners[0] == null ) {
      result = false;
    }
    else {
      boolean isFinished = false;
      final ScriptRunner script = runners[0];
      final long now = qhd.dk.progressivemedia.rflib.engine.FrameTimer.now();

      if( script.animation != null ) {
        // A true result means the timeline has ended. The final state is applied and the grid
        // buffer is released so the next opcode 20 reallocates it.
        if( script.animation.update( ( int )qhd.game.FrameTimeClamp.get() ) ) {
          script.animation.applyForward();

          qhd.dk.progressivemedia.effect.IndexBuffer.values = null;
          script.gridEnabled = false;
          script.animation = null;
          script.waitTap = false;
        }
      }

      if( script.waiting ) {
        // Tested before this frame's conditions are cleared, so resuming happens at the earliest
        // one frame after the last wait ends.
        if( script.waitTap || script.waitDialog || script.waitSync || ( script.timer != 0 )
            || ( script.waitFrame != -1 ) || ( script.waitTrack >= 0 ) ) {
          // Still waiting
        }
        else {
          // The camera move starts only after the other waits clear. The pause lasts until pan
          // reports true.
          if( !( script.waitMove ) || qhd.dk.progressivemedia.camera.Camera.pan( script.x, script.y ) ) {
            script.waiting = false;
            script.waitMove = false;
          }
        }

        if( script.timer != 0 ) {
          if( script.timer < now ) {
            script.timer = 0;
          }
        }

        // Only key mask 1 releases a sync wait. While it is set, the skip below is disabled.
        if( script.waitSync && qhd.dk.progressivemedia.rflib.input.KeyState.isPressed( 1 ) ) {
          script.waitSync = false;
        }

        if( script.waitDialog ) {
          if( TextScroller.isFinished() ) {
            script.waitDialog = false;
          }
        }

        if( script.waitFrame != -1 ) {
          if( ( script.animation == null ) || ( script.animation.getElapsed() >= script.waitFrame ) ) {
            script.waitFrame = -1;
          }
        }

        if( script.waitTrack >= 0 ) {
          // When the script is not simulating, the track is advanced here by clock time.
          if( !script.simulating ) {
            KeyframeAnimator.updateTrack( script.waitTrack, ( int )qhd.game.FrameTimeClamp.get() );
          }

          if( !KeyframeAnimator.isActive( script.waitTrack ) ) {
            script.waitTrack = -1;
          }
        }

      }
      else {
        script.pc = script.run( script.code, script.pc, false );
      }

      // Skipping needs the script to be interruptible and either unfinished or still paused.
      if( ( script.pc < script.code.length || script.waiting )
          && script.interruptible && !script.waitSync
          && qhd.dk.progressivemedia.rflib.input.KeyState.isPressed( 4096 ) ) {
        // Skip: finish the wait sprite and run the rest of the script at once
        if( script.waitTrack >= 0 ) {
          KeyframeAnimator.updateTrack( script.waitTrack, 99999.0F );
        }

        // Runs every remaining opcode, including ones after yields, with isSkipping set.
        while( script.pc < script.code.length ) {
          script.pc = script.run( script.code, script.pc, true );
        }

        script.waiting = false;
        script.animation = null;
        script.gridEnabled = false;
      }

      final ScriptRunner head = runners[0];

      // A script is done only when its code is exhausted and no wait is pending.
      if( ( head.pc >= head.code.length ) && !head.waiting ) {
        isFinished = true;
      }

      if( isFinished ) {
        // Shifts the queue left so the next script becomes the head on the following update.
        for( int i = 1; i < runners.length; ++i ) {
          runners[i - 1] = runners[i];
        }
        runners[runners.length - 1] = null;

        TextScroller.reset();
      }

      result = true;
    }

    return result;
  }
}
