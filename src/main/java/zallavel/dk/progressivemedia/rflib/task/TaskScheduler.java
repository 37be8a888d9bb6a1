/*
 * Receives tasks from Task.start to complete them later, for example on TaskQueue's worker thread.
 */
package zallavel.dk.progressivemedia.rflib.task;

public interface TaskScheduler {
    void schedule(Task t);
}
