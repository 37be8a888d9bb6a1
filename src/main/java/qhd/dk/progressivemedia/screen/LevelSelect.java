/*
 * Shows one level's page of up to ten stage buttons in a 2 by 5 grid, plus a cutscene button and a
 * back button, and starts the matching transition when one is pressed. Each slot maps to a global
 * entry through StatTable.combine(levelIndex, slot). ObjectFlags for that entry decide whether the
 * slot is playable and which overlays it gets. State 0 slides the back button in, state 1 holds it
 * in place, and state 2, set on any press, slides it back out. enter must run first so that the
 * icon table and the level index are set.
 */
package qhd.dk.progressivemedia.screen;

import com.flurry.android.FlurryAgent;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.game.SpriteTable;
import qhd.dk.progressivemedia.game.StatTable;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.input.TouchInput;
import qhd.dk.progressivemedia.rflib.engine.FrameTicker;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;
import qhd.dk.progressivemedia.rflib.util.StringTable;
import qhd.game.Renderer;
import qhd.game.Text;
import qhd.game.FrameTimeClamp;

public final class LevelSelect {
   /**
    * Length of the slide in frame-time units, used both as the clamp and as the interpolation
    * span.
    */
   private static float scrollMax = 400.0F;
   private static float scrollPos;
   private static int state;
   private static int levelIndex;
   /**
    * One key code per grid slot, indexed by 5 * row + column; the drawn buttons are given the same
    * codes that update tests.
    */
   private static int[] keyCodes = {-2147483647, -2147483646, -2147483644, -2147483640, -2147483632, -2147483616,
         -2147483584, -2147483520, -2147483392, -2147483136};
   private static int[] levelIcons;

   public static void update() {
      switch(state) {
      case 0:
         scrollPos += FrameTimeClamp.get();
         if(scrollPos >= scrollMax) {
            scrollPos = scrollMax;
            state = 1;
         }
         break;
      case 2:
         scrollPos -= FrameTimeClamp.get();
         if(scrollPos <= 0.0F) {
            scrollPos = 0.0F;
         }
      case 1:
      }

      if(!EffectPlayer.update()) {
         for(int slot = 0; slot < keyCodes.length; ++slot) {
            // Presses on locked slots are ignored, and the value passed to the effect is the
            // combined entry plus one.
            if(KeyState.isPressed(keyCodes[slot]) && ObjectFlags.isMarked(StatTable.combine(levelIndex, slot))) {
               SoundEffects.playSlotFourteen();
               EffectPlayer.start(0, 1 + StatTable.combine(levelIndex, slot));
               state = 2;
            }
         }

         if(KeyState.isPressed(-2146959360)) {
            SoundEffects.playSlotFourteen();
            EffectPlayer.start(6, levelIndex);
            FlurryAgent.logEvent("Pressed Cutscene");
            state = 2;
         }

         if(KeyState.isPressed(4)) {
            SoundEffects.playSlotFourteen();
            EffectPlayer.start(4, levelIndex);
            state = 2;
         }
      }

      GameMath.drawFitted(levelIcons[levelIndex]);
      StringBuilder titleBuilder = (new StringBuilder()).append(StringTable.getString(4063237)).append(" ");
      int levelNumber = 1 + levelIndex;
      String title = titleBuilder.append(levelNumber).toString();
      Text.drawText(480.0F - (float)(Font.measureWidth(title, 0) / 2), 51.5F, title, 0);
      String levelName = StatTable.getName(levelIndex);
      Text.drawText(480.0F - (float)(Font.measureWidth(levelName, 0) / 2), 83.5F, levelName, 0);

      for(int row = 0; row < 2; ++row) {
         for(int column = 0; column < 5; ++column) {
            // Columns sit at x = 160 to 800 and rows at y = 248.4 and 356.4: slot 7 is row 1,
            // column 2, drawn at (480, 356.4) with the label 8.
            float x = 160.0F * (1.0F + (float)column);
            float y = 108.0F * (2.3F + (float)row);
            int slot = 5 * row + column;
            // Slots whose combined entry is at or beyond the total are left blank, so a level can
            // show fewer than ten buttons.
            if(StatTable.combine(levelIndex, slot) < StatTable.getTotal()) {
               if(ObjectFlags.isMarked(StatTable.combine(levelIndex, slot))) {
                  GameMath.drawScaledSprite(394, 4, keyCodes[5 * row + column], x, y, 1.0F, 1.2F);
                  if(ObjectFlags.isHidden(StatTable.combine(levelIndex, slot))) {
                     Renderer.drawSprite(411, x, y);
                  }

                  if(ObjectFlags.isActive(StatTable.combine(levelIndex, slot))) {
                     Renderer.drawSprite(397, x, y);
                  }

                  StringBuilder labelBuilder = (new StringBuilder()).append("");
                  int slotNumber = slot + 1;
                  String label = labelBuilder.append(slotNumber).toString();
                  Text.drawText(x - (float)(Font.measureWidth(label, 4) / 2), y - 26.0F, label, 4);
               } else {
                  Renderer.drawSprite(395, x, y);
               }
            }
         }
      }

      GameMath.drawScaledSprite(410, 4, -2146959360, 916.8F, 45.600002F, 1.0F, 1.5F);
      // As scrollPos goes from 0 to scrollMax, the back button moves from y 616 up to 486.8.
      GameMath.drawScaledSprite(393, 4, 4, 67.2F, Easing.interpolate(2, 616.0F, 486.8F, scrollPos, scrollMax), 1.0F, 2.0F);
      FrameTicker.tick();
   }

   public static void enter(int level) {
      SpriteTable.loadSprite(4);
      TouchInput.clearStates();
      TextureManager.unloadRange(134, 31);
      // The icon table is read from the bundle once and kept for later visits.
      if(levelIcons == null) {
         levelIcons = BundleFile.loadIntArray((short)21602);
      }

      levelIndex = level;
      scrollPos = 0.0F;
      state = 0;
      MusicPlayer.play(level + 0);
   }
}
