/*
 * Runs the audio loop on its own thread and coordinates it with callers through one state field
 * guarded by the object monitor. Each pass writes a buffer, then checks for a pause request.
 * pauseMixer, resumeMixer and stopMixer set a request state, notify, and block until the loop
 * reports the state they expect.
 */
package large.dk.progressivemedia.rflib.audio;

public final class AudioMixerThread extends Thread {
    // 0 = running, 1 = stop requested, 2 = stopped, 3 = paused,
    // 4 = pause requested, 5 = resume requested
    private int state = 2;

    private synchronized void markRunning() {
        this.state = 0;
    }

    private synchronized void holdAudioThread() {
        // Publishing 3 wakes pauseMixer, which waits for exactly that value.
        this.state = 3;
        notifyAll();
        try {
            while (!(this.state == 5 || this.state == 1)) {
                wait();
            }
            // On a stop request the state stays 1, so run's loop ends and markReady follows.
            if (this.state == 5) {
                this.state = 0;
                notifyAll();
            }
        } catch (Exception e) {
        }
    }

    private synchronized void markReady() {
        this.state = 2;
        notifyAll();
    }

    public final synchronized void pauseMixer() {
        // Only a running mixer can be paused; before run starts or after it stops, this returns at
        // once.
        if (this.state == 0) {
            this.state = 4;
            try {
                while (this.state != 3) {
                    wait();
                }
            } catch (Exception e) {
            }
        }
    }

    public final synchronized void resumeMixer() {
        if (this.state == 3) {
            this.state = 5;
            notifyAll();
            try {
                // State 2 also ends the wait, for when a stop request overtakes the resume and the
                // loop exits instead.
                while (this.state != 0 && this.state != 2) {
                    wait();
                }
            } catch (Exception e) {
            }
        }
    }

    public final synchronized void stopMixer() {
        // Setting 1 also wakes a paused loop, which sees the stop and exits.
        if (this.state != 2) {
            this.state = 1;
            notifyAll();
            try {
                while (this.state != 2) {
                    wait();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void run() {
        markRunning();
        while (this.state != 1) {
            AudioManager.writeBuffer();
            if (this.state == 4) {
                holdAudioThread();
            }
        }
        markReady();
    }
}
