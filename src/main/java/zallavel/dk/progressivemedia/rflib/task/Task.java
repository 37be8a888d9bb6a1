/*
 * A unit of work whose completion is delivered to its TaskHandler. start runs it at once, hands it
 * to a scheduler, or runs it on a new thread. succeed and fail record the outcome and wake any
 * waiting threads.
 */
package zallavel.dk.progressivemedia.rflib.task;

public class Task {
	private int state = STATE_PENDING;
	private TaskHandler handler;
	public static final int STATE_PENDING = 0,
			STATE_RUNNING = 1,
			STATE_DONE = 2,
			STATE_ERROR = 3;
	private boolean ready = false;
	private TaskScheduler ts;

	public final synchronized void setHandler(TaskHandler th) {
		this.handler = th;
	}

        public final synchronized void setScheduler(TaskScheduler ts) {
                this.ts = ts;
        }

	public final boolean isFinished() {
		return (state == STATE_DONE || state == STATE_ERROR);
	}

	public final boolean isSucceeded() {
		return state == STATE_DONE;
	}

	public final void markReady() {
		this.ready = true;
	}

	public final void complete() {
		handler.onComplete(this);
	}

	/**
	 * A ready task completes on the calling thread while this lock is held. setHandler must be
	 * called beforehand, because complete calls the handler directly.
	 */
	public final synchronized void start() {
		state = STATE_RUNNING;
		if (ready) {
			complete();
		} else if (ts != null) {
                    ts.schedule(this);
                } else {
			(new Thread(new TaskRunner(this))).start();
		}
	}

	public final synchronized void succeed() {
		state = STATE_DONE;
		notifyAll();
	}

	public final synchronized void fail() {
		state = STATE_ERROR;
		notifyAll();
	}
}
