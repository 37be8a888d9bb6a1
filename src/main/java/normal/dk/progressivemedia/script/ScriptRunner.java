/*
 * Interprets a script as a flat short array of opcodes, each followed by a fixed number of
 * operands, and drives game systems such as paths, camera, flags, sound, text and animations from
 * it. execute runs from a cursor until opcode 0 yields or the code ends. Wait opcodes set
 * needsUpdate plus a wait field, and ScriptManager polls those fields before it calls execute
 * again. In skip mode, waits still get set, but path waits are forced to finish and opcode 42 does
 * nothing. draw renders the current animation, an optional random tile grid and the scrolling
 * text.
 */
package normal.dk.progressivemedia.script;

import normal.util.MathUtil;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.GameScene;
import normal.dk.progressivemedia.game.HudOverlay;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.game.Stats;
import normal.dk.progressivemedia.game.TextScroller;
import normal.dk.progressivemedia.animation.SpriteAnimation;
import normal.dk.progressivemedia.effects.SharedInts;
import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.effects2.Bodies;
import normal.dk.progressivemedia.effects2.LevelLoader;
import normal.dk.progressivemedia.effects2.PathManager;
import normal.dk.progressivemedia.effects2.Projectiles;
import normal.dk.progressivemedia.effects2.SpriteManager;
import normal.dk.progressivemedia.effects2.Walker;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.rflib.sound.AudioManager;
import normal.dk.progressivemedia.rflib.storage.GameStateSaver;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.timing.FrameTimeAverager;
import normal.dk.progressivemedia.rflib.timing.VibrationHelper;
import normal.dk.progressivemedia.rflib.util.LcgRandom;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.util.Screen;

public final class ScriptRunner {

   /**
    * Script variable slots shared by all runners; opcodes 8, 9 and 10 index it directly with
    * operand values.
    */
   public static int[] variables;
   int posX;
   int posY;
   public SpriteAnimation animation;
   int cursor;
   public boolean enabled;
   public boolean running;
   boolean skippable;
   boolean needsUpdate;
   long waitUntil;
   int pendingId;
   boolean waitingForMove;
   int waitFrame;
   boolean waitFlag;
   boolean waitingForDialog;
   boolean waitingForKey;
   private int baseId;
   boolean showGrid;
   short[] code;


   public ScriptRunner() {
   }

   public ScriptRunner(short[] script) {
      this.baseId = -1;
      this.showGrid = false;
      this.code = script;
      // baseId holds the text group of the current level; dialog opcodes build string ids as
      // baseId shifted left 16 plus an entry number.
      this.baseId = Stats.getTextGroup(LevelLoader.levelId);
      this.enabled = true;
      this.running = true;
      this.skippable = true;
      this.needsUpdate = false;
      this.waitUntil = 0L;
      this.pendingId = -1;
      this.waitingForMove = false;
      this.waitFrame = -1;
      this.waitFlag = false;
      this.waitingForDialog = false;
      this.waitingForKey = false;
   }

   public static int randomInt(int max) {
      // max must be non-zero or the remainder throws; the result lies between 0 and max-1.
      return MathUtil.abs(nextRandomInt()) % max;
   }

   public static int randomRange(int min, int max) {
      // Needs max greater than min; for min 5 and max 8 the result is 5, 6 or 7.
      return MathUtil.abs(nextRandomInt()) % (max - min) + min;
   }

   // op: 0 greater, 1 less, 2 equal, 3 not equal
   private static boolean compare(int left, int op, int right) {
      boolean result = false;
      switch(op) {
      case 0:
         if(left > right) {
            result = true;
         }
         break;
      case 1:
         if(left < right) {
            result = true;
         }
         break;
      case 2:
         if(left == right) {
            result = true;
         }
         break;
      case 3:
         if(left != right) {
            result = true;
         }
      }

      return result;
   }

   public static float randomFloat() {
      return LcgRandom.nextShort() / 65535.0F;
   }

   private static int nextRandomInt() {
      // Builds a 32-bit value from two 16-bit draws, the first in the high half.
      return (LcgRandom.nextShort() << 16) + LcgRandom.nextShort();
   }

   // Runs opcodes from the cursor until a yield (opcode 0) or the end of the script; returns the new cursor.
   // Operands of 100 or more in comparisons refer to a variable slot instead of a literal.
   public final int execute(short[] script, int cursor, boolean skipMode) {
      while(cursor < script.length) {
         switch(script[cursor]) {
         default:
            // An unknown opcode ends the script by moving the cursor to the end.
            cursor = script.length;
            break;
         case 0:
            // Yield: returns the cursor past the 0, so the next execute call continues from there.
            return cursor + 1;
         case 1:
            FrameTimeAverager.now();
            this.needsUpdate = true;
            // The delay operand is scaled by 10; an operand of 50 waits until now() has moved on
            // by 500.
            this.waitUntil = FrameTimeAverager.now() + (long)(script[cursor + 1] * 10);
            cursor += 2;
            break;
         case 2:
            this.needsUpdate = true;
            this.waitingForKey = true;
            ++cursor;
            break;
         case 3:
            PathManager.activate(script[cursor + 1], script[cursor + 2], script[cursor + 3], script[cursor + 4]);
            cursor += 5;
            break;
         case 4:
            PathManager.moveObject(script[cursor + 1], script[cursor + 2], script[cursor + 3]);
            cursor += 4;
            break;
         case 5:
            // Tile coordinates are shifted left 16, so 3 becomes 196608.
            LevelLoader.startX = script[cursor + 1] << 16;
            LevelLoader.startY = script[cursor + 2] << 16;
            cursor += 3;
            break;
         case 6:
            LevelLoader.setDirection(script[cursor + 1] << 10, script[cursor + 2] << 10);
            cursor += 3;
            break;
         case 7:
            // The operand is read as unsigned and turned into a fraction of 65536, so 32768 gives
            // 0.5.
            LevelLoader.baseFriction = (float)(script[cursor + 1] & '\uffff') / 65536.0F;
            cursor += 2;
            break;
         case 8:
            variables[script[cursor + 1]] = script[cursor + 2];
            cursor += 3;
            break;
         case 9:
            ++variables[script[cursor + 1]];
            cursor += 2;
            break;
         case 10:
            // Layout is variable slot, op, right operand, skip count. A right operand of 100 or
            // more reads variables[right-100], so 103 compares against variables[3].
            int right = script[cursor + 3];
            if(right >= 100) {
               right = variables[right - 100];
            }

            if(!compare(variables[script[cursor + 1]], script[cursor + 2], right)) {
               // When the test fails, the skip count is added to the 5-word instruction length, so
               // a count of 4 jumps over the next 4 shorts.
               cursor += script[cursor + 4];
            }

            cursor += 5;
            break;
         case 12:
            String stateMessage = "Script: Script State [" + script[cursor + 1] + "][" + script[cursor + 2] + "]";
            if(script[cursor + 2] == 1) {
               // Body indices are offset by LevelLoader.objectCount. A value of 1 sets bit 2 in
               // the flags, and any other value clears it, since -3 is every bit except 2.
               Bodies.flags[LevelLoader.objectCount + script[cursor + 1]] |= 2;
            } else {
               Bodies.flags[LevelLoader.objectCount + script[cursor + 1]] &= -3;
            }

            cursor += 3;
            break;
         case 13:
            LevelLoader.dirty = true;
            cursor += 2;
            break;
         case 14:
            Camera.setTarget(script[cursor + 1] << 16, script[cursor + 2] << 16);
            this.posX = script[cursor + 1] << 16;
            // Also stores the target as the position that a later opcode 16 waits for the camera
            // to reach.
            this.posY = script[cursor + 2] << 16;
            cursor += 3;
            break;
         case 15:
            this.posX = script[cursor + 1] << 16;
            this.posY = script[cursor + 2] << 16;
            cursor += 3;
            break;
         case 16:
            this.waitFlag = true;
            this.needsUpdate = true;
            // Sets waitFlag, which makes ScriptManager wait until Camera.moveTo(posX, posY)
            // succeeds, and clears running.
            this.running = false;
            ++cursor;
            break;
         case 17:
            this.pendingId = script[cursor + 1];
            this.needsUpdate = true;
            cursor += 2;
            if(skipMode) {
               // When skipping, the path is pushed to its end, so the wait ends on the next poll.
               PathManager.advance(this.pendingId, 99999.0F);
            }
            break;
         case 18:
            cursor = script.length;
            break;
         case 19:
            this.waitingForDialog = true;
            this.needsUpdate = true;
            ++cursor;
            break;
         case 20:
            this.animation = SpriteAnimation.create(script[cursor + 1]);
            // The animation is applied backward and updated at time 0 to set its start state. Tile
            // sprites 27 to 30 are loaded, and the 126-int buffer is created for draw()'s grid.
            this.animation.applyBackward();
            this.animation.update(0);
            SpriteStore.loadRange(27, 4);
            if(SharedInts.values == null) {
               SharedInts.values = new int[126];
            }

            cursor += 2;
            break;
         case 21:
            this.enabled = script[cursor + 1] == 1;
            cursor += 2;
            break;
         case 23:
            FlagTable.slotFlags[script[cursor + 1]] = (byte)script[cursor + 2];
            cursor += 3;
            break;
         case 24:
            short flagRight = script[cursor + 3];
            if(flagRight >= 100) {
               // Flags are bytes, so a right operand of 100 or more reads
               // FlagTable.slotFlags[right-100] instead of a variable.
               flagRight = FlagTable.slotFlags[flagRight - 100];
            }

            if(!compare(FlagTable.slotFlags[script[cursor + 1]], script[cursor + 2], flagRight)) {
               cursor += script[cursor + 4];
            }

            cursor += 5;
            break;
         case 25:
            Bodies.types[LevelLoader.objectCount + script[cursor + 1]] = (byte)script[cursor + 2];
            cursor += 3;
            break;
         case 26:
            // Branches over the skip count when the audio state differs from the operand (1 means
            // enabled).
            if(AudioManager.isEnabled() != (script[cursor + 1] == 1)) {
               cursor += script[cursor + 2];
            }

            cursor += 3;
            break;
         case 27:
            if(VibrationHelper.enabled != (script[cursor + 1] == 1)) {
               cursor += script[cursor + 2];
            }

            cursor += 3;
            break;
         case 28:
            int stringId = (this.baseId << 16) + script[cursor + 1];
            // 65550 is group 1, entry 14 under the baseId<<16 packing. That string turns the HUD
            // overlay on, and once FlagTable.ready is set, entry 16 of the group is shown instead.
            HudOverlay.setActive(stringId == 65550);
            if(stringId == 65550 && FlagTable.ready) {
               stringId = 65552;
            }

            TextScroller.start(StringTable.getString(stringId), script[cursor + 2]);
            this.waitingForDialog = true;
            this.needsUpdate = true;
            cursor += 3;
            break;
         case 29:
            TextScroller.reset();
            this.waitingForDialog = false;
            ++cursor;
            break;
         case 30:
            AudioManager.setEnabled(script[cursor + 1] == 1);
            cursor += 2;
            break;
         case 31:
            VibrationHelper.enabled = script[cursor + 1] == 1;
            cursor += 2;
            break;
         case 32:
            // Unconditional jump: the offset counts from the end of this 2-word instruction.
            cursor += script[cursor + 1] + 2;
            break;
         case 33:
            this.waitingForMove = true;
            this.needsUpdate = true;
            ++cursor;
            break;
         case 34:
            // Takes one operand and has no effect.
            cursor += 2;
            break;
         case 36:
            TextScroller.start(StringTable.getString((this.baseId << 16) + script[cursor + 1]), script[cursor + 2]);
            this.waitingForDialog = true;
            this.needsUpdate = true;
            cursor += 3;
            break;
         case 37:
            int bonusRight = script[cursor + 2];
            if(bonusRight >= 100) {
               bonusRight = variables[bonusRight - 100];
            }

            // Operand order here is op, right operand, skip count; the left side is always
            // GameScene.bonusCount.
            if(!compare(GameScene.bonusCount, script[cursor + 1], bonusRight)) {
               cursor += script[cursor + 3];
            }

            cursor += 4;
            break;
         case 38:
            // Only the operand at cursor+2 is used: it is stored as Walker.frameIndex and also
            // played as the sound effect.
            SoundEffects.playEffect(Walker.frameIndex = script[cursor + 2]);
            cursor += 3;
            break;
         case 39:
            SpriteManager.switchToAlternate(script[cursor + 1]);
            cursor += 2;
            break;
         case 40:
            this.showGrid = script[cursor + 1] == 1;
            cursor += 2;
            break;
         case 41:
            short target = script[cursor + 2];
            // Compares FlagTable.index+1 against a literal; no variable lookup is done here.
            if(!compare(FlagTable.index + 1, script[cursor + 1], target)) {
               cursor += script[cursor + 3];
            }

            cursor += 4;
            break;
         case 42:
            if(!skipMode) {
               // Skipped entirely in skip mode. Only subcommand 2 acts: it resets the flag table,
               // saves the game state and starts timeline 1.
               switch(script[cursor + 1]) {
               case 2:
                  FlagTable.reset();
                  GameStateSaver.saveState();
                  Timeline.start(1, 0);
               }
            }

            cursor += 2;
            break;
         case 43:
            TextScroller.start(StringTable.getString((this.baseId << 16) + script[cursor + 1]), script[cursor + 2]);
            this.waitingForKey = true;
            this.needsUpdate = true;
            cursor += 3;
            break;
         case 45:
            LevelLoader.firstLoad = script[cursor + 1] == 1;
            cursor += 2;
            break;
         case 46:
            // Sets one bit of lastIndex; an operand of 3 ORs in 8.
            FlagTable.lastIndex |= 1 << script[cursor + 1];
            cursor += 2;
            break;
         case 47:
            this.needsUpdate = true;
            // Waits until the current animation's time reaches this frame, or until there is no
            // animation.
            this.waitFrame = script[cursor + 1];
            cursor += 2;
            break;
         case 48:
            this.skippable = script[cursor + 1] == 1;
            cursor += 2;
            break;
         case 49:
            boolean alive = script[cursor + 2] == 1;
            // Projectile indices are offset by LevelLoader.projectileBase.
            Projectiles.alive[LevelLoader.projectileBase + script[cursor + 1]] = alive;
            cursor += 3;
            break;
         case 50:
            PathManager.setActive(script[cursor + 1], script[cursor + 2] == 1);
            cursor += 3;
            break;
         case 51:
            PathManager.setBounce(script[cursor + 1], script[cursor + 2] == 1);
            cursor += 3;
            break;
         case 52:
            this.running = script[cursor + 1] == 1;
            cursor += 2;
         }
      }

      return cursor;
   }

   public final void draw() {
      int slot = 0;
      if(this.animation != null) {
         Screen.setColor(0);
         Screen.fillScreen();
         this.animation.drawAll();
         if(this.showGrid) {
            // Rows step 39 from y 0 to 312, which gives 9 rows. Each row starts at a random x
            // offset and has up to 13 columns, so 117 slots fit the 126-int buffer.
            for(int y = 0; y <= 320; y += 39) {
               for(int x = -(LcgRandom.nextByte() % 30); x <= 480; x += 39) {
                  // pick a tile different from the one drawn in this slot last time
                  int tile;
                  // Redraws until the tile differs from the one last drawn in this slot; with 4
                  // choices there are always 3 others to pick.
                  for(tile = LcgRandom.nextByte() % 4; tile == SharedInts.values[slot]; tile = LcgRandom.nextByte() % 4) {
                     ;
                  }

                  SharedInts.values[slot] = tile;
                  // Moves the 0-3 choice onto sprites 27-30, the range loaded by opcode 20.
                  tile += 27;
                  SpriteStore.drawSpriteAt(tile, x, y);
                  ++slot;
               }
            }
         }
      }

      // Text is drawn whether or not an animation is active.
      TextScroller.draw();
   }
}
