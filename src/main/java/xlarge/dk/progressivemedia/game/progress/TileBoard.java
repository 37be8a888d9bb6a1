/*
 * Plays a sequence of timeline cells laid out in a two-column grid, panning the view from one cell
 * to the next. `start` reads the level's data record into `Timeline` cells and `Label` sparks,
 * sets a global layer scale and positions the cursor. `update` runs each frame: it advances the
 * timers and the pan, starts each cell's timeline once the pan reaches it, and moves the cursor
 * every `totalTime`. At the end it starts effect 1 or 3, then draws the visible cells. `exit` must
 * follow `start` to restore `Layer.UNIT_SCALE`.
 */
package xlarge.dk.progressivemedia.game.progress;

import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.game.timeline.Layer;
import xlarge.dk.progressivemedia.game.timeline.Timeline;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.timing.FramePacer;
import xlarge.dk.progressivemedia.script.Label;
import xlarge.dk.progressivemedia.script.MusicPlayer;

public final class TileBoard {
  private static int levelIndex;
  private static boolean[] cellDone;
  private static Timeline[] cells;
  private static int cursor;
  private static int prevCursor;
  private static float timer;
  private static float panX = 0.0F;
  private static float panY = 0.0F;
  private static float stepTime = 1000.0F;
  private static float totalTime = 8000.0F;
  private static float savedScale;
  private static int cellCount;
  private static float scale;
  private static Label[] sparks;
  
  public static void update() {
    if (!EffectScheduler.update()) {
      float speed = FrameSpeed.getFrameSpeed();
      timer += speed;
      // Only cells already marked done advance their timelines, by the whole-number part of the
      // frame speed.
      for (int i = 0; i < cells.length; i++) {
        if (cellDone[i]) {
          cells[i].advance((int)speed);
        }
      }
      // Cell n sits at column `n & 1` and row `n / 2`, so cell 3 is column 1, row 1. The pan eases
      // from the previous cell to the current one over `stepTime`.
      panX = Easing.ease(4, prevCursor & 0x1, cursor & 0x1, timer, stepTime);
      panY = Easing.ease(4, prevCursor / 2, cursor / 2, timer, stepTime);
      if ((timer > stepTime) && (cursor < cellDone.length)) {
        cellDone[cursor] = true;
      }
      // Every `totalTime` (8000) the cursor moves one cell. Reaching the end starts effect 1 when
      // `levelIndex` is negative, otherwise effect 3.
      if (timer > totalTime) {
        timer = 0.0F;
        prevCursor = cursor;
        cursor += 1;
        if (cursor >= cells.length) {
          if (levelIndex < 0) {
            EffectScheduler.start(1, 0);
          } else {
            EffectScheduler.start(3, levelIndex);
          }
        } else if (cursor == 6) {
          // cell 6 is skipped
          cursor += 1;
        }
      }
      // Skipping is allowed only after the pan finishes. Setting `timer` to `totalTime` makes the
      // next frame's addition exceed it and advance the cursor.
      if ((KeyState.isPressed(-2146435072)) && (timer > stepTime)) {
        timer = totalTime;
        SoundEffects.stopVoice();
      }
    }
    int idx = 0;
    float offsetX;
    // Rows are `(cells + 1) / 2`, so 5 cells give 3 rows and the sixth slot is skipped by the
    // `idx` check.
    for (int row = 0; row < (cells.length + 1) / 2; row++) {
      for (int col = 0; col < 2; col++) {
        if (idx < cells.length) {
          // When `panX` equals the column, the cell centre is at x = 640. For example, column 1
          // with `panX` 1 gives 1280 × 0.5.
          offsetX = 1280f * (0.5f + col - panX);
          float offsetY = 752f * (0.5f + row - panY);
          float width = TextureManager.getWidth(448); 
          float height = TextureManager.getHeight(448);
          // Background 448 is stretched to exactly fill the 1280×752 screen.
          float scaleX = 1280f / width;
          float scaleY = 752f / height;
          // only cells that overlap the screen are drawn
          if (!((offsetX - 0.5f * scaleX * width > 1280f)
              || (offsetX + 0.5f * scaleX * width < 0f)
              || (offsetY - 0.5f * scaleY * height > 752f)
              || (offsetY + 0.5f * scaleY * height < 0f))) {
            SpriteRenderer.drawSpriteFull(448, offsetX, offsetY, false, 0, 1, scaleX, scaleY);
            if ((idx >= 0) && (idx < cells.length)) {
              cells[idx].drawScaled(offsetX, offsetY, 0, 1, scale);
              for (int i = 0; i < sparks.length; i++) {
                // A spark belongs to the cell whose index was passed to its `Label` constructor in
                // `start`.
                if ((sparks[i] != null) && (sparks[i].getId() == idx)) {
                  sparks[i].draw(offsetX, offsetY);
                }
              }
            }
          }
        }
        idx++;
      }
    }
    BackgroundTiler.drawSpriteScaled(
    		403, 8, -2146435072, 
        1222.4f, 60.600002f, 1f, 1.5f);
    
    FramePacer.runFrame();
  }
  
  public static void start(int index) {
    SpriteTable.loadLayout(8);
    
    levelIndex = index;
    UnitFlags.markSelectable(index);
    scale = 2.3752577F;
    scale = MathUtil.minFloat(2.3752577F, 2.0824616F);
    
    // The record is chosen by `index + 1`, so `index` must be between -1 and 5.
    int[] data = AssetArchive.readIntArray((short)(new int[] { -11209, -16033, -3780, -7907, -28166, -32293, -20040 })[(index + 1)]);
    
    // Record layout: the cell count, then for each cell a timeline id, a spark count, and five
    // ints per spark.
    cellDone = new boolean[cellCount = data[0]];
    cells = new Timeline[cellCount];
    // At most three sparks per cell on average fit, so the total spark count must not exceed
    // `cellCount × 3`.
    sparks = new Label[cellCount * 3];
    int idx = 1;
    int sparkCount = 0;
    for (int n = 0; n < cells.length; n++) {
      cells[n] = Timeline.parse((short)data[(idx++)]);
      cells[n].fireBackward();
      for (int m = 0, cnt = data[(idx++)]; m < cnt; m++) {
        sparks[sparkCount++] = new Label(n, data[(idx + 0)], data[(idx + 1)], data[(idx + 2)], 
            data[(idx + 3)], data[(idx + 4)], scale);
        idx += 5;
      }
    }
    // The previous scale is kept so `exit` can put it back.
    savedScale = Layer.UNIT_SCALE;
    Layer.UNIT_SCALE = 0.015625F;
    
    // Starting at `stepTime` shows cell 0 fully panned, and the first `update` marks it done at
    // once.
    timer = stepTime;
    cursor = 0;
    prevCursor = 0;
    MusicPlayer.play(7);
  }
  
  public static void exit() {
    for (int i = 0; i < cells.length; i++) {
      cells[i].fireForward();
    }
    cells = null;
    Layer.UNIT_SCALE = savedScale;
  }
}
