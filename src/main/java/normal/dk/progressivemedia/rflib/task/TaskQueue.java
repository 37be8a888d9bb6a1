/*
 * FIFO TaskSink built on a linked list of QueueNodes and served by one daemon worker thread, which
 * starts on the first submit. The worker blocks until a task is queued, removes it and calls its
 * listener, so queued tasks run one at a time in the order they were submitted. Every list change
 * happens under the queue's lock.
 */
package normal.dk.progressivemedia.rflib.task;

public final class TaskQueue implements Runnable, TaskSink {
   private QueueNode head;
   private QueueNode tail;
   private Thread worker;

   private synchronized void ensureWorker() {
      if (this.worker == null) {
         this.worker = new Thread(this);
         this.worker.setDaemon(true);
         this.worker.start();
      }
   }

   private synchronized LoadTask takeNext() {
      LoadTask result = null;

      try {
         while (true) {
            result = this.pollNext();
            if (result != null) {
               break;
            }

            this.wait();
         }
      } catch (InterruptedException e) {
      }

      // The result is null only after an interrupt; run skips it and waits again.
      return result;
   }

   private synchronized LoadTask pollNext() {
      if (this.head == null) {
         return null;
      } else {
         QueueNode removed = this.head;
         // A single node is both head and tail, so both are cleared to mark the queue empty.
         if (this.head == this.tail) {
            this.tail = null;
            this.head = null;
         } else {
            this.head = this.head.next;
         }

         this.notifyAll();
         return removed.task;
      }
   }

   @Override
   public final synchronized void submit(LoadTask task) {
      this.ensureWorker();
      QueueNode node = new QueueNode();
      node.task = task;
      if (this.head == null) {
         this.head = node;
         this.tail = node;
      } else {
         this.tail.next = node;
         this.tail = node;
      }

      this.notifyAll();
   }

   @Override
   public final void run() {
      while (true) {
         LoadTask next = this.takeNext();
         if (next != null) {
            next.notifyListener();
         }
      }
   }
}
