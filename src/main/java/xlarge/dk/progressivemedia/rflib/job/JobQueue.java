/*
 * Queues dispatched jobs in a linked FIFO list and delivers them one at a time on a single daemon
 * worker thread, started on the first dispatch. The worker blocks in take until dispatch appends a
 * node and notifies, so jobs are delivered in dispatch order.
 */
package xlarge.dk.progressivemedia.rflib.job;

public final class JobQueue implements Runnable, Dispatcher{

	private QueueNode head;
	private QueueNode tail;
	private Thread worker;

	public JobQueue() {
	}

	private synchronized void startWorker() {
		if(this.worker == null) {
			this.worker = new Thread(this);
			this.worker.setDaemon(true);
			this.worker.start();
		}

	}

	private synchronized Job take() {
		Job job = null;

		try {
			while(true) {
				job = this.poll();
				if(job != null) {
					break;
				}
				this.wait();
			}
		} catch (InterruptedException e) {
		}

		return job;
	}

	private synchronized Job poll() {
		if(this.head == null) {
			return null;
		} else {
			QueueNode node = this.head;
			// A lone remaining node is both head and tail, so both are cleared.
			if(this.head == this.tail) {
				this.head = this.tail = null;
			} else {
				this.head = this.head.next;
			}

			this.notifyAll();
			return node.job;
		}
	}

	@Override
	public final synchronized void dispatch(Job job) {
		this.startWorker();
		QueueNode node = new QueueNode();
		node.job = job;
		if(this.head == null) {
			this.tail = node;
			this.head = node;
		} else {
			this.tail.next = node;
			this.tail = node;
		}

		this.notifyAll();
	}

	@Override
	public final void run() {
		while(true) {
			Job job = this.take();
			if(job != null) {
				job.deliver();
			}
		}
	}
}
