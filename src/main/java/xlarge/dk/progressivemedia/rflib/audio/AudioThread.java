/*
 * Runs the audio pump loop on its own thread and lets other threads pause, resume or stop it
 * through a handshake on one shared state field. Each request method is synchronized, sets the
 * requested state, then waits until the loop reports the matching state. run calls
 * SoundManager.pumpAudio over and over and checks for pause and stop requests between pumps.
 */
package xlarge.dk.progressivemedia.rflib.audio;

public final class AudioThread extends Thread {

	// 0 = running, 1 = stop requested, 2 = stopped, 3 = paused, 4 = pause requested, 5 = resume requested
	private int state = 2;

	private synchronized void markRunning() {
		this.state = 0;
	}

	/**
	 * A halt while paused leaves state 1 here, so run then sees the stop and exits.
	 */
	private synchronized void acknowledgePause() {
		this.state = 3;
		this.notifyAll();

		try {
			// report the pause, then wait until resumed or stopped
			while(this.state != 5 && this.state != 1) {
				this.wait();
			}

			if(this.state == 5) {
				this.state = 0;
				this.notifyAll();
			}
		} catch (Exception ignored) {
			;
		}

	}

	private synchronized void markStopped() {
		this.state = 2;
		this.notifyAll();
	}

	public final synchronized void requestPause() {
		if(this.state == 0) {
			this.state = 4;

			try {
				while(this.state != 3) {
					this.wait();
				}
			} catch (Exception ignored) {
				;
			}

		}
	}

	public final synchronized void requestResume() {
		if(this.state == 3) {
			this.state = 5;
			this.notifyAll();

			try {
				while(this.state != 0 && this.state != 2) {
					this.wait();
				}
			} catch (Exception ignored) {
				;
			}

		}
	}

	public final synchronized void halt() {
		if(this.state != 2) {
			this.state = 1;
			this.notifyAll();

			try {
				while(this.state != 2) {
					this.wait();
				}
			} catch (Exception ignored) {
				;
			}

		}
	}

	@Override
	public final void run() {
		this.markRunning();

		while(this.state != 1) {
			SoundManager.pumpAudio();
			if(this.state == 4) {
				this.acknowledgePause();
			}
		}

		this.markStopped();
	}
}
