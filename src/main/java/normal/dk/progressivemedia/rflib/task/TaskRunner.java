/*
 * Runnable that calls a task's listener on its own thread; LoadTask.start uses it when no sink is
 * set.
 */
package normal.dk.progressivemedia.rflib.task;

final class TaskRunner implements Runnable {
   private LoadTask task;

   TaskRunner(LoadTask t) {
      this(t, (byte)0);
   }

   private TaskRunner(LoadTask t, byte b) {
      this.task = t;
   }

   @Override
   public final void run() {
      this.task.notifyListener();
   }
}
