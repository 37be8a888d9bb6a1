package xlarge.dk.progressivemedia.game.timeline;

import xlarge.dk.progressivemedia.rflib.audio.SoundManager;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

/**
 * Timeline — event-driven animation system.
 *
 * Stores an array of sprite layers, the current frame index, and a command
 * table of packed shorts. Timed commands take 5 shorts (header, start frame,
 * start value, end frame, end value); instantaneous commands take 3.
 *
 * advance(int dt) drives the timeline: processes instantaneous and timed
 * commands, interpolates timed properties through Easing, and fires global
 * sound events (play/stop).
 */
public final class Timeline {
    // command buffer (packed shorts)
    private short[] commands;
    // offsets of the currently running timed commands (-1 = free slot)
    private short[] activeIndices;
    // index of next command to start
    private int nextCommand;
    // elapsed time counter
    private int ticks;
    // current frame index = ticks / 10
    private int frame;
    // total frame count from asset header
    private int totalFrames;
    // loopLen = totalFrames * 10
    private int loopLength;
    // layer instances
    private Layer[] layers;
    // z-order: layerOrder[depth slot] = layer index
    private short[] layerOrder;
    // drawOrder[slot] = layerOrder[slot]; rebuilt on every advance
    private int[] drawOrder;
    // loopable timeline?
    private boolean looping;
    // loop offset (header value * 10)
    private int loopOffset;

    // -----------------------------------------------------------------------
    // Parsing / lifecycle
    // -----------------------------------------------------------------------

    /**
     * Parse a timeline asset and return a fresh Timeline instance.
     *
     * @param assetId asset id; -1 means empty placeholder
     * @return a populated Timeline ready to advance, or an empty placeholder
     */
    public static Timeline parse(short assetId) {
        Timeline timeline;

        // A placeholder keeps totalFrames 0, so advance reports finished at once and the draw
        // loops do nothing; activeIndices and layerOrder stay null.
        if (assetId == -1) {
            timeline = new Timeline();
            timeline.commands = new short[0];
            timeline.layers = new Layer[0];
            timeline.drawOrder = new int[0];
        } else {
            // Header order: frame count, flags, layer count, loop offset if looping, slot count,
            // command count, then the commands. totalFrames must be non-zero, since seek(0) below
            // takes an offset modulo loopLength.
            AssetArchive.openFile(assetId);
            timeline = new Timeline();

            // read frame count from header
            timeline.totalFrames = AssetArchive.readShort();
            // loopLen = total frames * 10, in the same units as ticks
            timeline.loopLength = timeline.totalFrames * 10;
            // loop flag
            timeline.looping = (AssetArchive.readUnsignedByte() & 1) > 0;

            // read the layer count from the header
            int layerCount = AssetArchive.readUnsignedByte();

            // short array for z-order index
            timeline.layerOrder = new short[layerCount];
            // int array for draw order
            timeline.drawOrder = new int[layerCount];

            // instantiate layer array
            timeline.layers = new Layer[layerCount];

            // The layer count is one unsigned byte, but targets 0xFE and 0xFF are reserved, so
            // commands can address layers 0 to 253 only.
            for (int idx = 0; idx < layerCount; idx++) {
                timeline.layers[idx] = new Layer();
                // Start in identity depth order: slot i holds layer i.
                timeline.layerOrder[idx] = (short)idx;
            }

            // if looping, read the loop offset used when wrapping around
            if (timeline.looping) {
                // Like loopLength, the loop offset is in ticks, at 10 ticks per frame.
                timeline.loopOffset = (short)AssetArchive.readUnsignedShort() * 10;
            }

            // number of slots for running timed commands
            timeline.activeIndices = new short[AssetArchive.readShort()];
            // command count
            timeline.commands = new short[AssetArchive.readShort()];

            // read command data
            for (int idx = 0; idx < timeline.commands.length; idx++) {
                // Commands must be sorted by start frame, because advance stops activating at the
                // first command whose start frame is still ahead.
                timeline.commands[idx] = AssetArchive.readShort();
            }

            // reset timeline state
            timeline.ticks = 0;
            timeline.frame = 0;
            timeline.nextCommand = 0;

            for (int idx = 0; idx < timeline.activeIndices.length; idx++) {
                timeline.activeIndices[idx] = (short)-1;
            }

            // sound preloads
            for (int i = 0; i < timeline.commands.length; ) {
                // command type: bits 4-7
                int mode = (timeline.commands[(i + 0)] & 0xf0) >> 4;
                // This stride rule must match executeCommand and advance; any other stride
                // misaligns every later command.
                if (mode == 0xf) {
                    // global scope: bits 8-15
                    int target = (timeline.commands[(i + 0)] & 0xff00) >> 8;
                    // sound op: bits 0-3
                    int op = (timeline.commands[(i + 0)] & 0xf) >> 0;

                    if (target == 0xff /* 255 */) {
                        // Only global play commands (op 0) are preloaded; the word at i + 2 is the
                        // sound id.
                        if (op == 0) {
                            // load sound effects if sound command
                            SoundManager.loadSound(timeline.commands[(i + 2)]);
                        }
                    }
                    // instantaneous command uses stride 3 versus 5 for timed commands
                    i = i + 3;
                } else {
                    i = i + 5;
                }
            }

            // skip to frame 0
            timeline.seek(0);
        }
        return timeline;
    }

    /**
     * Op 0 plays and op 1 stops the sound with the given id; other ops do nothing. Timed global
     * commands pass the eased value as the id.
     */
    private static void runGlobal(int op, int value) {
        if (op == 0) {
            SoundManager.playSoundFull(value);
        } else if (op == 1) {
            SoundManager.stopSound(value);
        }
    }

    // -----------------------------------------------------------------------
    // Event hooks
    // -----------------------------------------------------------------------

    /**
     * Loops through the command buffer and passes the image id of every
     * layer image command to the texture manager.
     *
     * @param loadMode  true calls unloadSprite, false calls loadSprite
     */
    private void triggerEvents(boolean loadMode) {
        // loop the entire command buffer
        for (int i = 0; i < this.commands.length; ) {
            int mode = (this.commands[i] & 0xF0) >> 4;

            // Only instantaneous commands are inspected; a timed command with property 0 is
            // skipped with stride 5 and its image id is not passed on.
            if (mode == 0xF) {
                int op = (this.commands[i] & 0x0F) >> 0;

                if (op == 0) {
                    // only handle sprite hookups here
                    int target = (this.commands[i] & 0xFF00) >> 8;

                    // skip the global and ignored targets
                    if (target != 0xFF && target != 0xFE) {
                        // true unloads and false loads; fireForward passes true and fireBackward
                        // passes false.
                        if (loadMode) {
                            TextureManager.unloadSprite(this.commands[i + 2]);
                        } else {
                            TextureManager.loadSprite(this.commands[i + 2]);
                        }
                    }
                }
                // instantaneous command types always add 3
                i = i + 3;
            } else {
                i = i + 5;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Command execution
    // -----------------------------------------------------------------------

    /**
     * Process one command at the current timeline position.
     *
     * @param index offset into the command array
     * @return true if the command sets a timed property (keyframe), false for
     *         instantaneous (value-only) commands
     */
    private boolean executeCommand(int index) {
        boolean timed;

        // target layer index (bits 8-15)
        int layerIdx = (this.commands[index] & 0xFF00) >> 8;
        // easing type, 0xF for instantaneous (bits 4-7)
        int property = (this.commands[index] & 0xF0) >> 4;
        // layer property or global op (bits 0-3)
        int keyType = (this.commands[index] & 0x0F) >> 0;

        if (property == 0xF) {
            // global scope
            if (layerIdx == 0xFF) {
                runGlobal(keyType, this.commands[index + 2]);
            } else if (layerIdx != 0xFE) {
                int targetSlot;

                short origSlot;
                int depthSlot;

                // keyType 7 moves the layer by commands[index + 2] depth slots and shifts the
                // layers in between. Example: order [0,1,2,3], layer 3 by -2 gives target slot 1
                // and order [0,3,1,2].
                if (keyType == 7) {
                    short targetSlotVal = this.commands[index + 2];
                    origSlot = 0;
                    depthSlot = origSlot;

                    // If the layer is not found, origSlot stays 0. The target slot must lie within
                    // 0..layerOrder.length - 1, or the array access throws.
                    while (depthSlot < this.layerOrder.length) {
                        if (this.layerOrder[depthSlot] == layerIdx) {
                            origSlot = (short)depthSlot;
                            break; // stop at the first match
                        }
                        depthSlot++;
                    }

                    // calculate target slot position
                    targetSlot = origSlot + targetSlotVal;

                    // we need to move layers towards the target slot
                    {
                        // negative shift: move the layers in between up by one slot
                        if (targetSlotVal < 0) {
                            for (int idx = origSlot; idx > targetSlot; idx--) {
                                this.layerOrder[idx] = this.layerOrder[idx - 1];
                            }
                        }
                        // positive shift: move the layers in between down by one slot
                        if (targetSlotVal > 0) {
                            for (int idx = origSlot; idx < targetSlot; idx++) {
                                this.layerOrder[idx] = this.layerOrder[idx + 1];
                            }
                        }
                        // save the new draw order
                        this.layerOrder[targetSlot] = (short)layerIdx;
                    }
                } else {
                    if (keyType == 4) {
                        // Rotation commands are stored in 1/360 turns; times 40 gives Layer's
                        // 1/14400 units. The short cast wraps values beyond ±819.
                        this.layers[layerIdx].setProperty(keyType,(short)(this.commands[index + 2] * 40));
                    } else {
                        this.layers[layerIdx].setProperty(keyType,this.commands[index + 2]);
                    }
                }
            }
            timed = false;
        } else {
            // timed command with start and end times
            int startTime = this.frame - this.commands[index + 1];
            // Elapsed time and duration are both in frames from the start frame; for example start
            // 10, end 30 and frame 15 give elapsed 5 of 20.
            int dur = this.commands[index + 3] - this.commands[index + 1];
            int start = this.commands[index + 2];
            // The eased float is truncated toward zero by the int cast; easing types 5 to 14 yield
            // -1, which is then applied as the value.
            int end = this.commands[index + 4];
            // rotation values stored scaled down for command encoding; restore value
            if (keyType == 4) {
            	start *= 40;
                end *= 40;
            }
            // scale values are unsigned
            if (keyType == 3 || keyType == 9 || keyType == 10) {
                // Commands are stored as shorts; masking keeps scales above 32767 positive while
                // interpolating, so (short)0xF000 becomes 61440.
                start &= 0xFFFF;
                end &= 0xFFFF;
            }
            // apply easing and get the modified value
            int val = (int)Easing.ease(property, start, end, startTime, dur);
            // global scope
            if (layerIdx == 0xFF) {
                // A timed global command fires its op on every tick it is updated, using the eased
                // value.
                runGlobal(keyType, val);
            } else { // 0xFE targets are ignored
            	if (layerIdx != 0xFE) {
                // otherwise, apply to the target layer
                layers[layerIdx].setProperty(keyType, (short)val);
            }
            }
            timed = true;
        }
        return timed;
    }

    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------

    /** Draw every layer in drawOrder at base position 640×376. */
    public final void drawAll() {
        for (int idx = 0; idx < this.drawOrder.length; idx++) {
            int layerIdx = this.drawOrder[idx];
            // Layers draw at the fixed base position 640, 376 with no mirroring, no added rotation
            // and scale 1.
            this.layers[layerIdx].draw(640.0f, 376.0f, false, 0.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /** Draw at the given position with rotation, alpha and uniform scale, unmirrored. */
    public final void drawScaled(float x, float y, float angle, float alphaScale, float scale) {
        for (int idx = 0; idx < this.drawOrder.length; idx++) {
            int layerIdx = this.drawOrder[idx];
            this.layers[layerIdx].draw(x, y, false, angle, alphaScale, scale, scale);
        }
    }

    /**
     * Draw with full control (coordinates, orientation, alpha, non-uniform
     * scale).
     *
     * @param x           base x position
     * @param y           base y position
     * @param flipH       mirror flag forwarded to every Layer.draw()
     * @param angle       rotation angle forwarded to every Layer.draw()
     * @param alphaScale  alpha scale forwarded to every Layer.draw()
     * @param widthScale  x scale forwarded to every Layer.draw()
     * @param heightScale y scale forwarded to every Layer.draw()
     */
    public final void drawWith(float x, float y, boolean flipH, float angle, float alphaScale, float widthScale, float heightScale) {
        for (int idx = 0; idx < this.drawOrder.length; idx++) {
            int layerIdx = this.drawOrder[idx];
            this.layers[layerIdx].draw(x, y, flipH, angle, alphaScale, widthScale, heightScale);
        }
    }

    // -----------------------------------------------------------------------
    // Advance (core ticking routine)
    // -----------------------------------------------------------------------

    /**
     * Advance the timeline by dt ticks.
     *
     * Updates the running timed commands, then executes every command whose
     * start frame has been reached, and rebuilds the draw order. Looping
     * timelines wrap around instead of finishing.
     *
     * @param dt time to advance by
     * @return true if the timeline has reached its end
     */
    public final boolean advance(int dt) {
        boolean finished;
        // Stays finished until seek resets frame; a placeholder with totalFrames 0 is finished
        // from the start.
        if (this.frame >= this.totalFrames) {
            // Timeline already finished — skip processing
            finished = true;
        } else {
            this.ticks += dt;
            // 10 ticks per frame; for example ticks 125 gives frame 12.
            this.frame = this.ticks / 10;

            // check for loop at frame boundary
            if (this.looping && this.frame >= this.totalFrames) {
                // Carries the overshoot past the end into the loop window. Example: totalFrames 50
                // (loopLength 500), loopOffset 100 and ticks 520 restart at tick 120, frame 12.
                // Inside seek, ticks stay below loopLength, so this branch is not reentered.
                this.seek(this.loopOffset + this.ticks - this.loopLength);
                finished = false;
            } else {
                // update active indices and check for ending
                for (int idx = 0; idx < this.activeIndices.length; idx++) {
                    // Running commands are updated before new ones start, so a command started
                    // this tick is applied once, not twice.
                    if (this.activeIndices[idx] >= 0) {
                        // update current time
                        this.executeCommand(this.activeIndices[idx]);

                        // check end time
                        if (this.frame >= this.commands[this.activeIndices[idx] + 3]) {
                            // Removal happens after the update; at frame >= end frame Easing
                            // returns the end value, so the final value is always applied.
                            this.activeIndices[idx] = -1;
                        }
                    }
                }

                // check for activating commands
                while (this.nextCommand < this.commands.length && this.frame >= this.commands[this.nextCommand + 1]) {
                    // if timed, add to active list and adjust command pointer
                    if (this.executeCommand(this.nextCommand)) {
                        // still running: put it in a free slot
                        if (this.frame < this.commands[this.nextCommand + 3]) {
                            // If no slot is free, the command was applied once above and is not
                            // updated again.
                            for (int idx = 0; idx < this.activeIndices.length; idx++) {
                                if (this.activeIndices[idx] == -1) {
                                    // Offsets are stored as short, so offsets beyond 32767 wrap.
                                    this.activeIndices[idx] = (short)this.nextCommand;
                                    break;
                                }
                            }
                        }
                        // advance command index (stride 5 for timed commands)
                        this.nextCommand = this.nextCommand + 5;
                    } else {
                        // stride 3 for instantaneous commands
                        this.nextCommand = this.nextCommand + 3;
                    }
                }

                // update draw order
                for (int idx = 0; idx < this.drawOrder.length; idx++) {
                    // Rebuilt after this tick's depth moves, so drawing sees the new order.
                    this.drawOrder[idx] = this.layerOrder[idx];
                }

                // return true if finished
                finished = this.frame >= this.totalFrames;
            }
        }
        return finished;
    }

    public final int getTicks() {
        return this.ticks;
    }

    // -----------------------------------------------------------------------
    // State helpers
    // -----------------------------------------------------------------------

    /**
     * Reset all layers and timing to initial state and advance by offset
     * (used to skip ahead after a loop).
     *
     * @param offset time to jump forward after reset (wrapped to loopLen)
     */
    public final void seek(int offset) {
        // Replays from tick 0 instead of restoring saved state: layers and depth order reset, then
        // advance reapplies every command up to the offset. The offset is taken modulo loopLength,
        // so 620 with loopLength 500 replays to tick 120; loopLength must be non-zero.
        this.ticks = 0;
        this.frame = 0;
        this.nextCommand = 0;

        for (int idx = 0; idx < this.layers.length; idx++) {
            this.layers[idx].reset();
            this.layerOrder[idx] = (short)idx;
        }

        // kill all active timed commands
        for (int idx = 0; idx < this.activeIndices.length; idx++) {
            this.activeIndices[idx] = (short)-1;
        }

        // skip to offset within loop window
        this.advance(offset % this.loopLength);
    }

    public final void fireForward() {
        this.triggerEvents(true);
    }

    public final void fireBackward() {
        this.triggerEvents(false);
    }

    /**
     * Returns the union bounding box of all layers as
     * [x0, y0, width, height].
     */
    public final int[] getBounds() {
        // initialise result rect to zero
        int[] result = new int[4];
        // A timeline without layers returns {0, 0, 0, 0}.
        for (int i = 0; i < 4; i++) {
            result[i] = 0;
        }

        for (int idx = 0; idx < this.layers.length; idx++) {
            // seed with layer 0
            if (idx == 0) {
                // Layer.getBounds returns a new array, so adopting it as result does not alter the
                // layer.
                result = this.layers[idx].getBounds();
            } else {
                int[] layerBounds = this.layers[idx].getBounds();

                // extend left edge as needed
                if (layerBounds[0] < result[0]) {
                    result[2] = result[2] + result[0] - layerBounds[0];
                    result[0] = layerBounds[0];
                }
                // extend top edge as needed
                if (layerBounds[1] < result[1]) {
                    result[3] = result[3] + result[1] - layerBounds[1];
                    result[1] = layerBounds[1];
                }

                // extend width positively as needed
                int widthDiff = layerBounds[0] + layerBounds[2] - (result[0] + result[2]);
                // Width grows only when the layer's right edge lies past the current one; for
                // example result x 0 w 10 and layer x 5 w 20 give widthDiff 15 and width 25.
                if (widthDiff > 0) {
                    result[2] = widthDiff + result[2];
                }
                // extend height positively as needed
                int heightDiff = layerBounds[1] + layerBounds[3] - (result[1] + result[3]);
                if (heightDiff > 0) {
                    result[3] = heightDiff + result[3];
                }
            }
        }
        return result;
    }
}
