/*
 * Tracks one unit of work that is run by calling its listener, either directly, through a
 * TaskSink, or on a new thread, and records whether it completed or failed. complete and fail set
 * the state under the lock and call notifyAll, which wakes threads waiting on the task.
 */
package normal.dk.progressivemedia.rflib.task;

public class LoadTask {
   private CompletionHandler listener;
   private TaskSink sink;
   // 0 idle, 1 running, 2 completed, 3 failed
   private int state = 0;
   private boolean deferred = false;

   public final synchronized void setListener(CompletionHandler l) {
      this.listener = l;
   }

   public final synchronized void setSink(TaskSink sk) {
      this.sink = sk;
   }

   public final boolean isFinished() {
      return this.state == 2 || this.state == 3;
   }

   public final boolean isCompleted() {
      return this.state == 2;
   }

   public final void deferCompletion() {
      this.deferred = true;
   }

   public final void notifyListener() {
      // The listener must be set before start; it is called without a null check.
      this.listener.onFinished(this);
   }

   public final synchronized void start() {
      this.state = 1;
      // A deferred task calls its listener on the caller's thread while still holding the task's
      // lock.
      if (this.deferred) {
         this.notifyListener();
      } else if (this.sink != null) {
         this.sink.submit(this);
      } else {
         (new Thread(new TaskRunner(this))).start();
      }
   }

   public final synchronized void complete() {
      this.state = 2;
      this.notifyAll();
   }

   public final synchronized void fail() {
      this.state = 3;
      this.notifyAll();
   }
}
