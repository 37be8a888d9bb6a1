/*
 * Interprets a bytecode script held in a short array, where each instruction is an opcode followed
 * by a fixed number of operands, and uses it to drive camera, text, audio, track and entity state.
 * execute walks the array from a given position until it reaches opcode 0, opcode 18, an unknown
 * opcode or the end, and returns the position to resume from. Waiting instructions only set fields
 * such as waitUntil, waitKey, waitDialog, waitFrame or blocked, together with needsUpdate, for
 * other code to inspect. Conditional instructions share compare and jump by an offset counted from
 * the end of the instruction. render draws the timeline loaded by opcode 20, optionally with a
 * randomized sprite grid, and always updates the text scroller.
 */
package large.dk.progressivemedia.gameui;

public final class ScriptRunner
{
    /**
     * Script variables shared by every runner, read and written by opcodes 8, 9, 10 and 37; the
     * array must be assigned before any of those opcodes run.
     */
    public static int[] variables;

    int position;
    /**
     * Anchor point set by opcodes 14 and 15, stored as the operand shifted left by 16, so an
     * operand of 3 is stored as 196608.
     */
    int anchorX;
    int anchorY;
    /**
     * Timeline loaded by opcode 20; render draws nothing but the text scroller while it is null.
     */
    public large.dk.progressivemedia.timeline.Timeline animation;
    /**
     * Text group used as the upper 16 bits of string ids in opcodes 28, 36 and 43.
     */
    private int groupId;
    boolean gridShown;
    short[] script;
    public boolean skipWait;
    public boolean enabled;
    boolean interruptible;
    boolean needsUpdate;
    long waitUntil;
    int actorId;
    boolean blocked;
    /**
     * Frame number to wait for, set by opcode 47; -1 after construction.
     */
    int waitFrame;
    boolean waitAtAnchor;
    boolean waitDialog;
    boolean waitKey;

    /**
     * Leaves every field at its Java default, so script is null and groupId is 0 rather than the
     * level's text group.
     */
    public ScriptRunner()
    {
    }

    public ScriptRunner(short[] script)
    {
        groupId = -1;
        gridShown = false;
        this.script = script;
        // Replaces the -1 set above with the text group of the current level.
        groupId = large.dk.progressivemedia.game.Stats.getTextGroup(large.dk.progressivemedia.game.effects2.Config.currentLevelId);
        skipWait = true;
        enabled = true;
        interruptible = true;
        needsUpdate = false;
        waitUntil = 0;
        actorId = -1;
        blocked = false;
        waitFrame = -1;
        waitAtAnchor = false;
        waitDialog = false;
        waitKey = false;
    }

    /**
     * Moves from start to end by the curve chosen by style, as t goes from 0 to duration. Outside
     * that range it returns the end value or the start value before style is looked at, so the -1
     * result for an unknown style only appears for t strictly between 0 and duration. With style
     * 0, start 0, end 10, t 3 and duration 6, the result is 0 + 10 * 3 / 6 = 5.
     */
    public static float easeInterpolate(int style, float start, float end, float t, float duration)
    {
        float v;
        if (t >= duration)
        {
            v = end;
        }
        else
        {
            if (t <= 0.0F)
            {
                return start;
            }
            switch (style)
            {
            case 0:
                v = start + (end - start) * t / duration;
                break;
            case 1:
                // The argument to cos runs from 0 to 0.25 as t runs from 0 to duration.
                v = start + (1.0F - large.engine.MathUtil.cos(0.25F * t / duration)) * (end - start);
                break;
            case 2:
                v = start + large.engine.MathUtil.sin(0.25F * t / duration) * (end - start);
                break;
            case 3:
                // d runs from 0 to 0.5; the first half of the range uses the rising branch and the
                // second half the mirrored one.
                float d = 0.5F * t / duration;
                if (d < 0.25F)
                {
                    v = start + large.engine.MathUtil.sin(d) / 2.0F * (end - start);
                }
                else
                {
                    v = start + (1.0F - large.engine.MathUtil.sin(d) / 2.0F) * (end - start);
                }
                break;
            case 4:
                v = start + (0.5F - large.engine.MathUtil.sin(0.5F * t / duration + 0.25F) / 2.0F) * (end - start);
                break;
            default:
                v = -1.0F;
                break;
            }
        }

        return v;
    }

    /**
     * Op 0 tests greater than, 1 less than, 2 equal and 3 not equal. Any other op gives false,
     * which makes every conditional opcode take its jump.
     */
    private static boolean compare(int a, int op, int b)
    {
        boolean res = false;
        switch (op)
        {
        case 0:
            if (a > b)
            {
                res = true;
            }
            break;
        case 1:
            if (a < b)
            {
                res = true;
            }
            break;
        case 2:
            if (a == b)
            {
                res = true;
            }
            break;
        case 3:
            if (a != b)
            {
                res = true;
            }
            break;
        }
        return res;
    }

    /**
     * Returns the position after the last instruction run, or script.length once the end is
     * reached. With skip set, opcode 17 jumps its track to the end and opcode 42 is passed over.
     */
    public final int execute(short[] script, int pc, boolean skip)
    {
        while (pc < script.length)
        {
            switch (script[pc])
            {
            // Unlike every other opcode, this one breaks out of the switch, and the break that
            // follows then leaves the loop.
            case 0:
                // yields: execution stops after this opcode
                pc++;
                break;

            case 21:
                skipWait = script[pc + 1] == 1;
                pc += 2;
                continue;

            case 34:
                pc += 2;
                continue;

            case 1:
                large.dk.progressivemedia.rflib.engine.TimeKeeper.now();
                needsUpdate = true;
                // The wait deadline is ten times the operand past the current time, so an operand
                // of 50 gives now + 500.
                waitUntil = large.dk.progressivemedia.rflib.engine.TimeKeeper.now() + script[pc + 1] * 10;
                pc += 2;
                continue;

            case 2:
                needsUpdate = true;
                waitKey = true;
                pc++;
                continue;

            case 46:
                // Sets one bit chosen by the operand, so an operand of 3 ORs in 8.
                large.dk.progressivemedia.game.UnitFlags.pendingCount |= 1 << script[pc + 1];
                pc += 2;
                continue;

            case 29:
                large.dk.progressivemedia.game.TextScroller.reset();
                waitDialog = false;
                pc++;
                continue;

            case 45:
                large.dk.progressivemedia.game.effects2.Config.needsRedraw = script[pc + 1] == 1;
                pc += 2;
                continue;

            case 52:
                enabled = script[pc + 1] == 1;
                pc += 2;
                continue;

            case 41:
            {
                short b = script[pc + 2];
                // The selected index is compared one-based, so a selected index of 0 compares as
                // 1.
                int a = large.dk.progressivemedia.game.UnitFlags.selectedIndex + 1;
                if (!compare(a, script[pc + 1], b))
                {
                    // On a failed test the offset is added before the instruction length, so a
                    // jump is relative to the end of the instruction: at pc 10 with offset 6,
                    // execution resumes at 10 + 6 + 4 = 20.
                    pc += script[pc + 3];
                }
                pc += 4;
                continue;
            }

            case 17:
                actorId = script[pc + 1];
                needsUpdate = true;
                pc += 2;
                if (skip)
                {
                    // A large time pushes the track straight to its end when the script is being
                    // skipped.
                    large.dk.progressivemedia.effects2.TrackManager.updateTrack(actorId, 99999F);
                }
                continue;

            case 50:
                large.dk.progressivemedia.effects2.TrackManager.setActive(script[pc + 1], script[pc + 2] == 1);
                pc += 3;
                continue;

            case 51:
                large.dk.progressivemedia.effects2.TrackManager.setPingPong(script[pc + 1], script[pc + 2] == 1);
                pc += 3;
                continue;

            case 33:
                blocked = true;
                needsUpdate = true;
                pc++;
                continue;

            case 47:
                needsUpdate = true;
                waitFrame = script[pc + 1];
                pc += 2;
                continue;

            case 19:
                waitDialog = true;
                needsUpdate = true;
                pc++;
                continue;

            case 48:
                interruptible = script[pc + 1] == 1;
                pc += 2;
                continue;

            case 13:
                large.dk.progressivemedia.game.effects2.Config.levelRunning = true;
                // Takes one operand slot without reading it.
                pc += 2;
                continue;

            case 43:
                large.dk.progressivemedia.game.TextScroller.start(large.dk.progressivemedia.rflib.tables.StringTable.getString((groupId << 16) + script[pc + 1]), script[pc + 2]);
                waitKey = true;
                needsUpdate = true;
                pc += 3;
                continue;

            case 42:
                // Skipping passes over this instruction, so the reset, save and effect of sub-code
                // 2 do not happen; other sub-codes do nothing.
                if (skip)
                {
                    pc += 2;
                    continue;
                }
                switch (script[pc + 1])
                {
                case 2:
                    large.dk.progressivemedia.game.UnitFlags.reset();
                    large.dk.progressivemedia.rflib.storage.SaveState.save();
                    large.dk.progressivemedia.effects.EffectPlayer.start(1, 0);
                    break;
                }
                pc += 2;
                continue;

            case 30:
                large.dk.progressivemedia.rflib.audio.AudioManager.setEnabled(script[pc + 1] == 1);
                pc += 2;
                continue;

            case 31:
                large.dk.progressivemedia.rflib.engine.Vibration.enabled = script[pc + 1] == 1;
                pc += 2;
                continue;

            case 26:
                // Jumps when the audio state differs from the operand, so the instructions that
                // follow run only when the state matches.
                if (large.dk.progressivemedia.rflib.audio.AudioManager.isEnabled() != (script[pc + 1] == 1))
                {
                    pc += script[pc + 2];
                }
                pc += 3;
                continue;

            case 27:
                if (large.dk.progressivemedia.rflib.engine.Vibration.enabled != (script[pc + 1] == 1))
                {
                    pc += script[pc + 2];
                }
                pc += 3;
                continue;

            case 49:
                boolean state = script[pc + 2] == 1;
                // The operand is an index relative to the level's first tether.
                large.dk.progressivemedia.effects2.Tether.enabled[large.dk.progressivemedia.game.effects2.Config.tetherStart + script[pc + 1]] = state;
                pc += 3;
                continue;

            case 24:
            {
                short c = script[pc + 3];
                // operands of 100 and above refer to cell data
                if (c >= 100)
                {
                    // A value of 103, for example, compares against cellData[3] instead of the
                    // literal 103.
                    c = large.dk.progressivemedia.game.UnitFlags.cellData[c - 100];
                }
                int v = large.dk.progressivemedia.game.UnitFlags.cellData[script[pc + 1]];
                if (!compare(v, script[pc + 2], c))
                {
                    pc += script[pc + 4];
                }
                pc += 5;
                continue;
            }

            case 14:
                // Both the camera view and the anchor take the operands shifted left by 16.
                large.dk.progressivemedia.scene.Camera.setView(script[pc + 1] << 16, script[pc + 2] << 16);
                anchorX = script[pc + 1] << 16;
                anchorY = script[pc + 2] << 16;
                pc += 3;
                continue;

            case 6:
                // Offsets are shifted left by 10, so an operand of 2 passes 2048.
                large.dk.progressivemedia.game.effects2.Config.setCameraOffset(script[pc + 1] << 10, script[pc + 2] << 10);
                pc += 3;
                continue;

            case 5:
                large.dk.progressivemedia.game.effects2.Config.cameraX = script[pc + 1] << 16;
                large.dk.progressivemedia.game.effects2.Config.cameraY = script[pc + 2] << 16;
                pc += 3;
                continue;

            case 15:
                anchorX = script[pc + 1] << 16;
                anchorY = script[pc + 2] << 16;
                pc += 3;
                continue;

            case 9:
                variables[script[pc + 1]]++;
                pc += 2;
                continue;

            case 8:
                variables[script[pc + 1]] = script[pc + 2];
                pc += 3;
                continue;

            case 10:
            {
                int b = script[pc + 3];
                // operands of 100 and above refer to variables
                if (b >= 100)
                {
                    b = variables[b - 100];
                }
                int a = variables[script[pc + 1]];
                if (!compare(a, script[pc + 2], b))
                {
                    pc += script[pc + 4];
                }
                pc += 5;
                continue;
            }

            case 3:
                large.dk.progressivemedia.effects2.TrackManager.startTrack(script[pc + 1], script[pc + 2], script[pc + 3], script[pc + 4]);
                pc += 5;
                continue;

            case 25:
                // The entity index is relative to the level's first entity; the value is stored
                // truncated to a byte.
                large.dk.progressivemedia.effects2.EntityState.kinds[large.dk.progressivemedia.game.effects2.Config.firstEntityIndex + script[pc + 1]] = (byte)script[pc + 2];
                pc += 3;
                continue;

            case 18:
                // Moving pc to the end makes the while test fail, ending the script.
                pc = script.length;
                continue;

            case 38:
                large.dk.progressivemedia.effects2.Spinner.mode = script[pc + 2];
                // Only the second operand is read; it sets the mode and selects the triggered
                // effect.
                large.dk.progressivemedia.game.EffectTriggers.triggerByIndex(large.dk.progressivemedia.effects2.Spinner.mode);
                pc += 3;
                continue;

            case 12:
            {
                String message = "Script: Script State [" + (int)script[pc + 1] + "][" + (int)script[pc + 2] + "]";
                if (script[pc + 2] == 1)
                {
                    // Sets the bit of value 2 in the entity's flags when the second operand is 1
                    // and clears it otherwise.
                    large.dk.progressivemedia.effects2.EntityState.flags[large.dk.progressivemedia.game.effects2.Config.firstEntityIndex + script[pc + 1]] |= 2;
                } else
                {
                    large.dk.progressivemedia.effects2.EntityState.flags[large.dk.progressivemedia.game.effects2.Config.firstEntityIndex + script[pc + 1]] &= ~2;
                }
                pc += 3;
                continue;
            }

            case 32:
                // Unconditional jump; the offset counts from the end of this two-slot instruction.
                pc += script[pc + 1] + 2;
                continue;

            case 28:
                int stringId = (groupId << 16) + script[pc + 1];
                // The animation timer is shown only for this one string id, and when skipRender is
                // set, 65552 is shown in its place.
                large.dk.progressivemedia.game.AnimationTimer.setVisible(stringId == 65550);
                if (stringId == 65550 && large.dk.progressivemedia.game.UnitFlags.skipRender)
                {
                    stringId = 65552;
                }
                large.dk.progressivemedia.game.TextScroller.start(large.dk.progressivemedia.rflib.tables.StringTable.getString(stringId), script[pc + 2]);
                // Unlike opcode 43, which waits for a key, the dialog opcodes 28 and 36 set
                // waitDialog.
                waitDialog = true;
                needsUpdate = true;
                pc += 3;
                continue;

            case 36:
                large.dk.progressivemedia.game.TextScroller.start(large.dk.progressivemedia.rflib.tables.StringTable.getString((groupId << 16) + script[pc + 1]), script[pc + 2]);
                waitDialog = true;
                needsUpdate = true;
                pc += 3;
                continue;

            case 7:
                // Masking with 0xffff reads the operand as an unsigned 16-bit fraction, so a
                // stored short of -32768 becomes 32768 / 65536 = 0.5.
                large.dk.progressivemedia.game.effects2.Config.currentFriction = (float)(script[pc + 1] & 0xffff) / 65536F;
                pc += 2;
                continue;

            case 37:
            {
                int b = script[pc + 2];
                if (b >= 100)
                {
                    b = variables[b - 100];
                }
                // Compares the game's frame counter, with the same indirect rule as opcode 10 for
                // operands of 100 and above.
                int a = large.dk.progressivemedia.game.GameScreen.frameCounter;
                if (!compare(a, script[pc + 1], b))
                {
                    pc += script[pc + 3];
                }
                pc += 4;
                continue;
            }

            case 4:
                large.dk.progressivemedia.effects2.TrackManager.setPosition(script[pc + 1], script[pc + 2], script[pc + 3]);
                pc += 4;
                continue;

            case 16:
                waitAtAnchor = true;
                needsUpdate = true;
                // Besides waiting at the anchor, this turns the runner off until something sets
                // enabled again.
                enabled = false;
                pc++;
                continue;

            case 20:
                animation = large.dk.progressivemedia.timeline.Timeline.load(script[pc + 1]);
                animation.ensureTextures();
                animation.advance(0);
                // Loads the sprites from 27 onward that render's grid draws from.
                large.dk.progressivemedia.rflib.texture.SpriteSheet.loadRange(27, 4);
                if (large.dk.progressivemedia.effects.FrameIndexes.indices == null)
                {
                    // One slot per grid cell: rows at y 0 to 464 in steps of 58 give 9, and
                    // columns starting between -29 and 0 and stepping 58 up to 800 give at most
                    // 15, so 9 * 15 = 135. Allocated once and kept across later loads.
                    large.dk.progressivemedia.effects.FrameIndexes.indices = new int[135];
                }
                pc += 2;
                continue;

            case 39:
                large.dk.progressivemedia.effects2.EffectPool.markAlternate(script[pc + 1]);
                pc += 2;
                continue;

            case 40:
                gridShown = script[pc + 1] == 1;
                pc += 2;
                continue;

            case 23:
                large.dk.progressivemedia.game.UnitFlags.cellData[script[pc + 1]] = (byte)script[pc + 2];
                pc += 3;
                continue;

            default:
                // unknown opcodes end the script, since their operand count is not known
                pc = script.length;
                continue;
            }
            break;
        }
        return pc;
    }

    public final void render()
    {
        if (animation != null)
        {
            // Clears the screen to colour 0 before the timeline is drawn on top.
            large.engine.ScreenFill.setColor(0);
            large.engine.ScreenFill.fill();
            animation.draw();
            if (gridShown)
            {
                int i = 0;
                for (int y = 0; y <= 480; y += 58)
                {
                    // Each row starts at a random horizontal offset, so the grid shifts from one
                    // row to the next and from one frame to the next.
                    for (int x = -large.dk.progressivemedia.rflib.tables.LcgRandom.nextByte() % 30; x <= 800; x += 58)
                    {
                        int f;
                        // pick a frame different from the one drawn last time in this cell
                        for (f = large.dk.progressivemedia.rflib.tables.LcgRandom.nextByte() % 4; f == large.dk.progressivemedia.effects.FrameIndexes.indices[i]; f = large.dk.progressivemedia.rflib.tables.LcgRandom.nextByte() % 4) { }
                        // Remembers this cell's frame for the comparison on the next render; the
                        // cells start at 0 from the array allocation.
                        large.dk.progressivemedia.effects.FrameIndexes.indices[i] = f;
                        // Shifts the choice onto the sprite range loaded by opcode 20.
                        f += 27;
                        large.dk.progressivemedia.rflib.texture.SpriteSheet.drawSpriteAt(f, x, y);
                        i++;
                    }

                }

            }
        }
        // Runs every call, even when no timeline is loaded, so text started by the script keeps
        // advancing.
        large.dk.progressivemedia.game.TextScroller.update();
    }
}
