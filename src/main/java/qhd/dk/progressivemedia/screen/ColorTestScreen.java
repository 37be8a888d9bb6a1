/*
 * Draws a test view of the particle presets. Each frame it fills the screen with a grey background
 * and lets keys raise or lower the grey level, step through 21 preset indices or restart the
 * preset's time. It then draws the chosen preset at (480, 270) using the accumulated time. reset()
 * loads the sprite set and presets and returns to index 0.
 */
package qhd.dk.progressivemedia.screen;

import qhd.dk.progressivemedia.game.SpriteTable;
import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.engine.FrameTicker;
import qhd.game.Primitives;
import qhd.game.MathUtil;
import qhd.game.Text;
import qhd.game.FrameTimeClamp;

public final class ColorTestScreen {
   private static int colorIndex = 0;
   private static float scrollOffset;
   private static int backgroundColor;

   public static void update() {
      Primitives.setColorPacked(backgroundColor);
      Primitives.fillScreen();
      // the grey level is copied into all three colour channels
      if(KeyState.isPressed(32)) {
         // Only the low byte is read as the current level, so for example 250 + 16 = 266 is
         // clamped to 255.
         int level = MathUtil.min(255, (backgroundColor & 0xff) + 16);
         backgroundColor = level + ((level << 16) + (level << 8));
      }

      if(KeyState.isPressed(64)) {
         int level = MathUtil.max(0, (backgroundColor & 0xff) - 16);
         backgroundColor = level + ((level << 16) + (level << 8));
      }

      if(KeyState.isPressed(17)) {
         colorIndex = (1 + colorIndex) % 21;
      }

      if(KeyState.isPressed(8)) {
         // Adding 20 modulo 21 steps back by one and wraps 0 round to 20.
         colorIndex = (20 + colorIndex) % 21;
      }

      if(KeyState.isPressed(2)) {
         scrollOffset = 0.0F;
      }

      Text.drawText(20.0F, 40.0F, "System: " + colorIndex, 2);
      ParticleSystem.drawPreset(colorIndex, scrollOffset, 480.0F, 270.0F);
      scrollOffset += FrameTimeClamp.get();
      FrameTicker.tick();
   }

   public static void reset() {
      SpriteTable.loadSprite(2);
      ParticleSystem.initPresets();
      colorIndex = 0;
   }

   static {
      backgroundColor = 8947848;
      scrollOffset = 0.0F;
   }
}
