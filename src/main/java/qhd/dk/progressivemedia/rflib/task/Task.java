package qhd.dk.progressivemedia.rflib.task;

/**
 * A simple unit of work with a lifecycle state and a completion callback.
 *
 * <p>When started, a {@code Task} is handed to its {@link TaskDispatcher},
 * or, if it has none, run on a new thread through a {@link TaskRunner}.
 * Either way {@link #complete()} is eventually called, which notifies the
 * registered {@link CompletionListener}.</p>
 */
public class Task {

    /** Current lifecycle state (0 until started, then see STATE_* constants). */
    private int state = 0;

    /** The callback that is notified when this task completes. */
    private CompletionListener completionListener;

    /** The dispatcher this task is handed to when started. */
    private TaskDispatcher scheduler;

    /** {@code true} if {@link #markPrepared} was called. */
    private boolean prepared = false;

    /** Task has been started but not yet finished. */
    private static final int STATE_STARTED = 1;

    /** Task completed successfully. */
    private static final int STATE_SUCCEEDED = 2;

    /** Task failed. */
    private static final int STATE_FAILED = 3;

    /**
     * Registers the listener that is notified by {@link #complete()}.
     *
     * @param listener the listener to notify, may be {@code null} to
     *                 clear it
     */
    public final synchronized void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Assigns the dispatcher this task is handed to when started. May be
     * {@code null}, in which case a new thread is used.
     *
     * @param dispatcher the dispatcher for this task, or {@code null}
     */
    public final synchronized void setScheduler(TaskDispatcher dispatcher) {
        this.scheduler = dispatcher;
    }

    /**
     * Returns whether this task has finished, either successfully
     * or otherwise.
     *
     * @return {@code true} if the task is in a terminal state
     *         ({@link #STATE_SUCCEEDED} or {@link #STATE_FAILED})
     */
    public final boolean isFinished() {
        // The initial state 0 and STATE_STARTED both count as not finished. A task that has not
        // started therefore reports false here and in isSucceeded.
        return this.state == STATE_SUCCEEDED || this.state == STATE_FAILED;
    }

    /**
     * Returns whether this task finished successfully.
     *
     * @return {@code true} if the task is in the {@link #STATE_SUCCEEDED}
     *         state
     */
    public final boolean isSucceeded() {
        return this.state == STATE_SUCCEEDED;
    }

    /**
     * Marks this task as prepared. If set before the task is started,
     * calling {@link #start()} fires the completion callback immediately
     * on the calling thread instead of dispatching the task.
     */
    public final void markPrepared() {
        this.prepared = true;
    }

    /**
     * Notifies the registered {@link CompletionListener} that this task
     * has been run.
     */
    public final void complete() {
        // Runs on whichever thread calls it: the caller of start() when prepared, a TaskQueue
        // worker, or a TaskRunner thread. A listener must be set before this point.
        this.completionListener.onComplete(this);
    }

    /**
     * Starts this task.
     *
     * <p>If the task was {@linkplain #markPrepared() prepared} ahead of
     * time, the completion listener is fired immediately on the calling
     * thread. Otherwise, the task is dispatched to its scheduler, if it
     * has one, or to a new thread running a {@link TaskRunner} if it does
     * not.</p>
     */
    public final synchronized void start() {
        // No state check is made first. Calling start() again, even after succeed or fail, returns
        // the task to started and runs it again.
        this.state = STATE_STARTED;
        if (this.prepared) {
            // This runs while this task's lock is held. The listener can call succeed() or fail()
            // on the same task because Java locks are reentrant.
            complete();
        } else {
            if (this.scheduler != null) {
                // The dispatcher is called while this task's lock is held. With a TaskQueue, both
                // the task lock and the queue lock are held briefly.
                this.scheduler.dispatch(this);
            } else {
                // The new thread calls complete() after start() has released the lock. The
                // listener then runs without this task's monitor.
                new Thread(new TaskRunner(this)).start();
            }
        }
    }

    /**
     * Marks this task as succeeded and wakes any waiters.
     */
    public final synchronized void succeed() {
        this.state = STATE_SUCCEEDED;
        // Wakes any thread blocked in wait() on this task. Such a thread should recheck
        // isFinished, because notifyAll can wake it for other reasons.
        notifyAll();
    }

    /**
     * Marks this task as failed and wakes any waiters.
     */
    public final synchronized void fail() {
        this.state = STATE_FAILED;
        notifyAll();
    }
}
