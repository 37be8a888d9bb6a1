/*
 * Destination that accepts started tasks for later execution, such as TaskQueue.
 */
package normal.dk.progressivemedia.rflib.task;

public interface TaskSink {
   void submit(LoadTask task);
}
