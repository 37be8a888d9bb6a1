package qhd.dk.progressivemedia.rflib.task;

/**
 * Something that runs a {@link Task}, typically from a thread other than
 * the one that started it.
 *
 * <p>Implementations call the task's {@link Task#complete()} at some
 * point. See {@link TaskQueue} for an implementation.</p>
 */
public interface TaskDispatcher {

    /**
     * Accepts the given task for execution.
     *
     * @param task the task to run
     */
    void dispatch(Task task);
}
