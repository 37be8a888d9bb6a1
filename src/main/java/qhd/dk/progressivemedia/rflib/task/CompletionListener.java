package qhd.dk.progressivemedia.rflib.task;

/**
 * Callback interface for receiving completion notifications from tasks.
 */
public interface CompletionListener {

    /**
     * Called when the given task completes.
     *
     * @param task the task that completed
     */
    void onComplete(Task task);
}
