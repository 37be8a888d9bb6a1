/*
 * Interprets scene scripts stored as flat short arrays: execute walks opcodes from a start index,
 * reads each opcode's operands at fixed offsets after it, and returns the position where it
 * stopped so a later call can resume there. Wait opcodes only set busy plus one wait field and the
 * loop carries on; it stops only at opcode 0, opcode 18, an unhandled opcode or the array end.
 * Other opcodes write shared static state in level, physics, unit flag, sound and vibration
 * classes. Conditional opcodes test a register, slot flag, camera offset or cursor and jump
 * forward by an inline offset when the test fails. draw paints an attached timeline with an
 * optional random tile overlay, then updates scrolling text.
 */
package xlarge.dk.progressivemedia.script;

import xlarge.api.Canvas;
import xlarge.dk.progressivemedia.game.UnitStats;
import xlarge.dk.progressivemedia.game.GameScene;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.TextScroller;
import xlarge.dk.progressivemedia.game.HudAnimator;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.timeline.Timeline;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.effects.particles.IntTable;
import xlarge.dk.progressivemedia.entity.Bodies;
import xlarge.dk.progressivemedia.entity.LevelLoader;
import xlarge.dk.progressivemedia.entity.PathMover;
import xlarge.dk.progressivemedia.entity.PhysicsWorld;
import xlarge.dk.progressivemedia.entity.Spinner;
import xlarge.dk.progressivemedia.entity.SpriteManager;
import xlarge.dk.progressivemedia.rflib.timing.FrameClock;
import xlarge.dk.progressivemedia.rflib.timing.VibrationService;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.storage.SaveStateSerializer;
import xlarge.dk.progressivemedia.rflib.audio.SoundManager;
import xlarge.dk.progressivemedia.rflib.core.LcgRandom;
import xlarge.dk.progressivemedia.rflib.core.StringTable;

public final class ScriptRunner {
    /**
     * Static and shared by every runner; this class never allocates it, so it must be assigned
     * before opcodes 8, 9, 10 or 37 run, and an out-of-range index operand throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] registers;
    int pc;
    int targetX;
    int targetY;
    public Timeline anim;
    /**
     * Shifted left 16 and added to a text operand to form string table keys, so base 1 with
     * operand 14 gives 65536 + 14 = 65550.
     */
    private int scriptBase;
    boolean gridMode;
    short[] code;
    public boolean locked;
    public boolean active;
    boolean skippable;
    boolean busy;
    /**
     * Absolute deadline taken from FrameClock.now() plus ten times the opcode 1 operand.
     */
    long waitUntil;
    int waitSprite;
    boolean waitMove;
    int waitFrames;
    boolean waitAtTarget;
    boolean waitMusic;
    boolean waitKey;

    public ScriptRunner() {
    }

    public ScriptRunner(short[] code) {
        this.scriptBase = -1;
        this.gridMode = false;
        this.code = code;
        // Overwrites the -1 set above, so the key base depends on the level current at
        // construction time.
        this.scriptBase = UnitStats.getHealth(LevelLoader.currentLevel);
        this.locked = true;
        this.active = true;
        this.skippable = true;
        this.busy = false;
        this.waitUntil = 0L;
        this.waitSprite = -1;
        this.waitMove = false;
        this.waitFrames = -1;
        this.waitAtTarget = false;
        this.waitMusic = false;
        this.waitKey = false;
    }

    // op: 0 greater, 1 less, 2 equal, 3 not equal
    private static boolean compare(int left, int op, int right) {
        // Unknown op values fall to default and yield false, so a conditional with a bad op always
        // takes its skip.
        boolean z = false;
        switch (op) {
            case 0:
                if (left > right) {
                    z = true;
                }
                return z;
            case 1:
                if (left < right) {
                    z = true;
                }
                return z;
            case 2:
                if (left == right) {
                    z = true;
                }
                return z;
            case 3:
                if (left != right) {
                    z = true;
                }
                return z;
            default:
                return false;
        }
    }

    // Runs opcodes from start until opcode 0 or the end of the script; operands of 100 and above in comparisons refer to a register.
    public final int execute(short[] script, int start, boolean skipping) {
        int pos = start;
        while (pos < script.length) {
            switch (script[pos]) {
                case 0:
                    // Returns the index just past the 0, so passing it back as start continues
                    // with the next block.
                    pos++;
                    return pos;
                case 1:
                    FrameClock.now();
                    this.busy = true;
                    // The operand is scaled by ten, so 50 sets the deadline 500 clock units ahead.
                    this.waitUntil = FrameClock.now() + ((long) (script[pos + 1] * 10));
                    pos += 2;
                    break;
                case 2:
                    this.busy = true;
                    this.waitKey = true;
                    pos++;
                    break;
                case 3:
                    PathMover.activate(script[pos + 1], script[pos + 2], script[pos + 3], script[pos + 4]);
                    pos += 5;
                    break;
                case 4:
                    PathMover.moveObject(script[pos + 1], script[pos + 2], script[pos + 3]);
                    pos += 4;
                    break;
                case 5:
                    // Shifting by 16 turns whole units into 16.16 fixed point, e.g. 3 becomes
                    // 196608.
                    LevelLoader.startX = script[pos + 1] << 16;
                    LevelLoader.startY = script[pos + 2] << 16;
                    pos += 3;
                    break;
                case 6:
                    // Shifted by 10 rather than 16, so 2 becomes 2048.
                    LevelLoader.updateCameraOffset(script[pos + 1] << 10, script[pos + 2] << 10);
                    pos += 3;
                    break;
                case 7:
                    // Masking makes the short unsigned before dividing, giving a fraction in [0,
                    // 1); a stored -32768 reads as 32768 and yields 0.5.
                    LevelLoader.freeFriction = (script[pos + 1] & 65535) / 65536.0f;
                    pos += 2;
                    break;
                case 8:
                    registers[script[pos + 1]] = script[pos + 2];
                    pos += 3;
                    break;
                case 9:
                    registers[script[pos + 1]] = registers[script[pos + 1]] + 1;
                    pos += 2;
                    break;
                case 10: {
                    // Operands of 100 and above name register (operand - 100), so 103 reads
                    // registers[3]; literal values of 100 or more cannot be written.
                    int right = script[pos + 3];
                    if (right >= 100) {
                        right = registers[right - 100];
                    }
                    if (!compare(registers[script[pos + 1]], script[pos + 2], right)) {
                        // The skip is counted from the end of the five-short instruction, since
                        // the += 5 below still applies; a negative skip jumps backward.
                        pos += script[pos + 4];
                    }
                    pos += 5;
                    break;
                }
                case 12: {
                    String state = "Script: Script State [" + script[pos + 1] + "][" + script[pos + 2] + "]";
                    // Sprite indices are relative to LevelLoader.firstSpriteIndex; operand 1 sets
                    // bit 2 in the sprite's flags and any other value clears it.
                    if (script[pos + 2] == 1) {
                        PhysicsWorld.flags[LevelLoader.firstSpriteIndex + script[pos + 1]] |= 2;
                    } else {
                        PhysicsWorld.flags[LevelLoader.firstSpriteIndex + script[pos + 1]] &= ~2;
                    }
                    pos += 3;
                    break;
                }
                case 13:
                    LevelLoader.levelReady = true;
                    // One operand is stepped over without being read.
                    pos += 2;
                    break;
                case 14:
                    // Unlike opcode 15, which only moves the target, this also moves the camera
                    // origin there at once.
                    Camera.setOrigin(script[pos + 1] << 16, script[pos + 2] << 16);
                    this.targetX = script[pos + 1] << 16;
                    this.targetY = script[pos + 2] << 16;
                    pos += 3;
                    break;
                case 15:
                    this.targetX = script[pos + 1] << 16;
                    this.targetY = script[pos + 2] << 16;
                    pos += 3;
                    break;
                case 16:
                    this.waitAtTarget = true;
                    this.busy = true;
                    // Besides waiting for the target, this clears active, which opcode 52 can set
                    // again.
                    this.active = false;
                    pos++;
                    break;
                case 17:
                    this.waitSprite = script[pos + 1];
                    this.busy = true;
                    pos += 2;
                    // In skip mode the sprite's path is advanced by 99999 in one call; the sprite
                    // wait is set either way.
                    if (skipping) {
                        PathMover.advance(this.waitSprite, 99999.0f);
                        break;
                    } else {
                        break;
                    }
                case 18:
                    pos = script.length;
                    break;
                case 19:
                    this.waitMusic = true;
                    this.busy = true;
                    pos++;
                    break;
                case 20:
                    // The timeline is built, fired backward and advanced by zero before draw uses
                    // it.
                    this.anim = Timeline.parse(script[pos + 1]);
                    this.anim.fireBackward();
                    this.anim.advance(0);
                    // Range 27 and 4 line up with the tile ids draw uses, 27 plus 0 to 3.
                    TextureManager.loadRange(27, 4);
                    if (IntTable.table == null) {
                        // Allocated only once; 180 cells covers draw's largest grid of 10 rows by
                        // 18 columns.
                        IntTable.table = new int[180];
                    }
                    pos += 2;
                    break;
                case 21:
                    this.locked = script[pos + 1] == 1;
                    pos += 2;
                    break;
                case 23:
                    UnitFlags.slotFlags[script[pos + 1]] = (byte) script[pos + 2];
                    pos += 3;
                    break;
                case 24: {
                    int right = script[pos + 3];
                    if (right >= 100) {
                        // Same layout as opcode 10, but operands of 100 and above read slot flags
                        // instead of registers.
                        right = UnitFlags.slotFlags[right - 100];
                    }
                    if (!compare(UnitFlags.slotFlags[script[pos + 1]], script[pos + 2], right)) {
                        pos += script[pos + 4];
                    }
                    pos += 5;
                    break;
                }
                case 25:
                    PhysicsWorld.kind[LevelLoader.firstSpriteIndex + script[pos + 1]] = (byte) script[pos + 2];
                    pos += 3;
                    break;
                case 26:
                    // Skips when the current sound setting differs from the operand's wanted state
                    // (1 means on); opcode 27 does the same for vibration.
                    if (SoundManager.isEnabled() != (script[pos + 1] == 1)) {
                        pos += script[pos + 2];
                    }
                    pos += 3;
                    break;
                case 27:
                    if (VibrationService.enabled != (script[pos + 1] == 1)) {
                        pos += script[pos + 2];
                    }
                    pos += 3;
                    break;
                case 28: {
                    int textId = (this.scriptBase << 16) + script[pos + 1];
                    // The HUD is shown only for key 65550, and that key is swapped for 65552 when
                    // UnitFlags.changed is set.
                    HudAnimator.setVisible(textId == 65550);
                    if (textId == 65550 && UnitFlags.changed) {
                        textId = 65552;
                    }
                    TextScroller.start(StringTable.getString(textId), script[pos + 2]);
                    // Starts the same wait as opcode 19; opcode 36 does the same without the HUD
                    // and key handling.
                    this.waitMusic = true;
                    this.busy = true;
                    pos += 3;
                    break;
                }
                case 29:
                    TextScroller.reset();
                    // Clears that wait but leaves busy untouched.
                    this.waitMusic = false;
                    pos++;
                    break;
                case 30:
                    SoundManager.setEnabled(script[pos + 1] == 1);
                    pos += 2;
                    break;
                case 31:
                    VibrationService.enabled = script[pos + 1] == 1;
                    pos += 2;
                    break;
                case 32:
                    // Unconditional jump counted from the end of the two-short instruction: opcode
                    // 32 with operand 4 at position 10 continues at 16.
                    pos += script[pos + 1] + 2;
                    break;
                case 33:
                    this.waitMove = true;
                    this.busy = true;
                    pos++;
                    break;
                case 34:
                    // One operand is stepped over with no effect.
                    pos += 2;
                    break;
                case 36:
                    TextScroller.start(StringTable.getString((this.scriptBase << 16) + script[pos + 1]), script[pos + 2]);
                    this.waitMusic = true;
                    this.busy = true;
                    pos += 3;
                    break;
                case 37: {
                    int right = script[pos + 2];
                    if (right >= 100) {
                        right = registers[right - 100];
                    }
                    // The op comes first here and the skip sits at offset 3, so this instruction
                    // is four shorts long, not five.
                    if (!compare(GameScene.cameraOffset, script[pos + 1], right)) {
                        pos += script[pos + 3];
                    }
                    pos += 4;
                    break;
                }
                case 38:
                    // Stores the second operand in Spinner.frame and plays that cue; the first
                    // operand is never read.
                    SoundEffects.playCue(Spinner.frame = script[pos + 2]);
                    pos += 3;
                    break;
                case 39:
                    SpriteManager.activate(script[pos + 1]);
                    pos += 2;
                    break;
                case 40:
                    this.gridMode = script[pos + 1] == 1;
                    pos += 2;
                    break;
                case 41:
                    // The cursor is compared one-based and only against a literal; there is no
                    // register form here.
                    if (!compare(UnitFlags.cursor + 1, script[pos + 1], script[pos + 2])) {
                        pos += script[pos + 3];
                    }
                    pos += 4;
                    break;
                case 42:
                    // Acts only outside skip mode and only for operand 2; other operand values do
                    // nothing.
                    if (!skipping) {
                        switch (script[pos + 1]) {
                            case 2:
                                UnitFlags.reset();
                                SaveStateSerializer.serialize();
                                EffectScheduler.start(1, 0);
                                break;
                        }
                    }
                    pos += 2;
                    break;
                case 43:
                    TextScroller.start(StringTable.getString((this.scriptBase << 16) + script[pos + 1]), script[pos + 2]);
                    // Same text start as opcode 36, but waits for a key instead.
                    this.waitKey = true;
                    this.busy = true;
                    pos += 3;
                    break;
                case 45:
                    LevelLoader.firstLoad = script[pos + 1] == 1;
                    pos += 2;
                    break;
                case 46:
                    // Sets one bit, e.g. operand 3 ORs in 8; Java uses only the low five bits of
                    // the shift count, so 35 also sets bit 3.
                    UnitFlags.total = (1 << script[pos + 1]) | UnitFlags.total;
                    pos += 2;
                    break;
                case 47:
                    this.busy = true;
                    this.waitFrames = script[pos + 1];
                    pos += 2;
                    break;
                case 48:
                    this.skippable = script[pos + 1] == 1;
                    pos += 2;
                    break;
                case 49:
                    // Body indices are relative to LevelLoader.extraBase.
                    Bodies.active[LevelLoader.extraBase + script[pos + 1]] = script[pos + 2] == 1;
                    pos += 3;
                    break;
                case 50:
                    PathMover.setActive(script[pos + 1], script[pos + 2] == 1);
                    pos += 3;
                    break;
                case 51:
                    PathMover.setLooping(script[pos + 1], script[pos + 2] == 1);
                    pos += 3;
                    break;
                case 52:
                    this.active = script[pos + 1] == 1;
                    pos += 2;
                    break;
                default:
                    pos = script.length;
                    break;
            }
        }
        return pos;
    }

    /**
     * The black fill and timeline are drawn only while anim is set, but the text scroller updates
     * on every call.
     */
    public final void draw() {
        int cell = 0;
        if (this.anim != null) {
            Canvas.setColorHex(0);
            Canvas.fillScreen();
            this.anim.drawAll();
            if (this.gridMode) {
                // Covers the screen with random tiles, never repeating the previous tile of a cell.
                for (int y = 0; y <= 752; y += 77) {
                    // Each row starts 0 to 29 pixels left of the edge; with offset 0 a row holds
                    // 17 tiles, with offset 29 it holds 18, since -29 + 17 * 77 lands exactly on
                    // 1280.
                    for (int x = -LcgRandom.nextByte() % 30; x <= 1280; x += 77) {
                        int tile = LcgRandom.nextByte() % 4;
                        // The table is expected to come from opcode 20, which allocates it along
                        // with the timeline.
                        while (tile == IntTable.table[cell]) {
                            tile = LcgRandom.nextByte() % 4;
                        }
                        IntTable.table[cell] = tile;
                        // Maps tile choices 0 to 3 onto texture ids 27 to 30.
                        tile += 27;
                        TextureManager.drawRotated(tile, x, y);
                        cell++;
                    }
                }
            }
        }
        TextScroller.updateText();
    }
}
