package xlarge.dk.progressivemedia.rflib.job;

/**
 * Tracks one job's state and hands it to its callback when started. start marks the job running,
 * then delivers at once on the calling thread if inline, else passes it to the dispatcher, else
 * delivers on a new thread through JobStarter. markSucceeded or markFailed later set a final state
 * and wake waiters.
 */
public class Job {

	// 0 = new, 1 = started, 2 = succeeded, 3 = failed
	private int state;
	private boolean isInline;
	private Callback callback;
	private Dispatcher dispatcher;

	public Job() {
		this.state = 0;
		this.isInline = false;
	}

	public final synchronized void setCallback(Callback callback) {
		this.callback = callback;
	}

	public final synchronized void setDispatcher(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public final boolean isFinished() {
		return this.state == 2 || this.state == 3;
	}

	public final boolean isSucceeded() {
		return this.state == 2;
	}

	public final void setInline() {
		this.isInline = true;
	}

	public final void deliver() {
		this.callback.onComplete(this);
	}

	public final synchronized void start() {
		this.state = 1;
		if(this.isInline) {
			// The callback runs while this job's lock is still held.
			this.deliver();
		} else if(this.dispatcher != null) {
			this.dispatcher.dispatch(this);
		} else {
			Thread thread = new Thread(new JobStarter(this));
			thread.start();
		}

	}

	public final synchronized void markSucceeded() {
		this.state = 2;
		this.notifyAll();
	}

	public final synchronized void markFailed() {
		this.state = 3;
		this.notifyAll();
	}
}
