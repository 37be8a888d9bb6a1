package large.dk.progressivemedia.gameui;

/**
 * Runs queued scripts one at a time. Only runners[0] executes, and the rest wait in order.
 */
public final class ScriptQueue
{
    public static short[][] scripts;
    public static ScriptRunner[] runners;

    public static void startScriptAt(int index)
    {
        enqueue(scripts[index]);
    }

    /**
     * The runner is dropped when Spinner.state is 0 or every slot is taken. groupId is read at
     * construction either way.
     */
    public static void enqueue(short[] data)
    {
        ScriptRunner r = new ScriptRunner(data);

        if (large.dk.progressivemedia.effects2.Spinner.state == 0)
        {
            return;
        }
        int i = 0;
        do
        {
            if (i >= runners.length)
            {
                return;
            }
            if (runners[i] == null)
            {
                runners[i] = r;
                return;
            }
            i++;
        } while (true);
    }

    /**
     * Returns false only when the queue is empty. Each call either runs the head to its next yield
     * or checks its waits, never both.
     */
    public static boolean advance()
    {
        boolean result;
        if (runners[0] == null)
        {
            result = false;
        } else
        {
            ScriptRunner runner = runners[0];
            long ts = large.dk.progressivemedia.rflib.engine.TimeKeeper.now();
            // A timeline whose advance returns true is torn down: its sounds are played, the grid
            // is hidden, and the block from opcode 33 is released.
            if (runner.animation != null && runner.animation.advance((int)large.engine.FrameTimer.tick()))
            {
                runner.animation.releaseTextures();
                large.dk.progressivemedia.effects.FrameIndexes.indices = null;
                runner.gridShown = false;
                runner.animation = null;
                runner.blocked = false;
            }
            if (!runner.needsUpdate)
            {
                runner.position = runner.execute(runner.script, runner.position, false);
            } else
            {
                // This test reads the wait flags before the checks below clear them, so the runner
                // resumes one call after its last wait ends. Camera.moveTo is only called once
                // every other wait is over.
                if (!runner.blocked && !runner.waitDialog && !runner.waitKey && runner.waitUntil == 0L && runner.waitFrame == -1 && runner.actorId < 0 && (!runner.waitAtAnchor || large.dk.progressivemedia.scene.Camera.moveTo(runner.anchorX, runner.anchorY)))
                {
                    runner.needsUpdate = false;
                    runner.waitAtAnchor = false;
                }
                // Strictly after: a deadline equal to ts holds for one more call.
                if (runner.waitUntil != 0L && runner.waitUntil < ts)
                {
                    runner.waitUntil = 0L;
                }
                if (runner.waitKey && large.dk.progressivemedia.rflib.input.KeyState.isPressed(1))
                {
                    runner.waitKey = false;
                }
                if (runner.waitDialog && large.dk.progressivemedia.game.TextScroller.isFinished())
                {
                    runner.waitDialog = false;
                }
                if (runner.waitFrame != -1 && (runner.animation == null || runner.animation.getElapsedTicks() >= runner.waitFrame))
                {
                    runner.waitFrame = -1;
                }
                if (runner.actorId >= 0)
                {
                    if (!runner.skipWait)
                    {
                        large.dk.progressivemedia.effects2.TrackManager.updateTrack(runner.actorId, (int)large.engine.FrameTimer.tick());
                    }
                    if (!large.dk.progressivemedia.effects2.TrackManager.isActive(runner.actorId))
                    {
                        runner.actorId = -1;
                    }
                }
            }
            // Skipping needs unfinished work, an interruptible script and no pending key wait. The
            // rest of the script then runs in skip mode, with each yield resuming at once.
            if ((runner.position < runner.script.length || runner.needsUpdate) && runner.interruptible && !runner.waitKey && large.dk.progressivemedia.rflib.input.KeyState.isPressed(4096))
            {
                if (runner.actorId >= 0)
                {
                    large.dk.progressivemedia.effects2.TrackManager.updateTrack(runner.actorId, 99999F);
                }
                for (; runner.position < runner.script.length; runner.position = runner.execute(runner.script, runner.position, true)) { }
                runner.needsUpdate = false;
                runner.animation = null;
                runner.gridShown = false;
            }
            ScriptRunner head = runners[0];
            // The head leaves the queue only when it is at the end with nothing pending. The text
            // scroller is then reset for the next script.
            if (head.position >= head.script.length && !head.needsUpdate)
            {
                for (int i = 1; i < runners.length; i++)
                {
                    runners[i - 1] = runners[i];
                }
                runners[runners.length - 1] = null;

                large.dk.progressivemedia.game.TextScroller.reset();
            }
            result = true;
        }
        return result;
    }

}
