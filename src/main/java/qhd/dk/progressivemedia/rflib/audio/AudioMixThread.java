package qhd.dk.progressivemedia.rflib.audio;

/**
 * Background thread that pushes mixed audio to the Android output device.
 *
 * <p>{@code AudioMixThread} continuously calls
 * {@link AudioManager#writeBuffer()}. It can be paused and resumed and can
 * be fully stopped. Each transition is a synchronized request that the
 * worker acknowledges by changing the state.</p>
 */
public final class AudioMixThread extends Thread {

    /** Current thread state (STATE_* constants). */
    private int mixState = STATE_IDLE;

    /**
     * Sets the thread state to {@link #STATE_RUNNING}. Called once
     * at the start of {@link #run()}.
     */
    private synchronized void reset() {
        // Until this runs the state is STATE_IDLE. pause() and resumeMixing() called before then
        // do nothing.
        this.mixState = STATE_RUNNING;
    }

    /**
     * Acknowledges a pause request and blocks the worker thread until a
     * resume or stop is requested.
     *
     * <p>This is called from the loop in {@link #run()} whenever
     * {@link #mixState} is {@link #STATE_PAUSE_REQUESTED}.</p>
     */
    private synchronized void awaitRequest() {
        // Wakes the thread blocked in pause(), which waits for STATE_PAUSED.
        this.mixState = STATE_PAUSED;
        notifyAll();

        try {
            while (this.mixState != STATE_RUNNING_REQUESTED
                    && this.mixState != STATE_STOP) {
                // A stop requested while paused ends the wait too. run() then sees STATE_STOP and
                // exits.
                wait();
            }

            // Only a resume is acknowledged here. STATE_STOP is left as it is, for the loop in
            // run().
            if (this.mixState == STATE_RUNNING_REQUESTED) {
                this.mixState = STATE_RUNNING;
                notifyAll();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Sets {@link #mixState} to {@link #STATE_IDLE} and wakes waiters,
     * called just before the worker thread exits.
     */
    private synchronized void markIdle() {
        // Releases halt() and any resumeMixing() that is waiting for STATE_IDLE.
        this.mixState = STATE_IDLE;
        notifyAll();
    }

    /** A stop has been requested; the worker exits at the next loop. */
    private static final int STATE_STOP = 1;

    /** Worker is blocked, waiting for a resume or stop. */
    private static final int STATE_PAUSED = 3;

    /** A pause has been requested and will be honored at the next loop. */
    private static final int STATE_PAUSE_REQUESTED = 4;

    /** Worker is pushing audio. */
    private static final int STATE_RUNNING = 0;

    /** The worker thread is not running. */
    private static final int STATE_IDLE = 2;

    /** A resume has been requested. */
    private static final int STATE_RUNNING_REQUESTED = 5;

    /**
     * Pauses the background mixing thread.
     *
     * <p>Has an effect only when the thread is in {@link #STATE_RUNNING}.
     * The method then blocks until the worker acknowledges by entering
     * {@link #STATE_PAUSED}.</p>
     */
    public final synchronized void pause() {
        // A pause request made while paused, idle or stopping is ignored.
        if (this.mixState == STATE_RUNNING) {
            this.mixState = STATE_PAUSE_REQUESTED;
            try {
                // The worker checks for the request only after each writeBuffer(). This call can
                // therefore block for up to one buffer write.
                while (this.mixState != STATE_PAUSED) {
                    wait();
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Resumes the background mixing thread after a pause.
     *
     * <p>Has an effect only when the thread is in {@link #STATE_PAUSED}.
     * The method then blocks until the worker returns to
     * {@link #STATE_RUNNING} or has exited.</p>
     */
    public final synchronized void resumeMixing() {
        if (this.mixState == STATE_PAUSED) {
            this.mixState = STATE_RUNNING_REQUESTED;
            notifyAll();
            try {
                // Also accepts STATE_IDLE, because halt() can take the lock while this call waits.
                // The worker then exits instead of resuming.
                while (this.mixState != STATE_RUNNING
                        && this.mixState != STATE_IDLE) {
                    wait();
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Requests the worker thread to stop after completing its current
     * buffer cycle, and blocks until it has exited.
     */
    public final synchronized void halt() {
        // Returns at once if the worker has already exited.
        if (this.mixState != STATE_IDLE) {
            this.mixState = STATE_STOP;
            notifyAll();

            try {
                while (this.mixState != STATE_IDLE) {
                    wait();
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Main loop: continuously calls {@link AudioManager#writeBuffer()},
     * yielding to pause requests and exiting on a stop request.
     */
    @Override
    public final void run() {
        reset();

        // The stop check comes before each write. After halt() is requested, at most the write
        // already in progress completes.
        while (this.mixState != STATE_STOP) {
            AudioManager.writeBuffer();
            if (this.mixState == STATE_PAUSE_REQUESTED) {
                awaitRequest();
            }
        }
        markIdle();
    }
}
