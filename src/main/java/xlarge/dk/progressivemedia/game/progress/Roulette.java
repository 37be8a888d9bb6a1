/*
 * Runs a carousel screen that picks a group from `UnitStats.getCount()` slots arranged around a
 * closed curve. `enter` decodes the target slot, builds a `ScrollWheel`, loads the per-slot sprite
 * tables once and chooses the starting stage. `updateAndDraw` is called every frame: it advances
 * the timers, steps the stage machine, handles the purchase dialog or the input, updates the reel
 * and draws everything. The stages are 0 (slide in), 1 (interactive), 2 (slide out), and 3 and 4
 * (scripted sequences that inject key 16). `drag`, `spinReel` and `stopSpin` feed touch scroll
 * into the reel scaled by `scrollScale`. `exit` drops the reel and unloads textures.
 */
package xlarge.dk.progressivemedia.game.progress;

import com.flurry.android.FlurryAgent;

import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.UnitStats;
import xlarge.dk.progressivemedia.game.UnlockManager;
import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;
import xlarge.dk.progressivemedia.rflib.storage.SaveStateSerializer;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.timing.FramePacer;
import xlarge.dk.progressivemedia.script.ChoiceDialog;
import xlarge.dk.progressivemedia.script.MusicPlayer;
import xlarge.dk.progressivemedia.script.ScrollWheel;

public final class Roulette {
  private static float slideRange = 500f;
  private static float slide;
  private static int stage;
  private static int subStage;
  private static boolean animating;
  private static float elapsed;
  private static float elapsedB;
  private static float scrollX;
  private static boolean showBonus;
  private static ChoiceDialog dialog;
  private static boolean stopped;
  private static float scrollScale = 2f;
  private static ScrollWheel reel;
  private static int[] spriteIds;
  private static int[] altSpriteIds;
  private static float[] spinPeriods;
  private static float[] spinPhases;
  /**
   * Control points of the carousel path. Even indices feed the x curve and odd indices feed the y
   * curve.
   */
  private static float[] xOffsets = {0, 0.15f, 0.9f, 0, 0.45f, -0.5f, 0f, -0.45f};
  /**
   * Two sets of four (x, y) control points for the orbiting sprite, one set for each half of its
   * cycle. Each set is multiplied by the sprite's width and then rotated.
   */
  private static float[] yOffsets = {0.6f, 0f, 0.6f, -0.3f, -0.6f, -0.3f, -0.6f, 0f,
                                     0.6f, 0f, 0.6f, 0.3f, -0.6f, 0.3f, -0.6f, 0f};
  
  public static void updateAndDraw() {
    float speed = FrameSpeed.getFrameSpeed();
    elapsed += speed;
    elapsedB += speed;
    scrollX += speed;
    switch (stage) {
    case 0: 
      slide += FrameSpeed.getFrameSpeed();
      if (slide >= slideRange) {
        slide = slideRange;
        stage = 1;
        showBonus = false;
      }
      break;
    case 2: 
      slide -= FrameSpeed.getFrameSpeed();
      if (slide <= 0f) {
        slide = 0f;
      }
      break;
    case 3: 
      // Stage 3 injects one press and release of key 16 after 1000 time units, then returns to
      // stage 0 with bonus particles after 2000.
      if ((subStage == 0) && (elapsed > 1000f)) {
        KeyState.press(16);
        KeyState.release(16);
        subStage = 1;
      } else if ((subStage == 1) && (elapsed > 1000f + 1000f)) {
        stage = 0;
        SpriteTable.loadLayout(3);
        subStage = 0;
        scrollX = 0f;
        showBonus = true;
      }
      break;
    case 4: 
      // Stage 4 repeats every 2000 time units of `elapsedB`. Each pass injects key 16 and starts
      // particles from `scrollX = -700`, and the stage ends once the reel is on the last slot.
      if ((subStage == 0) && (elapsedB > 1000f)) {
        KeyState.press(16);
        KeyState.release(16);
        subStage = 1;
        scrollX = -700f;
        showBonus = true;
        if (reel.getSlot() == UnitStats.getCount() - 1) {
          stage = 0;
          slide = 0f;
          SpriteTable.loadLayout(3);
          subStage = 0;
        }
      } else if ((subStage == 1) && (elapsedB > 1000f + 1000f)) {
        elapsedB = 0f;
        subStage = 0;
      }
      break;
    }
    // While a dialog is open, only it is serviced, so the reel and `EffectScheduler` are not
    // updated that frame.
    if (dialog != null) {
      int i = dialog.getSelected();
      if (i >= 0) {
        SoundEffects.stopVoice();
        // Only the first of the two options, 3997697, requests purchase 0. Either choice closes
        // the dialog.
        if (i == 3997697) {
          UnlockManager.getPurchase(0);
        }
        ChoiceDialog.playOpen();
        dialog = null;
        stopped = false;
        SpriteTable.loadLayout(3);
      }
    } else if (!EffectScheduler.update()) {
      // Stage 1 checks the same unlock condition as `enter` on every frame it is idle.
      if ((stage == 1) && (!UnitFlags.locked)
          && (UnitFlags.isLocked(199))) {
        unlockAll();
      }
      // A selection happens either on release after the reel has stopped in stage 1, or on key 1
      // in any stage.
      if (((stage == 1) && (stopped)
            && (KeyState.isReleased(-2147483647)))
          || (KeyState.isPressed(1))) {
        // When `isLocked` is true for entry 0 of the slot's group, the group is entered through an
        // effect. Otherwise a two-option purchase dialog is built.
        if (UnitFlags.isLocked(UnitStats.combine(reel.getSlot(), 0))) {
          if (UnitFlags.isSelectable(reel.getSlot())) {
            EffectScheduler.start(3, reel.getSlot());
          } else {
            EffectScheduler.start(6, reel.getSlot());
          }
          stage = 2;
          animating = true;
          SoundEffects.stopMusic();
        } else {
          String str =  BackgroundTiler.replaceFirst(
                BackgroundTiler.replaceFirst(StringTable.getString(3997696), 
                  "{CURRENCY}", UnlockManager.getProductId()), 
                "{AMOUNT}", UnlockManager.getProductName(0));
          
          dialog = new ChoiceDialog(str, new int[]{3997697, 
            3997698});
        }
      }
      // Key 4 leaves by effect 1 and slides out without the zoom of the front item, because
      // `animating` is false.
      if ((stage == 1) && (KeyState.isPressed(4))) {
        EffectScheduler.start(1, 0);
        stage = 2;
        SoundEffects.stopVoice();
        animating = false;
      }
      
      reel.update();
    }
    int slot = reel.getSlot();
    float offset = reel.getSnapOffset();
    // The background scrolls 170.66667 px per slot. For slot 2 with snap offset 0.5 the x position
    // is -(1.5 × 170.66667) = -256.
    BackgroundTiler.drawTiledBackground((slot - offset) * -170.66667f, 0f);
    // The captions appear only when the reel is within a quarter slot of snapping.
    if (MathUtil.absFloat(offset) < 0.25f) {
      String str = StringTable.getString(4063237) + " " + (slot + 1);
      TextRenderer.drawTextAt((1280 - BitmapFont.textWidth(str, 0)) * 0.5f, 155f, str, 0);
      str = UnitStats.getName(slot);
      if (!UnitFlags.isLocked(UnitStats.combine(slot, 0))) {
        str = StringTable.getString(4063238);
      }
      TextRenderer.drawTextAt((1280 - BitmapFont.textWidth(str, 0)) * 0.5f, 221f, str, 0);
    }
    int count = UnitStats.getCount();
    float slotWidth = 1f / count;
    // Items are drawn from the back (i = count - 1) to the front (i = 0), so the selected item
    // ends up on top.
    for (int i = count - 1; i >= 0; i--) {
      int idx = (slot + i) % count;
      // The 100 keeps `d` positive, so `(int)d` truncates like floor. With count 4 and offset 0: i
      // = 0 gives fraction 0.25 and wave 0 (front, scale 1); i = 1 gives fraction 0, wave 0.5; i =
      // 2 gives fraction 0.75, wave 1 (back, scale 0.05).
      float d = 100.25f - offset * slotWidth - i * slotWidth;
      float wave = triangleWave(d - (int)d);
      float scale = Easing.ease(2, 1f, 0.05f, wave, 1f);
      float x = 640f + 1280f * BackgroundTiler.cubicInterpolate(
          wave, xOffsets[0], xOffsets[2], xOffsets[4], xOffsets[6]);
      // Fractions between 0.25 and 0.75 mirror x, so items travel down one side of the path and
      // back up the other.
      if ((d - (int)d > 0.25f) && (d - (int)d < 0.75f)) {
        x = 1280f - x;
      }
      float y = 376f + 752f * 
          BackgroundTiler.cubicInterpolate(wave, xOffsets[1], xOffsets[3], xOffsets[5], xOffsets[7]);
      // The dimmed form (sprite with overlay 432) is drawn when the group fails `isLocked`, when
      // stage 3 finds it not selectable, or in stage 4 for slots beyond the current one. The
      // current slot counts too while subStage 1 has a positive snap offset.
      if ((!UnitFlags.isLocked(UnitStats.combine(idx, 0)))
          || ((stage == 3) && (!UnitFlags.isSelectable(idx)))
          || ((stage == 4) && (idx > 0) && 
            (
              (idx > slot) || ((idx == slot) && (subStage == 1) && (
              (reel.getSnapOffset() > 0f)))))) {
        SpriteRenderer.drawSpriteMirrored(spriteIds[idx], x, y, false, 0f, 0.5f, scale);
        SpriteRenderer.drawSpriteScaled(432, x, y, scale);
      } else {
        if ((i == 0) && (animating)) {
          // As `slide` falls toward 0 in stage 2, the front item grows toward 7× and moves to the
          // screen centre (640, 376).
          scale *= Easing.ease(1, 7f, 1f, slide, slideRange);
          x = Easing.ease(1, 640f, x, slide, slideRange);
          y = Easing.ease(1, 376f, y, slide, slideRange);
        }
        if (altSpriteIds[idx] < 0) {
          SpriteRenderer.drawSpriteScaled(spriteIds[idx], x, y, scale);
        } else {
          // The fractional part of `elapsed / spinPeriod` is the orbit phase.
          float time = elapsed / spinPeriods[idx];
          time -= (int)time;
          float wave2 = triangleWave(time);
          // The orbit radius scales with the drawn width of the main sprite.
          float effScale = scale * 
              TextureManager.getWidth(spriteIds[idx]);
          float nScale = Easing.ease(
                4, 0.2f, 0.2f + 0.5f, wave2, 1f) * scale;
          // The phase is doubled. The second half runs backwards through the second control set,
          // so 0.7 becomes 1.4, then 0.6 with `base` 8.
          time *= 2f;
          int base = 0;
          if (time >= 1f) {
            time = 2f - time;
            base += 8;
          }
          float nX = x + BackgroundTiler.cubicInterpolate(
              time, 
              BackgroundTiler.rotateX(
                yOffsets[(base + 0)] * effScale, 
                yOffsets[(base + 1)] * effScale, spinPhases[idx]), 
              BackgroundTiler.rotateX(
                yOffsets[(base + 2)] * effScale, 
                yOffsets[(base + 3)] * effScale, spinPhases[idx]), 
              BackgroundTiler.rotateX(
                yOffsets[(base + 4)] * effScale, 
                yOffsets[(base + 5)] * effScale, spinPhases[idx]), 
              BackgroundTiler.rotateX(
                yOffsets[(base + 6)] * effScale, 
                yOffsets[(base + 7)] * effScale, spinPhases[idx]));
          
          float nY = y + BackgroundTiler.cubicInterpolate(
              time, 
              BackgroundTiler.rotateY(
                yOffsets[(base + 0)] * effScale, 
                yOffsets[(base + 1)] * effScale, spinPhases[idx]), 
              BackgroundTiler.rotateY(
                yOffsets[(base + 2)] * effScale, 
                yOffsets[(base + 3)] * effScale, spinPhases[idx]), 
              BackgroundTiler.rotateY(
                yOffsets[(base + 4)] * effScale, 
                yOffsets[(base + 5)] * effScale, spinPhases[idx]), 
              BackgroundTiler.rotateY(
                yOffsets[(base + 6)] * effScale, 
                yOffsets[(base + 7)] * effScale, spinPhases[idx]));
          // the orbiting sprite passes behind the main sprite for half of its cycle
          if (wave2 < 0.5f) {
            SpriteRenderer.drawSpriteScaled(
                altSpriteIds[idx], nX, nY, nScale);
          }
          SpriteRenderer.drawSpriteScaled(spriteIds[idx], x, y, scale);
          if (wave2 >= 0.5f) {
            SpriteRenderer.drawSpriteScaled(
                altSpriteIds[idx], nX, nY, nScale);
          }
        }
        if ((i == 0) && (showBonus)) {
          ParticleEmitter.emit(20, scrollX, x, y);
        }
      }
    }
    // The sprite 393 control is hidden during the scripted stages 3 and 4.
    if ((stage != 3) && (stage != 4)) {
      BackgroundTiler.drawSpriteScaled(
          393, 3, 4, 70f, 
          Easing.ease(2, 831f, 696.7f, slide, slideRange), 1f, 2f);
    }
    if (dialog != null) {
      dialog.draw();
    }
    FramePacer.runFrame();
  }
  
  public static void spinReel(float space) {
    // The scroll value is multiplied by `scrollScale` (2) before it reaches the reel, the same as
    // in `drag` and `stopSpin`.
    reel.setAnchor(scrollScale * space);
  }
  
  public static void enter(int target) {
    if ((!UnitFlags.locked) && 
        (UnitFlags.isLocked(199))) {
      unlockAll();
      target = 0;
    } else if (target < 0) {
      stage = 3;
      target = -target - 1;
      if (UnitFlags.locked) {
        stage = 0;
      }
    } else {
      stage = 0;
    }
    // While `UnitFlags.locked` is set, every unit is passed to `UnitFlags.lock` on each entry.
    if (UnitFlags.locked) {
      for (int i = 0; i < UnitStats.getTotal(); i++) {
        UnitFlags.lock(i);
      }
    }
    reel = new ScrollWheel(UnitStats.getCount(), true);
    reel.setPosition(target);
    // The tables are read only once, and they and any 409 substitutions stay across later `enter`
    // calls.
    if (spriteIds == null) {
      int num = UnitStats.getCount();
      spriteIds = new int[num];
      altSpriteIds = new int[num];
      spinPeriods = new float[num];
      spinPhases = new float[num];
      // four ints per entry: sprite, orbiting sprite, spin period, spin phase in degrees
      int[] data = AssetArchive.readIntArray((short)11669);
      int j = 0;
      for (int i = 0; i < num; i++) {
        spriteIds[i] = data[(j++)];
        altSpriteIds[i] = data[(j++)];
        spinPeriods[i] = data[(j++)];
        // Dividing by 360 turns degrees into fractions of a turn, so 90 becomes 0.25.
        spinPhases[i] = (data[(j++)] / 360f);
      }
    }
    // A group whose ten entries `combine(i, 0..9)` all test active gets sprite 409 as its orbiting
    // sprite.
    for (int i = 0; i < altSpriteIds.length; i++) {
      boolean allActive = true;
      for (int j = 0; j < 10; j++) {
        if (!UnitFlags.isActive(UnitStats.combine(i, j))) {
          allActive = false;
          break;
        }
      }
      if (allActive) {
        altSpriteIds[i] = 409;
      }
    }
    stopped = false;
    slide = 0f;
    elapsed = 0f;
    subStage = 0;
    animating = false;
    showBonus = false;
    ParticleEmitter.initPresets();
    // Both scripted stages load layout 9 and the other stages load layout 3.
    if ((stage == 3) || (stage == 4)) {
      SpriteTable.loadLayout(9);
    } else {
      SpriteTable.loadLayout(3);
    }
    MusicPlayer.play(7);
  }
  
  public static void exit() {
    reel = null;
    TextureManager.unloadRange(424, 12);
  }
  
  public static void drag(float scroll) {
    reel.drag(scrollScale * scroll);
  }
  
  public static void stopSpin(float scroll) {
    // `stopped` gates the release-to-select path in `updateAndDraw`.
    stopped = reel.isSettled(scrollScale * scroll);
    if (reel.getRemaining() > 0.2f) {
      SoundEffects.stopAmbient();
    }
  }
  
  private static void unlockAll() {
    // The `locked` flag makes this run at most once. It saves state, logs an analytics event and
    // starts scripted stage 4.
    if (!UnitFlags.locked) {
      for (int i = 0; i < UnitStats.getTotal(); i++) {
        UnitFlags.lock(i);
      }
      UnitFlags.locked = true;
      SaveStateSerializer.serialize();
      FlurryAgent.logEvent("Purchased Unlock");
      stage = 4;
      subStage = 0;
      // `enter` can call this before it creates the reel, so `reel` may still be null here.
      if (reel != null) {
        reel.reset();
      }
      elapsedB = 0f;
      SpriteTable.loadLayout(9);
    }
  }
  
  // triangle wave over one period: 0 at phase 0.25, 1 at phase 0.75
  private static float triangleWave(float input) {
    // For example, 0.5 becomes 100.25, with fraction 0.25, which doubles to 0.5.
    input = input - 0.25f + 100f;
    input -= (int)input;
    if (input > 0.5f) {
      input = 1f - input;
    }
    input *= 2f;
    return input;
  }
}
