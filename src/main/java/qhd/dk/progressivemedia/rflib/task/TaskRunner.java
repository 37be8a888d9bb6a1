package qhd.dk.progressivemedia.rflib.task;

/**
 * A minimal {@link Runnable} that runs the completion callback of
 * a {@link Task}.
 *
 * <p>{@code TaskRunner} is used in {@link Task#start()} when the task has
 * no {@link TaskDispatcher} - the task's completion callback is then
 * invoked on a freshly-started thread.</p>
 */
final class TaskRunner implements Runnable {

    /** The task whose completion callback will be run. */
    private Task toRun;

    /**
     * Creates a runner for the given task.
     *
     * @param task the task whose {@link Task#complete()} should be
     *             invoked
     */
    TaskRunner(Task task) {
        // The runner keeps the task so that run() can complete it later on the new thread.
        this.toRun = task;
    }

    /**
     * Runs the completion callback of the wrapped task.
     */
    @Override
    public final void run() {
        // This calls the listener on the runner's own thread. Nothing here sets the task's state;
        // that is left to the listener.
        this.toRun.complete();
    }
}
