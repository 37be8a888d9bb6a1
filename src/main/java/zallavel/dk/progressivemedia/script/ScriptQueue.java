package zallavel.dk.progressivemedia.script;

import zallavel.dk.progressivemedia.ai.steering.Car;
import zallavel.dk.progressivemedia.ai.steering.PathMotion;
import zallavel.dk.progressivemedia.game.TextScroller;
import zallavel.dk.progressivemedia.particles.IntTable;
import zallavel.dk.progressivemedia.rflib.core.FrameTimer;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.render.FrameSpeed;

/**
 * Queue of runners. Only queue[0] executes, one step per update call.
 */
public final class ScriptQueue {
    public static ScriptRunner[] queue;
    public static short[][] scripts;

    public static void startScript(int i) {
        enqueue(scripts[i]);
    }

    /**
     * The script is dropped when Car.state is 0 or when every slot is taken.
     */
    public static void enqueue(short[] script) {
        ScriptRunner created = new ScriptRunner(script);
        if (Car.state != 0) {
            int i = 0;
            while (i < queue.length) {
                if (queue[i] == null) {
                    queue[i] = created;
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Returns false only when the queue is empty.
     */
    public static boolean update() {
        long now;
        if (queue[0] == null) {
            return false;
        }
        ScriptRunner runner = queue[0];
        now = FrameTimer.now();
        // When the animation finishes, its textures are unloaded and the grid table is released. A
        // tap wait ends with it.
        if (runner.animation != null && runner.animation.advance((int) FrameSpeed.get())) {
            runner.animation.unloadTextures();
            IntTable.values = null;
            runner.gridEnabled = false;
            runner.animation = null;
            runner.waitTap = false;
        }
        if (!runner.dirty) {
            runner.pc = runner.run(runner.code, runner.pc, false);
        } else {
            // All waits are checked before they are cleared below. The script therefore resumes at
            // the earliest one frame after its last wait ends.
            if (!(runner.waitTap || runner.waitDialog || runner.waitSync || runner.timer != 0 || runner.waitFrame != -1 || runner.waitSpriteId >= 0)) {
                if (!runner.waitMove || Camera.tryMoveTo(runner.x, runner.y)) {
                    runner.dirty = false;
                    runner.waitMove = false;
                }
            }
            // The timer expires once now passes the deadline; 0 means no timer.
            if (!(runner.timer == 0 || runner.timer >= now)) {
                runner.timer = 0;
            }
            if (runner.waitSync && KeyState.isPressed(1)) {
                runner.waitSync = false;
            }
            if (runner.waitDialog && TextScroller.isFinished()) {
                runner.waitDialog = false;
            }
            if (!(runner.waitFrame == -1 || (runner.animation != null && runner.animation.getTicks() < runner.waitFrame))) {
                runner.waitFrame = -1;
            }
            if (runner.waitSpriteId >= 0) {
                // When not ready, the track is driven from here. The wait ends when the track
                // stops being active.
                if (!runner.ready) {
                    PathMotion.updateTrack(runner.waitSpriteId, (int) FrameSpeed.get());
                }
                if (!PathMotion.isActive(runner.waitSpriteId)) {
                    runner.waitSpriteId = -1;
                }
            }
        }
        // Key 4096 skips the rest of the script, unless it is not interruptible or is waiting on
        // key 1. Every remaining step runs with tapped set, because opcode 0 only ends a step.
        if ((runner.pc < runner.code.length || runner.dirty) && runner.interruptible && !runner.waitSync && KeyState.isPressed(4096)) {
            if (runner.waitSpriteId >= 0) {
                PathMotion.updateTrack(runner.waitSpriteId, 99999.0f);
            }
            while (runner.pc < runner.code.length) {
                runner.pc = runner.run(runner.code, runner.pc, true);
            }
            runner.dirty = false;
            runner.animation = null;
            runner.gridEnabled = false;
        }
        // A finished runner is shifted out, and the dialog text is reset.
        if (queue[0].pc >= queue[0].code.length && !queue[0].dirty) {
            int i = 1;
            while (i < queue.length) {
                queue[i - 1] = queue[i];
                i++;
            }
            queue[queue.length - 1] = null;
            TextScroller.reset();
        }
        return true;
    }
}
