package zallavel.dk.progressivemedia.rflib.task;

/**
 * Receives a task when its completion runs, on whichever thread runs it.
 */
public interface TaskHandler {
    void onComplete(Task t);
}
