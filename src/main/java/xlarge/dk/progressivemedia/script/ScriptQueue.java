package xlarge.dk.progressivemedia.script;

import xlarge.api.FrameSpeed;
import xlarge.dk.progressivemedia.game.TextScroller;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.effects.particles.IntTable;
import xlarge.dk.progressivemedia.entity.PathMover;
import xlarge.dk.progressivemedia.entity.Spinner;
import xlarge.dk.progressivemedia.rflib.timing.FrameClock;
import xlarge.dk.progressivemedia.rflib.input.KeyState;

/**
 * Only runners[0] runs. Later entries wait their turn in order.
 */
public final class ScriptQueue {
    public static short[][] scripts;
    public static ScriptRunner[] runners;

    public static void startScript(int index) {
        enqueue(scripts[index]);
    }

    /**
     * Nothing is queued while Spinner.state is 0. When every slot is taken, the script is dropped.
     */
    public static void enqueue(short[] script) {
        ScriptRunner scriptRunner = new ScriptRunner(script);
        if (Spinner.state != 0) {
            for (int i = 0; i < runners.length; i++) {
                if (runners[i] == null) {
                    runners[i] = scriptRunner;
                    return;
                }
            }
        }
    }

    /**
     * Returns false only when the queue is empty.
     */
    public static boolean update() {
        boolean finished;
        if (runners[0] == null) {
            return false;
        }
        ScriptRunner scriptRunner = runners[0];
        long now = FrameClock.now();
        // A finished animation also ends grid mode and releases the tile table, so the next opcode
        // 20 allocates it again.
        if (scriptRunner.anim != null && scriptRunner.anim.advance((int) FrameSpeed.getFrameSpeed())) {
            scriptRunner.anim.fireForward();
            IntTable.table = null;
            scriptRunner.gridMode = false;
            scriptRunner.anim = null;
            scriptRunner.waitMove = false;
        }
        if (!scriptRunner.busy) {
            scriptRunner.pc = scriptRunner.execute(scriptRunner.code, scriptRunner.pc, false);
        } else {
            // This check runs before this frame's flag updates, so busy clears one frame after the
            // last wait ends. The camera only scrolls once every other wait has ended.
            if (!scriptRunner.waitMove
                    && !scriptRunner.waitMusic
                    && !scriptRunner.waitKey
                    && scriptRunner.waitUntil == 0
                    && scriptRunner.waitFrames == -1
                    && scriptRunner.waitSprite < 0
                    && (!scriptRunner.waitAtTarget || Camera.scrollTo(scriptRunner.targetX, scriptRunner.targetY))) {
                scriptRunner.busy = false;
                scriptRunner.waitAtTarget = false;
            }
            if (scriptRunner.waitUntil != 0 && scriptRunner.waitUntil < now) {
                scriptRunner.waitUntil = 0;
            }
            if (scriptRunner.waitKey && KeyState.isPressed(1)) {
                scriptRunner.waitKey = false;
            }
            if (scriptRunner.waitMusic && TextScroller.isFinished()) {
                scriptRunner.waitMusic = false;
            }
            if (scriptRunner.waitFrames != -1
                    && (scriptRunner.anim == null || scriptRunner.anim.getTicks() >= scriptRunner.waitFrames)) {
                scriptRunner.waitFrames = -1;
            }
            if (scriptRunner.waitSprite >= 0) {
                if (!scriptRunner.locked) {
                    // A locked runner does not move the path itself; it only watches for the path
                    // to end.
                    PathMover.advance(scriptRunner.waitSprite, (int) FrameSpeed.getFrameSpeed());
                }
                if (!PathMover.isActive(scriptRunner.waitSprite)) {
                    scriptRunner.waitSprite = -1;
                }
            }
        }
        // The skip key is ignored while the script waits for a key press.
        if ((scriptRunner.pc < scriptRunner.code.length || scriptRunner.busy)
                && scriptRunner.skippable
                && !scriptRunner.waitKey
                && KeyState.isPressed(4096)) {
            if (scriptRunner.waitSprite >= 0) {
                PathMover.advance(scriptRunner.waitSprite, 99999.0f);
            }
            // Repeats because execute returns at each opcode 0. Only the end of the script or
            // opcode 18 stops it.
            while (scriptRunner.pc < scriptRunner.code.length) {
                scriptRunner.pc = scriptRunner.execute(scriptRunner.code, scriptRunner.pc, true);
            }
            scriptRunner.busy = false;
            scriptRunner.anim = null;
            scriptRunner.gridMode = false;
        }
        ScriptRunner head = runners[0];
        if (head.pc < head.code.length || head.busy) {
            finished = false;
        } else {
            finished = true;
        }
        if (finished) {
            // Shifts the queue forward once the head has neither code left nor a pending wait.
            for (int i = 1; i < runners.length; i++) {
                runners[i - 1] = runners[i];
            }
            runners[runners.length - 1] = null;
            TextScroller.reset();
        }
        return true;
    }
}
