/*
 * Interprets a script held as a short array in which each opcode is followed by its inline
 * operands. run executes from a given index and returns the index where it stopped, so the caller
 * can resume there on a later call. Opcodes write shared static game state (level, camera, paths,
 * entity flags, sound, haptics and the static variables array), start dialog text, or set the
 * instance's wait fields together with dirty. render draws the timeline loaded by opcode 20 and an
 * optional random tile grid, then updates the text scroller.
 */
package zallavel.dk.progressivemedia.script;

import zallavel.dk.progressivemedia.ai.steering.BodyState;
import zallavel.dk.progressivemedia.ai.steering.Car;
import zallavel.dk.progressivemedia.ai.steering.LevelLoader;
import zallavel.dk.progressivemedia.ai.steering.ObjectPhysics;
import zallavel.dk.progressivemedia.ai.steering.PathMotion;
import zallavel.dk.progressivemedia.ai.steering.SpriteManager;
import zallavel.dk.progressivemedia.animation.Timeline;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.HudTimers;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.game.TextScroller;
import zallavel.dk.progressivemedia.game.UnitStats;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.particles.IntTable;
import zallavel.dk.progressivemedia.rflib.audio.SoundManager;
import zallavel.dk.progressivemedia.rflib.core.FrameTimer;
import zallavel.dk.progressivemedia.rflib.core.Haptics;
import zallavel.dk.progressivemedia.rflib.util.RandomGenerator;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.render.GraphicsCalls;
import zallavel.dk.progressivemedia.game.SaveState;

public final class ScriptRunner {
    boolean waitMove;
    /**
     * Script variables shared by every runner, indexed directly by operands; comparison operands
     * of 100 or more read variables[n - 100] instead of a literal, so literal right-hand sides are
     * limited to values below 100.
     */
    public static int[] variables;
    int pc;
    /**
     * Stored by the constructor; run executes whatever array it is passed, not this field.
     */
    short[] code;
    boolean gridEnabled;
    public boolean ready;
    public boolean visible;
    public Timeline animation;
    boolean interruptible;
    /**
     * Absolute deadline set by opcode 1 as FrameTimer.now() plus ten times the operand.
     */
    long timer;
    /**
     * Wait target set by opcode 47; -1 means no frame wait.
     */
    int waitFrame;
    boolean waitDialog;
    boolean dirty;
    boolean waitTap;
    boolean waitSync;
    /**
     * Supplies the high 16 bits of every string id looked up by opcodes 28, 36 and 43.
     */
    private int scriptId;
    /**
     * Sprite id to wait on, set by opcode 17; -1 means none.
     */
    int waitSpriteId;
    /**
     * x and y hold 16.16 fixed-point positions, shifted from whole-unit operands by opcodes 14 and
     * 15.
     */
    int x;
    int y;

    public ScriptRunner() {
    }

    /**
     * Starts with no wait pending, ready and visible set, interruptible set, and scriptId taken
     * from UnitStats.getCost of the current level id.
     */
    public ScriptRunner(short[] code) {
        this.scriptId = -1;
        this.gridEnabled = false;
        this.code = code;
        this.scriptId = UnitStats.getCost(LevelLoader.currentLevelId);
        this.ready = true;
        this.visible = true;
        this.interruptible = true;
        this.dirty = false;
        this.timer = 0;
        this.waitSpriteId = -1;
        this.waitTap = false;
        this.waitFrame = -1;
        this.waitMove = false;
        this.waitDialog = false;
        this.waitSync = false;
    }

    /**
     * Op codes are 0 for greater, 1 for less, 2 for equal and 3 for not equal; any other op yields
     * false, which makes the conditional opcodes take their skip.
     */
    private static boolean compare(int a, int op, int b) {
        boolean res = false;
        switch (op) {
            case 0:
                if (a > b) {
                    res = true;
                }
                break;
            case 1:
                if (a < b) {
                    res = true;
                }
                break;
            case 2:
                if (a == b) {
                    res = true;
                }
                break;
            case 3:
                if (a != b) {
                    res = true;
                }
                break;
        }
        return res;
    }

    /**
     * Each case advances pc by one plus its operand count, so operand counts must match exactly or
     * later words would be read as opcodes; tapped changes the behaviour of opcodes 17 and 42
     * only.
     */
    public final int run(short[] c, int start, boolean tapped) {
        int pc = start;
        // Running past the array ends the loop; the returned index is then at least c.length.
        while (pc < c.length) {
            switch (c[pc]) {
                case 0:
                    // opcode 0 ends this step of the script
                    pc++;
                    return pc;
                case 1:
                    FrameTimer.now();
                    this.dirty = true;
                    // With operand 150 the deadline is now + 1500.
                    this.timer = (c[pc + 1] * 10) + FrameTimer.now();
                    pc += 2;
                    break;
                case 2:
                    this.dirty = true;
                    this.waitSync = true;
                    pc++;
                    break;
                case 3:
                    // Five-word instruction: opcode plus four operands passed straight to
                    // shiftAll.
                    PathMotion.shiftAll(c[pc + 1], c[pc + 2], c[pc + 3], c[pc + 4]);
                    pc += 5;
                    break;
                case 4:
                    PathMotion.applyPosition(c[pc + 1], c[pc + 2], c[pc + 3]);
                    pc += 4;
                    break;
                case 5:
                    // Shifting left by 16 turns whole units into 16.16 fixed point, so 3 becomes
                    // 196608.
                    LevelLoader.cameraX = c[pc + 1] << 16;
                    LevelLoader.cameraY = c[pc + 2] << 16;
                    pc += 3;
                    break;
                case 6:
                    // Operands are scaled by 1024 before being used as a direction delta.
                    LevelLoader.setFacingFromDelta(c[pc + 1] << 10, c[pc + 2] << 10);
                    pc += 3;
                    break;
                case 7:
                    // Masking reads the operand as unsigned 0..65535, so dividing by 65536 gives a
                    // fraction in [0, 1); 0x8000 (short -32768) gives 0.5.
                    LevelLoader.startX = (c[pc + 1] & 65535) / 65536.0f;
                    pc += 2;
                    break;
                case 8:
                    variables[c[pc + 1]] = c[pc + 2];
                    pc += 3;
                    break;
                case 9:
                    variables[c[pc + 1]]++;
                    pc += 2;
                    break;
                case 10:
                    // Layout is variable index, op, right-hand side, skip; with rhs 103 the value
                    // compared is variables[3].
                    int rhs = c[pc + 3];
                    if (rhs >= 100) {
                        rhs = variables[rhs - 100];
                    }
                    if (!compare(variables[c[pc + 1]], c[pc + 2], rhs)) {
                        // A false test skips c[pc + 4] extra words after this instruction, so the
                        // words that follow act as the body of an if.
                        pc += c[pc + 4];
                    }
                    pc += 5;
                    break;
                case 12:
                    new StringBuilder().append("Script: Script State [").append(c[pc + 1]).append("][").append(c[pc + 2]).append("]").toString();
                    // Operand 1 sets bit value 2 in the tile slot's flags; any other value clears
                    // it, since -3 is every bit except 2.
                    if (c[pc + 2] == 1) {
                        int[] flags = BodyState.flags;
                        int slot = LevelLoader.tileBaseIndex + c[pc + 1];
                        flags[slot] = flags[slot] | 2;
                    } else {
                        int[] flags = BodyState.flags;
                        int slot = LevelLoader.tileBaseIndex + c[pc + 1];
                        flags[slot] = flags[slot] & -3;
                    }
                    pc += 3;
                    break;
                case 13:
                    LevelLoader.levelReady = true;
                    // The operand word is skipped unread.
                    pc += 2;
                    break;
                case 14:
                    // Jumps the camera and keeps the same fixed-point position in x and y; opcode
                    // 15 sets only x and y.
                    Camera.jumpTo(c[pc + 1] << 16, c[pc + 2] << 16);
                    this.x = c[pc + 1] << 16;
                    this.y = c[pc + 2] << 16;
                    pc += 3;
                    break;
                case 15:
                    this.x = c[pc + 1] << 16;
                    this.y = c[pc + 2] << 16;
                    pc += 3;
                    break;
                case 16:
                    this.waitMove = true;
                    this.dirty = true;
                    this.visible = false;
                    pc++;
                    break;
                case 17:
                    this.waitSpriteId = c[pc + 1];
                    this.dirty = true;
                    pc += 2;
                    // The wait sprite is recorded either way; when tapped, updateTrack is also
                    // called for it with 99999.0f.
                    if (tapped) {
                        PathMotion.updateTrack(this.waitSpriteId, 99999.0f);
                        break;
                    }
                    break;
                case 18:
                    // Ends the whole script: the loop exits and run returns c.length.
                    pc = c.length;
                    break;
                case 19:
                    this.waitDialog = true;
                    this.dirty = true;
                    pc++;
                    break;
                case 20:
                    // advance(0) is applied right after loading, before any render.
                    this.animation = Timeline.load(c[pc + 1]);
                    this.animation.loadTextures();
                    this.animation.advance(0);
                    // Prepares the texture entries that render draws as tile + 27.
                    TextureBank.ensureLoadedRange(27, 4);
                    // Allocated once and reused by later loads; render needs it as soon as
                    // gridEnabled is set.
                    if (IntTable.values == null) {
                        IntTable.values = new int[144];
                    }
                    pc += 2;
                    break;
                case 21:
                    this.ready = c[pc + 1] == 1;
                    pc += 2;
                    break;
                case 23:
                    EntityFlags.slotFlags[c[pc + 1]] = (byte) c[pc + 2];
                    pc += 3;
                    break;
                case 24:
                    // Same layout as opcode 10, but both sides come from EntityFlags.slotFlags; an
                    // rhs of 100 or more reads slotFlags[rhs - 100].
                    short flagRhs = c[pc + 3];
                    if (flagRhs >= 100) {
                        flagRhs = EntityFlags.slotFlags[flagRhs - 100];
                    }
                    if (!compare(EntityFlags.slotFlags[c[pc + 1]], c[pc + 2], flagRhs)) {
                        pc += c[pc + 4];
                    }
                    pc += 5;
                    break;
                case 25:
                    BodyState.type[LevelLoader.tileBaseIndex + c[pc + 1]] = (byte) c[pc + 2];
                    pc += 3;
                    break;
                case 26:
                    // Skips c[pc + 2] words when the sound setting differs from the operand, so
                    // with operand 1 and sound off, the body is skipped.
                    if (SoundManager.isEnabled() != (c[pc + 1] == 1)) {
                        pc += c[pc + 2];
                    }
                    pc += 3;
                    break;
                case 27:
                    if (Haptics.enabled != (c[pc + 1] == 1)) {
                        pc += c[pc + 2];
                    }
                    pc += 3;
                    break;
                case 28:
                    // The id packs scriptId into the high half and the operand into the low half;
                    // scriptId 1 with operand 14 gives 65550, the only id that shows the HUD
                    // timers, and it is replaced by 65552 when EntityFlags.ready is set.
                    int id = (this.scriptId << 16) + c[pc + 1];
                    HudTimers.setVisible(id == 65550);
                    if (id == 65550 && EntityFlags.ready) {
                        id = 65552;
                    }
                    TextScroller.start(StringTable.getString(id), c[pc + 2]);
                    this.waitDialog = true;
                    this.dirty = true;
                    pc += 3;
                    break;
                case 29:
                    // Only opcode that clears a wait field.
                    TextScroller.reset();
                    this.waitDialog = false;
                    pc++;
                    break;
                case 30:
                    SoundManager.setEnabled(c[pc + 1] == 1);
                    pc += 2;
                    break;
                case 31:
                    Haptics.enabled = c[pc + 1] == 1;
                    pc += 2;
                    break;
                case 32:
                    // Unconditional jump past the two-word instruction; operand 4 gives pc += 6.
                    pc += c[pc + 1] + 2;
                    break;
                case 33:
                    this.waitTap = true;
                    this.dirty = true;
                    pc++;
                    break;
                case 34:
                    // The one operand is skipped unread.
                    pc += 2;
                    break;
                case 36:
                    TextScroller.start(StringTable.getString((this.scriptId << 16) + c[pc + 1]), c[pc + 2]);
                    this.waitDialog = true;
                    this.dirty = true;
                    pc += 3;
                    break;
                case 37:
                    int counterRhs = c[pc + 2];
                    if (counterRhs >= 100) {
                        counterRhs = variables[counterRhs - 100];
                    }
                    // Tests GameScene.spareCounter against a literal or, for 100 and above, a
                    // script variable.
                    if (!compare(GameScene.spareCounter, c[pc + 1], counterRhs)) {
                        pc += c[pc + 3];
                    }
                    pc += 4;
                    break;
                case 38:
                    // The first operand is skipped; the second becomes Car.frame and is played as
                    // an effect.
                    Car.frame = c[pc + 2];
                    SoundPlayer.playEffect(Car.frame);
                    pc += 3;
                    break;
                case 39:
                    SpriteManager.activateSecondary(c[pc + 1]);
                    pc += 2;
                    break;
                case 40:
                    this.gridEnabled = c[pc + 1] == 1;
                    pc += 2;
                    break;
                case 41:
                    short limit = c[pc + 2];
                    // Adds one to EntityFlags.selected before comparing; the limit is always a
                    // literal, with no variable lookup.
                    if (!compare(EntityFlags.selected + 1, c[pc + 1], limit)) {
                        pc += c[pc + 3];
                    }
                    pc += 4;
                    break;
                case 42:
                    // Skipped when tapped; only sub-operation 2 has an effect, resetting entity
                    // flags, saving and starting effect 1.
                    if (!tapped) {
                        switch (c[pc + 1]) {
                            case 2:
                                EntityFlags.reset();
                                SaveState.saveState();
                                EffectPlayer.start(1, 0);
                                break;
                        }
                    }
                    pc += 2;
                    break;
                case 43:
                    TextScroller.start(StringTable.getString((this.scriptId << 16) + c[pc + 1]), c[pc + 2]);
                    // Same text start as opcode 36, but it sets waitSync instead of waitDialog.
                    this.waitSync = true;
                    this.dirty = true;
                    pc += 3;
                    break;
                case 45:
                    LevelLoader.resetPending = c[pc + 1] == 1;
                    pc += 2;
                    break;
                case 46:
                    // Java masks the shift count to its low five bits, so operands select bits 0
                    // to 31.
                    EntityFlags.lastIndex = EntityFlags.lastIndex | (1 << c[pc + 1]);
                    pc += 2;
                    break;
                case 47:
                    this.dirty = true;
                    this.waitFrame = c[pc + 1];
                    pc += 2;
                    break;
                case 48:
                    this.interruptible = c[pc + 1] == 1;
                    pc += 2;
                    break;
                case 49:
                    boolean isAlive = c[pc + 2] == 1;
                    // The object index is offset by LevelLoader.objectBaseIndex, as tile opcodes
                    // are offset by tileBaseIndex.
                    ObjectPhysics.alive[LevelLoader.objectBaseIndex + c[pc + 1]] = isAlive;
                    pc += 3;
                    break;
                case 50:
                    PathMotion.setActive(c[pc + 1], c[pc + 2] == 1);
                    pc += 3;
                    break;
                case 51:
                    PathMotion.setLooping(c[pc + 1], c[pc + 2] == 1);
                    pc += 3;
                    break;
                case 52:
                    this.visible = c[pc + 1] == 1;
                    pc += 2;
                    break;
                default:
                    // Any opcode without a case stops the run the same way opcode 18 does.
                    pc = c.length;
                    break;
            }
        }
        return pc;
    }

    /**
     * Nothing but the text scroller update happens until opcode 20 has loaded an animation.
     */
    public final void render() {
        int cell = 0;
        if (this.animation != null) {
            // The screen is filled with colour 0 before the animation and grid are drawn over it.
            GraphicsCalls.setColorHex(0);
            GraphicsCalls.fillScreen();
            this.animation.draw();
            if (this.gridEnabled) {
                // Rows at gy 0, 58, up to 464 give nine rows; with a start offset of 0 to 29, each
                // row has 15 or 16 columns, so at most 144 cells, the size allocated for
                // IntTable.values.
                for (int gy = 0; gy <= 480; gy += 58) {
                    for (int gx = -RandomGenerator.nextBits24() % 30; gx <= 854; gx += 58) {
                        int tile;
                        // pick a tile that differs from the one last drawn in this cell
                        while (true) {
                            tile = RandomGenerator.nextBits24() % 4;
                            if (tile != IntTable.values[cell]) {
                                break;
                            }
                        }
                        // Stored so the next frame's pick at this cell index differs; cell counts
                        // cells in drawing order across all rows.
                        IntTable.values[cell] = tile;
                        TextureBank.drawEntryRotated(tile + 27, gx, gy);
                        cell++;
                    }
                }
            }
        }
        TextScroller.update();
    }
}
