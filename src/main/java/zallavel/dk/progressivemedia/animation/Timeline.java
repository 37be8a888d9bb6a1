/*
 * Plays a keyframed animation read from a resource: a set of Sprite parts and a flat array of
 * short commands that set or tween part properties, reorder parts, or drive sounds. advance adds
 * ticks (ten per frame), updates running tweens held in the active slots, then moves a cursor over
 * each command whose start frame has been reached. After each step the part order is copied into
 * drawOrder, which all draw methods follow. Looping timelines restart through reset.
 */
package zallavel.dk.progressivemedia.animation;

import zallavel.dk.progressivemedia.rflib.audio.SoundManager;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;

public final class Timeline
{
  private Sprite[] parts;
  private int drawOrder[];
  private short order[];
  /**
   * The header short holds the target part in its high byte (255 global, 254 none), the easing
   * type in bits 4 to 7 (15 means instant) and the property in the low four bits. An instant
   * command continues with start frame and value; a tween continues with start frame, start value,
   * end frame and end value.
   */
  private short commands[];
  /**
   * Holds indices into commands for tweens still running; -1 marks a free slot.
   */
  private short activeSlots[];
  /**
   * Index of the next command not yet started. advance relies on commands being ordered by start
   * frame.
   */
  private int cursor;
  private int frame;
  private int ticks;
  private int totalFrames;
  private boolean looping;
  /**
   * loopOffset and loopLength are in ticks.
   */
  private int loopOffset;
  private int loopLength;

  /**
   * An id of -1 gives a timeline with zero frames, so advance reports it finished at once and it
   * draws nothing. Otherwise the fields are read in this order: frame count, flag byte (bit 0
   * means looping), part count, loop start frame if looping, slot count, command count, then the
   * commands.
   */
  public static Timeline load(short resourceId)
  {
    Timeline timeline;
    if (resourceId == -1) {
      timeline = new Timeline();
      timeline.commands = new short[0];
      timeline.parts = new Sprite[0];
      timeline.drawOrder = new int[0];
    }
    else {
      BfcFile.openFile(resourceId);

      timeline = new Timeline();
      timeline.totalFrames = BfcFile.readShort();
      timeline.loopLength = timeline.totalFrames * 10;
      timeline.looping = (BfcFile.readUnsignedByte() & 0x1) > 0;

      int partCount = BfcFile.readUnsignedByte();
      timeline.order = new short[partCount];
      timeline.drawOrder = new int[partCount];
      timeline.parts = new Sprite[partCount];
      for (int i = 0; i < partCount; i++) {
        timeline.parts[i] = new Sprite();
        timeline.order[i] = (short)i;
      }
      if (timeline.looping) {
        timeline.loopOffset = (short)BfcFile.readUnsignedShort3();
        timeline.loopOffset *= 10;
      }

      timeline.activeSlots = new short[BfcFile.readShort()];
      timeline.commands = new short[BfcFile.readShort()];
      for (int i = 0; i < timeline.commands.length; i++) {
        timeline.commands[i] = BfcFile.readShort();
      }

      timeline.ticks = 0;
      timeline.frame = 0;
      timeline.cursor = 0;
      for (int i = 0; i < timeline.activeSlots.length; i++) {
        timeline.activeSlots[i] = -1;
      }
      // Instant commands take 3 shorts, tweened commands take 5
      for (int i2 = 0; i2 < timeline.commands.length; i2 += 5) {
        if ((timeline.commands[(i2 + 0)] & 0xF0) >> 4 == 15) {
          if (((timeline.commands[(i2 + 0)] & 0xFF00) >> 8 == 255) && ((timeline.commands[(i2 + 0)] & 0xF) >> 0 == 0))
          {
            // Global instant property-0 commands play a sample, so their sample ids are loaded
            // here ahead of time.
            SoundManager.loadSample(timeline.commands[(i2 + 2)]);
          }
          i2 -= 2;
        }
      }

      // Applies the frame-0 commands so the parts start in their initial state.
      timeline.reset(0);
    }
    return timeline;
  }

  private static void applyGlobal(int property, int value)
  {
    if (property == 0) {
      SoundManager.playSample(value);
    }
    else if (property == 1)
      SoundManager.stopSampleGroup(value);
  }

  /**
   * Steps through the commands with the same 3/5 stride. Instant property-0 commands on a real
   * part carry a sprite id, and that id's texture is unloaded or loaded.
   */
  private void applyEvents(boolean unload)
  {
    int i = 0;
    while (i < this.commands.length) {
      if ((this.commands[(i + 0)] & 0xF0) >> 4 == 15) {
        if ((this.commands[(i + 0)] & 0xF) >> 0 == 0) {
          int nodeIdx = (this.commands[(i + 0)] & 0xFF00) >> 8;
          if ((nodeIdx != 255) && (nodeIdx != 254)) {
            if (unload) {
              TextureBank.unloadTexture(this.commands[(i + 2)]);
            }
            else {
              TextureBank.ensureLoaded(this.commands[(i + 2)]);
            }
          }
        }
        i += 3;
      }
      else {
        i += 5;
      }
    }
  }

  /**
   * Returns true for a tween and false for an instant command, which tells advance whether to step
   * 5 or 3 shorts.
   */
  private boolean processCommand(int commandIndex)
  {
    int targetNode = (this.commands[(commandIndex + 0)] & 0xFF00) >> 8;
    int easingType = (this.commands[(commandIndex + 0)] & 0xF0) >> 4;
    int property = (this.commands[(commandIndex + 0)] & 0xF) >> 0;
    boolean result;
    if (easingType == 15)
    {
      if (targetNode == 255) {
        applyGlobal(property, this.commands[(commandIndex + 2)]);
      }
      else if (targetNode != 254)
        if (property == 7) {
          // Moves the target part by a signed shift within order and slides the parts in between:
          // order [0,1,2,3], target 1, shift 2 gives [0,2,3,1]. A target that isn't found is taken
          // as position 0.
          short reorderShift = this.commands[(commandIndex + 2)];
          int currentPos = 0;
          for (int k = 0; k < this.order.length; k++) {
            if (this.order[k] == targetNode) {
              currentPos = k;
              break;
            }
          }
          int targetPos = currentPos + reorderShift;
          if (reorderShift < 0) {
            for (int k = currentPos; k > targetPos; k--) {
              this.order[k] = this.order[(k - 1)];
            }
          }
          if (reorderShift > 0) {
            for (int k = currentPos; k < targetPos; k++) {
              this.order[k] = this.order[(k + 1)];
            }
          }
          this.order[targetPos] = ((short)targetNode);
        }
        else if (property == 4) {
          // Scaled by 40 before Sprite divides by 14400, so a value of 360 becomes 1.0.
          this.parts[targetNode].setProperty(property, (short)(this.commands[(commandIndex + 2)] * 40));
        }
        else {
          this.parts[targetNode].setProperty(property, this.commands[(commandIndex + 2)]);
        }
      result = false;
    }
    else {
      // elapsed and duration are in frames. Easing clamps at the end, so the update on the end
      // frame sets endValue exactly.
      int elapsed = this.frame - this.commands[(commandIndex + 1)];
      int duration = this.commands[(commandIndex + 3)] - this.commands[(commandIndex + 1)];
      int startValue = this.commands[(commandIndex + 2)];
      int endValue = this.commands[(commandIndex + 4)];

      if (property == 4) {
        startValue *= 40;
        endValue *= 40;
      }
      // Scale properties are read as unsigned, so a tween from 40000 to 50000 stays between those
      // values.
      if ((property == 3) || (property == 9) || (property == 10)) {
        startValue &= 65535;
        endValue &= 65535;
      }

      int eased = (int)Easing.ease(easingType, startValue, endValue, elapsed, duration);

      if (targetNode == 255) {
        applyGlobal(property, eased);
      }
      else if (targetNode != 254)
      {
        this.parts[targetNode].setProperty(property, (short)eased);
      }

      result = true;
    }
    return result;
  }

  public final void draw()
  {
    for (int j = 0; j < this.drawOrder.length; j++)
      this.parts[this.drawOrder[j]].draw(427.0F, 240.0F, false, 0.0F, 1.0F, 1.0F, 1.0F);
  }

  public final void drawScaled(float positionX, float positionY, float angle, float alpha, float scaleFactor)
  {
    for (int j = 0; j < this.drawOrder.length; j++)
      this.parts[this.drawOrder[j]].draw(positionX, positionY, false, angle, alpha, scaleFactor, scaleFactor);
  }

  public final void drawTransformed(float positionX, float positionY, boolean shouldFlip, float angle, float alpha, float scaleX, float scaleY)
  {
    for (int j = 0; j < this.drawOrder.length; j++)
      this.parts[this.drawOrder[j]].draw(positionX, positionY, shouldFlip, angle, alpha, scaleX, scaleY);
  }

  public final boolean advance(int deltaTicks)
  {
    boolean result;
    // A finished, non-looping timeline changes nothing and keeps returning true.
    if (this.frame >= this.totalFrames) {
      result = true;
    }
    else
    {
      this.ticks += deltaTicks;

      this.frame = (this.ticks / 10);

      if ((this.looping) && (this.frame >= this.totalFrames)) {
        // With 20 frames the loop is 200 ticks; with a loop start of 5 frames (50 ticks) and ticks
        // at 205, this calls reset(55), which lands on frame 5.
        reset(-this.loopLength + this.loopOffset + this.ticks);
        result = false;
      }
      else {
        // A slot is freed only after the update that reaches its end frame, so the end value is
        // applied.
        for (int k = 0; k < this.activeSlots.length; k++) {
          if (this.activeSlots[k] >= 0) {
            processCommand(this.activeSlots[k]);
            if (this.frame >= this.commands[(this.activeSlots[k] + 3)])
              this.activeSlots[k] = -1;
          }
        }
        // A large delta can start several frames' commands in one call. A tween that is still
        // running takes the first free slot; if no slot is free it gets only this one update.
        while ((this.cursor < this.commands.length) && (this.frame >= this.commands[(this.cursor + 1)])) {
          boolean hasDuration = processCommand(this.cursor);
          if (hasDuration) {
            if (this.frame < this.commands[(this.cursor + 3)])
            {
              for (int k = 0; k < this.activeSlots.length; k++) {
                if (this.activeSlots[k] == -1) {
                  this.activeSlots[k] = ((short)this.cursor);
                  break;
                }
              }
            }
            this.cursor += 5;
          }
          else {
            this.cursor += 3;
          }
        }
        // Copies order, so drawOrder[position] is the node drawn at that position. For example,
        // order [0,2,3,1] gives [0,2,3,1].
        for (int j = 0; j < this.drawOrder.length; j++) {
          this.drawOrder[j] = this.order[j];
        }
        result = this.frame >= this.totalFrames;
      }
    }
    return result;
  }

  public final int getTicks() {
    return this.ticks;
  }

  /**
   * Restores every part and the order and clears the slots, then advances by tickOffset modulo
   * loopLength, which applies all commands up to that point.
   */
  public final void reset(int tickOffset)
  {
    this.ticks = 0;
    this.frame = 0;
    this.cursor = 0;
    for (int j = 0; j < this.parts.length; j++) {
      this.parts[j].reset();
      this.order[j] = ((short)j);
    }
    for (int j = 0; j < this.activeSlots.length; j++) {
      this.activeSlots[j] = -1;
    }
    advance(tickOffset % this.loopLength);
  }

  public final void unloadTextures() {
    applyEvents(true);
  }
  public final void loadTextures() {
    applyEvents(false);
  }

  /**
   * Returns the union of the parts' rectangles, or all zeros when there are no parts; {0,0,10,10}
   * and {-5,2,10,10} give {-5,0,15,12}.
   */
  public final int[] getBounds()
  {
    int[] bounds = new int[4];
    for (int i = 0; i < 4; i++) {
      bounds[i] = 0;
    }
    for (int i1 = 0; i1 < this.parts.length; i1++) {
      int[] partBounds = this.parts[i1].getBounds();
      if (i1 == 0) {
        bounds = partBounds;
      } else {
        if (partBounds[0] < bounds[0]) {
          bounds[2] += bounds[0] - partBounds[0];
          bounds[0] = partBounds[0];
        }
        if (partBounds[1] < bounds[1]) {
          bounds[3] += bounds[1] - partBounds[1];
          bounds[1] = partBounds[1];
        }

        int r = partBounds[0] + partBounds[2];
        r -= bounds[0] + bounds[2];
        if (r > 0) {
          bounds[2] += r;
        }
        r = partBounds[1] + partBounds[3];
        r -= bounds[1] + bounds[3];
        if (r > 0) {
          bounds[3] += r;
        }
      }
    }
    return bounds;
  }
}
