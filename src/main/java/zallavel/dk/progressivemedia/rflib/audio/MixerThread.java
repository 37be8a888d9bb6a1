/*
 * Runs the audio mixing loop on its own thread and lets other threads pause, resume or stop it
 * through a small state machine guarded by this object's monitor. A caller sets a request state
 * and then blocks until the loop answers it. The loop checks the state around each buffer write,
 * parks in acknowledgePause while paused, and sets STATE_STOPPED when it exits.
 */
package zallavel.dk.progressivemedia.rflib.audio;

public final class MixerThread extends Thread {
    private int state = STATE_STOPPED;

    private static final int STATE_RUNNING = 0;
    private static final int STATE_STOPPING = 1;
    private static final int STATE_STOPPED = 2;
    private static final int STATE_REQ_PAUSE = 4;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_REQ_RESUME = 5;

    /**
     * Returns at once if already stopped; otherwise it waits until run() reaches markStopped, so
     * the caller knows no more buffers will be written.
     */
    public final synchronized void requestStop() {
        if (state == STATE_STOPPED) return;

        state = STATE_STOPPING;
        notifyAll();

        try {
            while (state != STATE_STOPPED)
                wait();
        } catch (Exception ex) {
        }
    }

    public final synchronized void requestPause() {
        if (state != STATE_RUNNING) return;

        state = STATE_REQ_PAUSE;

        try {
            while (state != STATE_PAUSED)
                wait();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on the mixer thread, which sleeps here until a resume or stop request; on a stop
     * request the state stays STATE_STOPPING so the run loop exits.
     */
    private synchronized void acknowledgePause() {
        state = STATE_PAUSED;
        notifyAll();

        try {
            while (state != STATE_REQ_RESUME && state != STATE_STOPPING)
                wait();

            if (state == STATE_REQ_RESUME) {
                state = STATE_RUNNING;
                notifyAll();
            }
        } catch (Exception ex) {
        }
    }

    public final synchronized void requestResume() {
        if (state != STATE_PAUSED) return;

        state = STATE_REQ_RESUME;
        notifyAll();

        try {
            while (state != STATE_RUNNING && state != STATE_STOPPED)
                wait();
        } catch (Exception ex) {
        }
    }

    private synchronized void markRunning() {
        state = STATE_RUNNING;
    }

    private synchronized void markStopped() {
        state = STATE_STOPPED;
        notifyAll();
    }

    @Override
    public final void run() {
        markRunning();

        while (state != STATE_STOPPING) {
            SoundManager.writeBuffer();

            if (state == STATE_REQ_PAUSE)
                acknowledgePause();
        }

        markStopped();
    }
}
