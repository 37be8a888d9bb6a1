/*
 * Shows the control choice screen and stores the player's pick. One button sets ObjectFlags.dirty
 * to true (logged as tilt) and the other sets it to false (logged as keys); each then saves state
 * and starts the next transition. setMode decides that transition: mode 1 leads to effect 1, and
 * any other mode leads to effect 4 with a value derived from ObjectFlags.count. The background
 * scrolls with tiltTime, which only advances while no effect is running.
 */
package qhd.dk.progressivemedia.screen;

import com.flurry.android.FlurryAgent;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.game.SpriteTable;
import qhd.dk.progressivemedia.game.StatTable;
import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.storage.StateSerializer;
import qhd.dk.progressivemedia.rflib.util.StringTable;
import qhd.game.Text;
import qhd.game.FrameTimeClamp;

public final class ControlsMenu {
   private static boolean keysOnly;
   private static float tiltTime;

   public static void update() {
      // While EffectPlayer.update() returns true, input is ignored, so a choice cannot start a
      // second transition part way through one.
      if(!EffectPlayer.update()) {
         tiltTime += FrameTimeClamp.get();
         if(KeyState.isPressed(-2147483647)) {
            SoundEffects.playSlotFourteen();
            ObjectFlags.dirty = true;
            StateSerializer.save();
            FlurryAgent.logEvent("Controls: Tilt");
            if(keysOnly) {
               EffectPlayer.start(1, 0);
            } else {
               EffectPlayer.start(4, StatTable.getTens(ObjectFlags.count));
            }
         }

         if(KeyState.isPressed(-2147483646)) {
            SoundEffects.playSlotFourteen();
            ObjectFlags.dirty = false;
            StateSerializer.save();
            FlurryAgent.logEvent("Controls: Keys");
            if(keysOnly) {
               EffectPlayer.start(1, 0);
            } else {
               EffectPlayer.start(4, StatTable.getTens(ObjectFlags.count));
            }
         }
      }

   }

   public static void setMode(int mode) {
      SpriteTable.loadSprite(11);
      if(mode == 1) {
         keysOnly = true;
      } else {
         keysOnly = false;
      }

   }

   public static void draw() {
      // The offset wraps every 768 units: for example, tiltTime 3000 gives 900 % 768 = 132, which
      // is drawn at x = -132.
      GameMath.drawTiledBackground(-(float)((int)(0.3F * tiltTime) % 768), 0.0F);
      Text.drawWrappedText(96.0F, 81.0F, 768.0F, 540.0F, StringTable.getString(4063239), 0, 9999, true);
      // Each button sprite is drawn with the same key code that update() tests, and its caption is
      // drawn below it.
      GameMath.drawSprite(420, 11, -2147483647, 720.0F, 324.0F);
      Text.drawWrappedText(543.0F, 151.5F + 261.0F, 354.0F, 177.0F, StringTable.getString(4063241), 0, 9999, true);
      GameMath.drawSprite(419, 11, -2147483646, 240.0F, 324.0F);
      Text.drawWrappedText(63.0F, 151.5F + 261.0F, 354.0F, 177.0F, StringTable.getString(4063240), 0, 9999, true);
   }
}
