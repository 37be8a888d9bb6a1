/*
 * Callback that LoadTask.notifyListener invokes with the task itself, on whichever thread start
 * chose.
 */
package normal.dk.progressivemedia.rflib.task;

public interface CompletionHandler {
   void onFinished(LoadTask task);
}
