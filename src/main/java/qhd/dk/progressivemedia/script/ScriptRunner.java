/*
 * Interprets one script's bytecode, a short array in which each opcode is followed by its own
 * operands. run() executes from a position, changes game globals and sets wait flags, and returns
 * where it stopped; ScriptManager keeps that position in pc and does not call run() again until it
 * has cleared `waiting`. saveState() and loadState() write and read ObjectFlags as a little-endian
 * record through FileStorage. draw() paints the active timeline and an optional random tile grid,
 * then advances TextScroller.
 */
package qhd.dk.progressivemedia.script;

import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.game.TextScroller;
import qhd.dk.progressivemedia.game.GameScreen;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game2.SpriteManager;
import qhd.dk.progressivemedia.game2.KeyframeAnimator;
import qhd.dk.progressivemedia.game2.BodyState;
import qhd.dk.progressivemedia.game2.LevelLoader;

/**
 * Interpreter for one script's bytecode.
 * <p>
 * Tracks the program counter and the wait conditions (timer, dialog, camera move, animation frame,
 * keyframe track, input) that pause execution until they are met.
 * </p>
 */
public final class ScriptRunner {
  /** Shared script variable table. */
  public static int[] variables;
  
  /**
   * Timeline run by opcode 20. While it is non-null, draw() draws it and ScriptManager advances
   * it each update.
   */
  public qhd.dk.progressivemedia.tween.Timeline animation;
  /**
   * Bytecode being run; run() is passed this array by ScriptManager.
   */
  short[] code;
  /**
   * Index of the next opcode; the script is finished once it reaches code.length and no wait is
   * pending.
   */
  int pc;
  /**
   * Cleared by opcode 16 and set or cleared by opcode 52.
   */
  public boolean controlsEnabled;
  /**
   * Set by opcode 21; while false, ScriptManager advances the awaited keyframe track itself by
   * frame time.
   */
  public boolean simulating;
  /**
   * Set by opcode 48; ScriptManager skips the script on key input only while this is true.
   */
  boolean interruptible;
  /**
   * True while any wait is pending; ScriptManager checks the wait fields instead of calling run()
   * until it clears this.
   */
  boolean waiting;
  /**
   * Camera target set by opcodes 14 and 15, already shifted left 16; ScriptManager pans to it when
   * waitMove is set.
   */
  int x;
  int y;
  /**
   * Upper 16 bits of every string ID this runner looks up, taken from the level current when the
   * runner was built.
   */
  private int textGroup;
  /**
   * Absolute FrameTimer time at which the wait ends; 0 means no timed wait.
   */
  long timer;
  /**
   * Elapsed timeline value to wait for; -1 means none.
   */
  int waitFrame;
  /**
   * Set by opcode 33; ScriptManager clears it when the timeline finishes.
   */
  boolean waitTap;
  /**
   * Set by opcodes 19, 28 and 36; cleared when TextScroller reports it has finished or by opcode
   * 29.
   */
  boolean waitDialog;
  /**
   * Set by opcode 16; cleared only after every other wait is clear and Camera.pan reports arrival.
   */
  boolean waitMove;
  /**
   * Set by opcodes 2 and 43; cleared by key 1. While set, the skip key has no effect.
   */
  boolean waitSync;
  /**
   * Keyframe track to wait on; -1 means none.
   */
  int waitTrack;
  boolean gridEnabled = false;

  /**
   * Leaves every field at its Java default, so waitTrack and waitFrame are 0 rather than the -1
   * that means no wait.
   */
  public ScriptRunner() {
  }

  /**
   * Starts at pc 0 with no waits pending, and with simulation, controls and skipping enabled.
   */
  public ScriptRunner(final short[] script) {
    code = script;
    textGroup = qhd.dk.progressivemedia.game.StatTable.getTextGroup(LevelLoader.levelIndex);

    simulating = true;
    controlsEnabled = true;
    interruptible = true;
    waiting = false;
    timer = 0;
    waitTrack = -1;
    waitTap = false;
    waitFrame = -1;
    waitMove = false;
    waitDialog = false;
    waitSync = false;
  }

  /**
   * Code 0 tests a > b, 1 tests a < b, 2 tests a == b, 3 tests a != b; any other code gives false.
   * For example, compare(5, 1, 3) tests 5 < 3 and gives false.
   */
  private static boolean compare( final int a, final int code, final int b ) {
    boolean result = false;

    switch( code ) {
    case 0: 
      if( a > b ) {
        result = true;
      }
      break;
    case 1: 
      if( a < b ) {
        result = true;
      }
      break;
    case 2: 
      if( a == b ) {
        result = true;
      }
      break;
    case 3: 
      if( a != b ) {
        result = true;
      }
      break;
    }

    return result;
  }

  /**
   * Writes the saved values little-endian, followed by the two length-prefixed byte blocks.
   */
  public static void saveState() {
    // Fixed part: five 4-byte ints (20), two flag bytes (22), and two 4-byte length prefixes (30).
    int num = 30;

    if( ObjectFlags.stateBuffer != null ) {
      num += ObjectFlags.stateBuffer.length;
    }

    if( ObjectFlags.flags != null ) {
      num += ObjectFlags.flags.length;
    }

    final byte[] buffer = new byte[num];
    // Least significant byte first; loadState() reads the same offsets back.
    buffer[0] = ( byte )( ObjectFlags.slotIndex & 0xFF );
    buffer[1] = ( byte )( ( ObjectFlags.slotIndex >> 8 ) & 0xFF );
    buffer[2] = ( byte )( ( ObjectFlags.slotIndex >> 16 ) & 0xFF );
    buffer[3] = ( byte )( ( ObjectFlags.slotIndex >> 24 ) & 0xFF );
    buffer[4] = ( byte )( ObjectFlags.count & 0xFF );
    buffer[5] = ( byte )( ( ObjectFlags.count >> 8 ) & 0xFF );
    buffer[6] = ( byte )( ( ObjectFlags.count >> 16 ) & 0xFF );
    buffer[7] = ( byte )( ( ObjectFlags.count >> 24 ) & 0xFF );
    buffer[8] = ( byte )( ObjectFlags.cursor & 0xFF );
    buffer[9] = ( byte )( ( ObjectFlags.cursor >> 8 ) & 0xFF );
    buffer[10] = ( byte )( ( ObjectFlags.cursor >> 16 ) & 0xFF );
    buffer[11] = ( byte )( ( ObjectFlags.cursor >> 24 ) & 0xFF );

    buffer[12] = ( byte )( ObjectFlags.phase & 0xFF );
    buffer[13] = ( byte )( ( ObjectFlags.phase >> 8 ) & 0xFF );
    buffer[14] = ( byte )( ( ObjectFlags.phase >> 16 ) & 0xFF );
    buffer[15] = ( byte )( ( ObjectFlags.phase >> 24 ) & 0xFF );
    buffer[16] = ( byte )( ObjectFlags.selected & 0xFF );
    buffer[17] = ( byte )( ( ObjectFlags.selected >> 8 ) & 0xFF );
    buffer[18] = ( byte )( ( ObjectFlags.selected >> 16 ) & 0xFF );
    buffer[19] = ( byte )( ( ObjectFlags.selected >> 24 ) & 0xFF );

    buffer[20] = ( byte )( ObjectFlags.dirty ? 1 : 0 );
    buffer[21] = ( byte )( ObjectFlags.paused ? 1 : 0 );

    int size = 0;
    // A null block is written with length 0, and loadState() turns length 0 back into null.
    if( ObjectFlags.stateBuffer != null ) {
      size = ObjectFlags.stateBuffer.length;
    }

    buffer[22] = ( byte )( size & 0xFF );
    buffer[23] = ( byte )( ( size >> 8 ) & 0xFF );
    buffer[24] = ( byte )( ( size >> 16 ) & 0xFF );
    buffer[25] = ( byte )( ( size >> 24 ) & 0xFF );

    int offset = 26;

    for( int i = 0; i < size; i++ ) {
      buffer[i + offset] = ObjectFlags.stateBuffer[i];
    }

    offset += size;
    size = 0;

    if( ObjectFlags.flags != null ) {
      size = ObjectFlags.flags.length;
    }

    buffer[offset++] = ( byte )( size & 0xFF );
    buffer[offset++] = ( byte )( ( size >> 8 ) & 0xFF );
    buffer[offset++] = ( byte )( ( size >> 16 ) & 0xFF );
    buffer[offset++] = ( byte )( ( size >> 24 ) & 0xFF );

    for( int i = 0; i < size; i++ ) {
      buffer[i + offset] = ObjectFlags.flags[i];
    }

    qhd.dk.progressivemedia.rflib.storage.FileStorage.writeFile( buffer );
  }

  /**
   * Returns true only when the whole record parses. A short buffer throws out of bounds and gives
   * false, with the fields read before that point already overwritten.
   */
  public static boolean loadState() {
    final byte[] buffer = qhd.dk.progressivemedia.rflib.storage.FileStorage.readSaved();
    boolean result = false;

    if( buffer != null ) {
      result = false;
      try {
        // Each byte sign-extends when shifted, so the mask keeps only its 8 bits. For example,
        // byte -1 shifted left 8 is 0xFFFFFF00, and after & 0xFF00 it is 0xFF00.
        ObjectFlags.slotIndex = ( buffer[0] & 0xFF ) + ( ( buffer[1] << 8 ) & 0xFF00 )
            + ( ( buffer[2] << 16 ) & 0xFF0000 ) + ( ( buffer[3] << 24 ) & 0xFF000000 );
        ObjectFlags.count = ( buffer[4] & 0xFF ) + ( ( buffer[5] << 8 ) & 0xFF00 )
            + ( ( buffer[6] << 16 ) & 0xFF0000 ) + ( ( buffer[7] << 24 ) & 0xFF000000 );
        ObjectFlags.cursor = ( buffer[8] & 0xFF ) + ( ( buffer[9] << 8 ) & 0xFF00 )
            + ( ( buffer[10] << 16 ) & 0xFF0000 ) + ( ( buffer[11] << 24 ) & 0xFF000000 );

        ObjectFlags.phase = ( buffer[12] & 0xFF ) + ( ( buffer[13] << 8 ) & 0xFF00 )
            + ( ( buffer[14] << 16 ) & 0xFF0000 ) + ( ( buffer[15] << 24 ) & 0xFF000000 );
        ObjectFlags.selected = ( buffer[16] & 0xFF ) + ( ( buffer[17] << 8 ) & 0xFF00 )
            + ( ( buffer[18] << 16 ) & 0xFF0000 ) + ( ( buffer[19] << 24 ) & 0xFF000000 );

        int offset = 20;

        // Any byte other than 1 reads as false.
        ObjectFlags.dirty = buffer[offset++] == 1;
        ObjectFlags.paused = buffer[offset++] == 1;

        int size = ( buffer[offset++] & 0xFF ) + ( ( buffer[offset++] << 8 ) & 0xFF00 )
            + ( ( buffer[offset++] << 16 ) & 0xFF0000 ) + ( ( buffer[offset++] << 24 ) & 0xFF000000 );

        ObjectFlags.stateBuffer = null;

        if( size > 0 ) {
          ObjectFlags.stateBuffer = new byte[size];

          for( int i = 0; i < size; i++ ) {
            ObjectFlags.stateBuffer[i] = buffer[i + offset];
          }

          offset += size;
        }

        size = ( buffer[offset++] & 0xFF ) + ( ( buffer[offset++] << 8 ) & 0xFF00 )
            + ( ( buffer[offset++] << 16 ) & 0xFF0000 ) + ( ( buffer[offset++] << 24 ) & 0xFF000000 );

        ObjectFlags.flags = null;

        if( size > 0 ) {
          ObjectFlags.flags = new byte[size];

          for( int i = 0; i < size; i++ ) {
            ObjectFlags.flags[i] = buffer[i + offset];
          }
        }

        result = true;
      }
      catch( final Exception ignored ) {
      }
    }

    return result;
  }

  /**
   * Executes opcodes from {@code sc} until an opcode 0 yields or the script ends; returns the new position.
   * An unknown opcode ends the script, as opcode 18 does.
   */
  public final int run( final short[] script, int sc, final boolean isSkipping ) {
    // Wait opcodes do not leave this loop. Execution goes on to the next opcode 0, and
    // ScriptManager checks the wait only after run() returns.
    while( sc < script.length ) {
      switch( script[sc] )
      {
        default:
          // Jumping to the end makes ScriptManager treat the script as finished once no wait is
          // pending.
          sc = script.length;
          continue;

        // This break leaves the switch, and the break after the switch then leaves the loop, so
        // the opcode 0 is consumed and the position after it is returned.
        case 0:
          ++sc;
          break;

        case 32:
          // Skips the opcode, the count word and that many words; a count of 3 at sc 10 moves to
          // 15.
          sc += script[sc + 1] + 2;
          continue;

        case 33:
          waitTap = true;
          waiting = true;
          ++sc;
          continue;

        case 16:
          waitMove = true;
          waiting = true;
          controlsEnabled = false;
          ++sc;
          continue;

        case 17:
          waitTrack = script[sc + 1];
          waiting = true;
          sc += 2;

          if( isSkipping ) {
            // When skipping, the track is finished at once with a very large time so no wait is
            // left on it.
            KeyframeAnimator.updateTrack( waitTrack, 99999.0F );
          }

          continue;

        case 2:
          waiting = true;
          waitSync = true;
          ++sc;
          continue;

        case 1:
          sc += 2;
          qhd.dk.progressivemedia.rflib.engine.FrameTimer.now();
          waiting = true;
          // The operand is multiplied by 10; an operand of 50 ends the wait 500 FrameTimer units
          // after now.
          timer = qhd.dk.progressivemedia.rflib.engine.FrameTimer.now() + ( script[sc - 1] * 10 );
          continue;

        case 14:
          // Coordinates are scaled by 65536, so an operand of 3 becomes 196608.
          qhd.dk.progressivemedia.camera.Camera.setTarget( script[sc + 1] << 16, script[sc + 2] << 16 );
          x = script[sc + 1] << 16;
          y = script[sc + 2] << 16;
          sc += 3;
          continue;

        case 15:
          x = script[sc + 1] << 16;
          y = script[sc + 2] << 16;
          sc += 3;
          continue;

        case 4:
          KeyframeAnimator.setTargetPoint( script[sc + 1], script[sc + 2], script[sc + 3] );
          sc += 4;
          continue;

        case 8:
          // The first operand indexes variables, and the second is stored as a literal.
          variables[script[sc + 1]] = script[sc + 2];
          sc += 3;
          continue;

        case 9:
          ++variables[script[sc + 1]];
          sc += 2;
          continue;

        case 10:
          int num = script[sc + 3];

          // Operands of 100 and above refer to a variable
          if( num >= 100 ) {
            num = variables[num - 100];
          }

          // A failed test adds the offset in sc+4, which counts from the end of this 5-word
          // instruction. For opcode 10 at sc 20 with offset 6, false goes to 31 and true goes to
          // 25.
          if( !compare( variables[script[sc + 1]], script[sc + 2], num ) ) {
            sc += script[sc + 4];
          }

          sc += 5;
          continue;

        case 3:
          KeyframeAnimator.startTrack( script[sc + 1], script[sc + 2], script[sc + 3], script[sc + 4] );
          sc += 5;
          continue;

        case 5:
          LevelLoader.spawnX = script[sc + 1] << 16;
          LevelLoader.spawnY = script[sc + 2] << 16;
          sc += 3;
          continue;

        case 6:
          // Operands are scaled by 1024.
          LevelLoader.setGravity( script[sc + 1] << 10, script[sc + 2] << 10 );
          sc += 3;
          continue;

        case 7:
          // The operand is read unsigned and divided by 65536, giving a value from 0 up to just
          // under 1; 32768 gives 0.5.
          LevelLoader.damping = ( script[sc + 1] & 0xFFFF ) / 65536.0F;
          sc += 2;
          continue;

        case 12: {
          final String message = "Script: Script State [" + ( int )script[sc + 1] + "][" + ( int )script[sc + 2] + "]";

          if( script[sc + 2] == 1 ) {
            // Sets or clears only bit value 2 of the body's flags. The index is relative to
            // firstLoadedBody.
            BodyState.flags[LevelLoader.firstLoadedBody + script[sc + 1]] |= 2;
          }
          else {
            BodyState.flags[LevelLoader.firstLoadedBody + script[sc + 1]] &= ~2;
          }

          sc += 3;
          continue;
        }

        case 13:
          LevelLoader.loaded = true;
          sc += 2;
          continue;

        case 18:
          sc = script.length;
          continue;

        case 19:
          waitDialog = true;
          waiting = true;
          ++sc;
          continue;

        case 20:
          // The timeline is set to its start pose by applyBackward() and update(0). ScriptManager
          // applies it forward when it finishes and then clears it.
          animation = qhd.dk.progressivemedia.tween.Timeline.load( script[sc + 1] );
          animation.applyBackward();
          animation.update( 0 );
          // Tiles 27 to 30 are the four that draw() draws in the grid.
          qhd.dk.progressivemedia.rflib.texture.TextureManager.loadRange( 27, 4 );

          // Holds the last tile drawn in each grid cell; ScriptManager nulls it when the timeline
          // finishes.
          if( qhd.dk.progressivemedia.effect.IndexBuffer.values == null ) {
            qhd.dk.progressivemedia.effect.IndexBuffer.values = new int[180];
          }

          sc += 2;
          continue;

        case 21:
          simulating = script[sc + 1] == 1;
          sc += 2;
          continue;

        case 23:
          // The first operand indexes stateBuffer, and the second is stored as a byte.
          ObjectFlags.stateBuffer[script[sc + 1]] = ( byte )script[sc + 2];
          sc += 3;
          continue;

        case 24: {
          short value = script[sc + 3];

          // Unlike opcode 10, operands of 100 and above index stateBuffer here, not variables.
          if( value >= 100 ) {
            value = ObjectFlags.stateBuffer[value - 100];
          }

          if( !compare( ObjectFlags.stateBuffer[script[sc + 1]], script[sc + 2], value ) ) {
            sc += script[sc + 4];
          }

          sc += 5;
          continue;
        }

        case 25:
          // The index is relative to firstLoadedBody, as in opcode 12.
          BodyState.kind[LevelLoader.firstLoadedBody + script[sc + 1]] = ( byte )script[sc + 2];
          sc += 3;
          continue;

        case 26:
          // Jumps when the audio state differs from the operand (1 means enabled); the offset
          // counts from the end of this 3-word instruction.
          if( qhd.dk.progressivemedia.rflib.audio.AudioManager.isEnabled() != ( script[sc + 1] == 1 ) ) {
            sc += script[sc + 2];
          }

          sc += 3;
          continue;

        case 27:
          if( qhd.dk.progressivemedia.rflib.engine.Vibration.enabled != ( script[sc + 1] == 1 ) ) {
            sc += script[sc + 2];
          }

          sc += 3;
          continue;

        case 28: {
          // textGroup 1 with text 14 gives 65550. 65552 is text 16 of the same group.
          int textId = ( textGroup << 16 ) + script[sc + 1];
          qhd.dk.progressivemedia.game.EffectTimer.setVisible( textId == 65550 );

          // Text 65550 is replaced by 65552 once the flag is set
          if( textId == 65550 && ObjectFlags.dirty ) {
            textId = 65552;
          }

          // The second operand goes to TextScroller.start(), and the runner then waits for the
          // text to finish.
          TextScroller.start( qhd.dk.progressivemedia.rflib.util.StringTable.getString( textId ), script[sc + 2] );
          waitDialog = true;
          waiting = true;
          sc += 3;
          continue;
        }

        case 29:
          TextScroller.reset();
          waitDialog = false;
          ++sc;
          continue;

        case 30:
          qhd.dk.progressivemedia.rflib.audio.AudioManager.setEnabled( script[sc + 1] == 1 );
          sc += 2;
          continue;

        case 31:
          qhd.dk.progressivemedia.rflib.engine.Vibration.enabled = script[sc + 1] == 1;
          sc += 2;
          continue;

        case 34:
          sc += 2;
          continue;

        case 36:
          // Same as opcode 28 without the EffectTimer and flag handling of text 14.
          TextScroller.start( qhd.dk.progressivemedia.rflib.util.StringTable.getString( ( textGroup << 16 ) + script[sc + 1] ), script[sc + 2] );
          waitDialog = true;
          waiting = true;
          sc += 3;
          continue;

        case 37: {
          int value = script[sc + 2];

          if( value >= 100 ) {
            value = variables[value - 100];
          }

          // Compares GameScreen.extraCount; the offset in sc+3 counts from the end of this 4-word
          // instruction.
          if( !compare( GameScreen.extraCount, script[sc + 1], value ) ) {
            sc += script[sc + 3];
          }

          sc += 4;
          continue;
        }

        case 38:
          // Only the second operand is used; it is stored in Kart.look and played.
          SoundEffects.playById( qhd.dk.progressivemedia.game2.Kart.look = script[sc + 2] );
          sc += 3;
          continue;

        case 39:
          SpriteManager.switchToAlt( script[sc + 1] );
          sc += 2;
          continue;

        case 40:
          gridEnabled = script[sc + 1] == 1;
          sc += 2;
          continue;

        case 41: {
          final short value = script[sc + 2];

          // Compares count + 1 with a literal, with no variable lookup for operands of 100 and
          // above.
          if( !compare( ObjectFlags.count + 1, script[sc + 1], value ) ) {
            sc += script[sc + 3];
          }

          sc += 4;
          continue;
        }

        case 42:
          // While skipping, nothing here runs. Otherwise only sub-code 2 acts: it resets the
          // flags, saves state and starts effect 1.
          if( !isSkipping ) {
            switch( script[sc + 1] ) {
            case 2:
              ObjectFlags.reset();
              qhd.dk.progressivemedia.rflib.storage.StateSerializer.save();
              qhd.dk.progressivemedia.effect.EffectPlayer.start( 1, 0 );
              break;
            default:
              break;
            }
          }

          sc += 2;
          continue;

        case 43:
          TextScroller.start( qhd.dk.progressivemedia.rflib.util.StringTable.getString( ( textGroup << 16 ) + script[sc + 1] ), script[sc + 2] );
          // Like opcode 36, but it waits for key 1 instead of for the text to end, which also
          // blocks skipping while it waits.
          waitSync = true;
          waiting = true;
          sc += 3;
          continue;

        case 45:
          LevelLoader.levelStarting = script[sc + 1] == 1;
          sc += 2;
          continue;

        case 46:
          // Sets the bit numbered by the operand; 3 ORs in 8.
          ObjectFlags.cursor |= 1 << script[sc + 1];
          sc += 2;
          continue;

        case 47:
          waiting = true;
          // ScriptManager ends this wait once the timeline's elapsed value reaches it, or at once
          // when no timeline is set.
          waitFrame = script[sc + 1];
          sc += 2;
          continue;

        case 48:
          interruptible = script[sc + 1] == 1;
          sc += 2;
          continue;

        case 49: {
          final boolean enabled = script[sc + 2] == 1;
          // The index is relative to firstLoadedLink.
          qhd.dk.progressivemedia.game2.Bodies.active[LevelLoader.firstLoadedLink + script[sc + 1]] = enabled;
          sc += 3;
          continue;
        }

        case 50:
          KeyframeAnimator.setActive( script[sc + 1], script[sc + 2] == 1 );
          sc += 3;
          continue;

        case 51:
          KeyframeAnimator.setLooping( script[sc + 1], script[sc + 2] == 1 );
          sc += 3;
          continue;

        case 52:
          controlsEnabled = script[sc + 1] == 1;
          sc += 2;
          continue;
      }

      break;
    }

    return sc;
  }

  public final void draw() {
    int index = 0;
    final int tileSize = 58;

    if( animation != null ) {
      qhd.game.Primitives.setColorPacked( 0 );
      qhd.game.Primitives.fillScreen();

      animation.draw();

      if( gridEnabled ) {
        int index1;
        // Rows are drawn at y = 0, 58, … 522, so there are 10 rows.
        for( int y = 0; y <= 540; y += tileSize ) {
          // A random start offset per row staggers the columns.
          for( int x = -qhd.dk.progressivemedia.rflib.util.SeedRandom.nextByte() % 30; x <= 960; x += tileSize ) {
            // Pick a tile differing from the one drawn here last time
            for( index1 = qhd.dk.progressivemedia.rflib.util.SeedRandom.nextByte() % 4; index1 == qhd.dk.progressivemedia.effect.IndexBuffer.values[index]; index1 = qhd.dk.progressivemedia.rflib.util.SeedRandom.nextByte() % 4 ) {
            }
            qhd.dk.progressivemedia.effect.IndexBuffer.values[index] = index1;
            // Maps the choice 0 to 3 onto tiles 27 to 30.
            index1 += 27;

            qhd.dk.progressivemedia.rflib.texture.TextureManager.drawRotated( index1, x, y );
            ++index;
          }
        }
      }
    }

    // Runs on every draw, whether or not a timeline is set.
    TextScroller.update();
  }
}
