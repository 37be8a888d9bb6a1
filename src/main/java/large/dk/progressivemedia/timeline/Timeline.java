/*
 * Plays keyframed sprite animations read through BfcFile. load reads the frame count, loop flag,
 * sprite count, optional loop start, slot count and a flat command stream, loads the sounds for
 * global play commands, then calls restart(0). Each advance adds ticks and runs the commands whose
 * start frame has come, in cursor order. It also re-evaluates the tweens held in activeSlots until
 * their end frame, and snapshots spriteOrder into visibleSprites for the draw methods. Instant
 * commands set a sprite attribute, move a sprite in the draw order, or play or stop a sound;
 * tweens ease a value between two frames. An id of -1 gives a timeline with no commands or
 * sprites, whose advance reports ended at once.
 */
package large.dk.progressivemedia.timeline;

import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.rflib.audio.AudioManager;
import large.dk.progressivemedia.rflib.storage.BfcFile;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;

public final class Timeline {

    /**
     * Flat stream of 3-short instant and 5-short tween commands. advance stops at the first
     * command whose start frame is still ahead, so the stream must be in start-frame order.
     */
    private short[] commands;
    /**
     * Indices into commands of tweens still running, -1 when free. A tween that finds no free slot
     * is evaluated only on the call that reaches it.
     */
    private short[] activeSlots;
    private int cursor;
    /**
     * Ten ticks make one frame.
     */
    private int elapsedTicks;
    private int currentFrame;
    private int totalFrames;
    private int loopTicks;
    private Sprite[] sprites;
    /**
     * Draw order, changed by attribute-7 commands and copied into visibleSprites at the end of
     * each advance.
     */
    private short[] spriteOrder;
    private int[] visibleSprites;
    private boolean looping;
    /**
     * Tick at which a looping timeline resumes.
     */
    private int loopStart;

    public static Timeline load(short id) {
        Timeline timeline;
        if (id == -1) {
            timeline = new Timeline();
            timeline.commands = new short[0];
            timeline.sprites = new Sprite[0];
            timeline.visibleSprites = new int[0];
        } else {
            BfcFile.openFile(id);
            timeline = new Timeline();
            timeline.totalFrames = BfcFile.readShort();
            timeline.loopTicks = timeline.totalFrames * 10;
            // Only the low bit of the flags byte is used.
            timeline.looping = (BfcFile.readUnsignedByte() & 1) > 0;
            int spriteCount = BfcFile.readUnsignedByte();
            timeline.spriteOrder = new short[spriteCount];
            timeline.visibleSprites = new int[spriteCount];
            timeline.sprites = new Sprite[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                timeline.sprites[i] = new Sprite();
                timeline.spriteOrder[i] = (short) i;
            }
            if (timeline.looping) {
                timeline.loopStart = ((short) BfcFile.readUnsignedShort2()) * 10;
            }
            timeline.activeSlots = new short[BfcFile.readShort()];
            timeline.commands = new short[BfcFile.readShort()];
            for (int i = 0; i < timeline.commands.length; i++) {
                timeline.commands[i] = BfcFile.readShort();
            }

            timeline.elapsedTicks = 0;
            timeline.currentFrame = 0;
            timeline.cursor = 0;
            for (int i = 0; i < timeline.activeSlots.length; i++) {
                timeline.activeSlots[i] = -1;
            }
            // Preload the sounds referenced by global (target 255) play commands
            for (int i = 0; i < timeline.commands.length;) {
                // The 3- and 5-short strides must match executeCommand's layout, or later words
                // would be read as command words.
                if ((timeline.commands[i + 0] & 0xf0) >> 4 == 15) {
                    if ((timeline.commands[i + 0] & 0xff00) >> 8 != 255
                            || ((timeline.commands[i + 0] & 0x0f) >> 0) != 0) {
                    } else {
                        AudioManager.load(timeline.commands[i + 2]);
                    }
                    i += 3;
                } else {
                    i += 5;
                }
            }
            // Runs the frame-0 commands so the sprites hold their initial state before the first
            // draw.
            timeline.restart(0);
        }
        return timeline;
    }

    /**
     * Attribute 0 plays sound number value and attribute 1 stops it. Any other attribute does nothing.
     */
    private static void applyGlobalCommand(int attribute, int value) {
        if (attribute == 0) {
            AudioManager.playSound(value);
        } else if (attribute == 1) {
            AudioManager.stopAllOf(value);
        }
    }

    /**
     * Visits instant commands with attribute 0 aimed at a sprite, skipping targets 255 and 254. A
     * true release releases each image, false ensures it is loaded.
     */
    private void applyTextures(boolean release) {
        // Same 3/5-short stride walk as load and executeCommand.
        for (int i = 0; i < commands.length;) {
            if ((commands[i + 0] & 0xf0) >> 4 != 15) {
                i += 5;
                continue;
            }
            if (((commands[i + 0] & 0x0f) >> 0) == 0) {
                int target = (commands[i + 0] & 0xff00) >> 8;
                if (target != 255 && target != 254) {
                    if (release) {
                        SpriteSheet.releaseTexture(commands[i + 2]);
                    } else {
                        SpriteSheet.ensureTexture(commands[i + 2]);
                    }
                }
            }
            i += 3;
        }

    }

    // A command word holds the target in its high byte, the easing type in bits 4-7
    // and the attribute in bits 0-3; easing type 15 marks a 3-short instant command,
    // any other a 5-short tween. Returns true for tweens.
    private boolean executeCommand(int i) {
        // Masking with 0xff00 drops the short's sign extension, so the target is 0..255; a word of
        // 0xFF0F gives target 255, easing 0, attribute 15.
        int target = (commands[i + 0] & 0xff00) >> 8;
        int easing = (commands[i + 0] & 0xf0) >> 4;
        int attribute = ((commands[i + 0] & 0x0f) >> 0);
        boolean isTween;
        if (easing == 15) {
            if (target == 255) {
                applyGlobalCommand(attribute, commands[i + 2]);
            } else if (target != 254) {
                // Moves sprite target by word1 places in spriteOrder. If it is not found, position 0
                // is used. Example: [0,1,2,3], target=2, word1=-2 gives [2,0,1,3]. The new
                // position, to, must fall inside the array.
                if (attribute == 7) {
                    short word1 = commands[i + 2];
                    int from = 0;
                    do {
                        if (from >= spriteOrder.length) {
                            from = 0;
                            break;
                        }
                        if (spriteOrder[from] == target) {
                            break;
                        }
                        from++;
                    } while (true);
                    // With word1 = 0 neither shift runs and the target is written back in place.
                    int to = from + word1;
                    if (word1 < 0) {
                        for (int pos = from; pos > to; pos--) {
                            spriteOrder[pos] = spriteOrder[pos - 1];
                        }

                    }
                    if (word1 > 0) {
                        for (; from < to; from++) {
                            spriteOrder[from] = spriteOrder[from + 1];
                        }

                    }
                    spriteOrder[to] = (short) target;
                } else if (attribute == 4) {
                    // Rotation is scaled by 40 as in the tween path below, so both reach Sprite in
                    // the same units.
                    sprites[target].setAttribute(attribute, (short) ((commands[i + 2]) * 40));
                } else {
                    sprites[target].setAttribute(attribute, commands[i + 2]);
                }
            }
            isTween = false;
        } else {
            // Tween layout: word, start frame, from value, end frame, to value. elapsed counts the
            // frames since the start frame.
            int elapsed = currentFrame - (int) commands[i + 1];
            int duration = (int) commands[i + 3] - (int) commands[i + 1];
            int fromValue = (int) commands[i + 2];
            int toValue = (int) commands[i + 4];
            if (attribute == 4) {
                fromValue *= 40;
                toValue *= 40;
            }
            // Scales are unsigned: 40960 is stored as -24576, and without the mask the tween would
            // pass through negative values.
            if (attribute == 3 || attribute == 9 || attribute == 10) {
                fromValue &= 0xffff;
                toValue &= 0xffff;
            }
            // The cast to short wraps values above 32767, and Sprite masks them back, so 40960
            // survives.
            int value = (int) ScriptRunner.easeInterpolate(easing, fromValue, toValue, elapsed, duration);
            // A tween on target 255 calls applyGlobalCommand with the eased value on every
            // evaluation.
            if (target == 255) {
                applyGlobalCommand(attribute, value);
            } else if (target != 254) {
                sprites[target].setAttribute(attribute, (short) value);
            }
            isTween = true;
        }
        return isTween;
    }

    /**
     * Draws at anchor (400, 240) with no flip, rotation or extra scale.
     */
    public final void draw() {
        for (int i = 0; i < visibleSprites.length; i++) {
            sprites[visibleSprites[i]].draw(400F, 240F, false, 0.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * scale is used as both the x and the y scale.
     */
    public final void draw(float x, float y, float turns, float alpha, float scale) {
        for (int i = 0; i < visibleSprites.length; i++) {
            sprites[visibleSprites[i]].draw(x, y, false, turns, alpha, scale, scale);
        }

    }

    public final void draw(float x, float y, boolean flip, float turns, float alpha, float scaleX, float scaleY) {
        for (int i = 0; i < visibleSprites.length; i++) {
            sprites[visibleSprites[i]].draw(x, y, flip, turns, alpha, scaleX, scaleY);
        }

    }

    public final boolean advance(int ticks) {
        boolean ended;
        // Once the last frame is reached, a non-looping timeline stays ended and ignores further
        // ticks.
        if (currentFrame >= totalFrames) {
            ended = true;
        } else {
            elapsedTicks += ticks;
            // For example, 37 accumulated ticks give frame 3.
            currentFrame = elapsedTicks / 10;
            if (looping && currentFrame >= totalFrames) {
                // Wraps to the loop start, carrying the overshoot. With 50 frames (500 ticks) and
                // a loopStart of 100, 530 ticks restart at 130, which is frame 13.
                restart(loopStart + elapsedTicks - loopTicks);
                ended = false;
            } else {
                // Running tweens are evaluated first; a slot is freed after its evaluation at or
                // past its end frame (word 3).
                for (int i = 0; i < activeSlots.length; i++) {
                    if (activeSlots[i] >= 0) {
                        executeCommand(activeSlots[i]);
                        if (currentFrame >= commands[activeSlots[i] + 3]) {
                            activeSlots[i] = -1;
                        }
                    }
                }

                do {
                    // Runs every command whose start frame has arrived. A tween not yet at its end
                    // frame takes a free slot, so later calls keep evaluating it.
                    if (cursor >= commands.length || currentFrame < commands[cursor + 1]) {
                        break;
                    }
                    if (executeCommand(cursor)) {
                        if (currentFrame < commands[cursor + 3]) {
                            for (int i = 0; i < activeSlots.length; i++) {
                                if (activeSlots[i] == -1) {
                                    activeSlots[i] = (short) cursor;
                                    break;
                                }
                            }

                        }
                        cursor += 5;
                    } else {
                        cursor += 3;
                    }
                } while (true);
                // draw reads this snapshot, so order changes show only after advance.
                for (int i = 0; i < visibleSprites.length; i++) {
                    visibleSprites[i] = spriteOrder[i];
                }

                ended = currentFrame >= totalFrames;
            }
        }
        return ended;
    }

    public final int getElapsedTicks() {
        return elapsedTicks;
    }

    /**
     * Rebuilds state from scratch: every sprite is reset, order and slots are cleared, then all
     * commands up to ticks are replayed.
     */
    public final void restart(int ticks) {
        elapsedTicks = 0;
        currentFrame = 0;
        cursor = 0;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].reset();
            spriteOrder[i] = (short) i;
        }

        for (int i = 0; i < activeSlots.length; i++) {
            activeSlots[i] = -1;
        }

        // The modulo keeps the replay within one loop length.
        advance(ticks % loopTicks);
    }

    public final void releaseTextures() {
        applyTextures(true);
    }

    public final void ensureTextures() {
        applyTextures(false);
    }

    /**
     * Union of every sprite's box as {x, y, width, height}, hidden sprites included. The first
     * sprite seeds it, and no sprites gives zeros.
     */
    public final int[] getBounds() {
        int[] bounds = new int[4];
        int i;
        int j;
        int k;
        for (i = 0; i < 4; i++) {
            bounds[i] = 0;
        }

        for (int j1 = 0; j1 < sprites.length; j1++) {
            int[] spriteBounds = sprites[j1].getBounds();
            if (j1 == 0) {
                bounds = spriteBounds;
            } else {
                // Extending left or up grows the size by the shift. For example, {0,0,10,10} plus
                // {-5,2,4,20} gives {-5,0,15,10} here, then the bottom check below adds 12 for
                // {-5,0,15,22}.
                if (spriteBounds[0] < bounds[0]) {
                    bounds[2] += bounds[0] - spriteBounds[0];
                    bounds[0] = spriteBounds[0];
                }
                if (spriteBounds[1] < bounds[1]) {
                    bounds[3] += bounds[1] - spriteBounds[1];
                    bounds[1] = spriteBounds[1];
                }
                j = (spriteBounds[0] + spriteBounds[2]) - (bounds[0] + bounds[2]);
                if (j > 0) {
                    bounds[2] = j + bounds[2];
                }
                k = (i = (spriteBounds[1] + spriteBounds[3]) - (bounds[1] + bounds[3]));
                if (k > 0) {
                    bounds[3] = i + bounds[3];
                }
            }
        }

        return bounds;
    }
}
