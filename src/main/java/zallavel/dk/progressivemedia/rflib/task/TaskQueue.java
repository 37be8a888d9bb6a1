/*
 * A TaskScheduler that queues tasks in FIFO order and completes them one at a time on a single
 * daemon worker thread, which the first schedule call creates. schedule appends a node and
 * notifies; the worker blocks in takeNext until pollNext yields the head task.
 */
package zallavel.dk.progressivemedia.rflib.task;

public final class TaskQueue implements Runnable, TaskScheduler {
	private QueueNode tail;
	private QueueNode head;

	private synchronized void ensureWorker() {
		if (worker == null) {
			worker = new Thread(this);
                        worker.setDaemon(true);

			worker.start();
		}
	}

	private synchronized Task takeNext() {
                Task t = null;

                // An interrupt ends the wait with null, which run skips before it waits again.
                try {
                    while ((t = pollNext()) == null) wait();
                } catch (InterruptedException ex) {
                }

                return t;
	}

	private synchronized Task pollNext() {
		if (head == null)
			return null;

		QueueNode node = head;
		
		if (head == tail) {
			tail = null;
			head = null;
		} else
			head = head.next;
		
		notifyAll();

		return node.task;
	}

	private Thread worker;

	@Override
	public final synchronized void schedule(Task task) {

		ensureWorker();
		
		QueueNode node = new QueueNode();
		
		node.task = task;
		if (head == null) {
			tail = node;
			head = node;
		} else {
			tail.next = node;
			tail = node;
		}
		
		notifyAll();
	}

	@Override
	public final void run() {
		while (true) {
			Task task = takeNext();
			if (task != null)
				task.complete();
		}
	}
}
