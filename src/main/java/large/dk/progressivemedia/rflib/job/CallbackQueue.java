/*
 * Runs job callbacks one at a time on a single daemon worker thread, started lazily by the first
 * accept. accept appends to a singly linked FIFO under the monitor and notifies. The worker blocks
 * in takeNext until a job arrives and runs each listener in arrival order.
 */
package large.dk.progressivemedia.rflib.job;

public final class CallbackQueue implements Runnable, JobSink {
    private QueueNode head;
    private QueueNode tail;
    private Thread worker;

    private synchronized void startWorker() {
        if (this.worker == null) {
            this.worker = new Thread(this);
            // As a daemon, the endlessly looping worker does not keep the process alive.
            this.worker.setDaemon(true);
            this.worker.start();
        }
    }

    private synchronized AsyncJob takeNext() {
        AsyncJob asyncJob = null;
        try {
            while (true) {
                asyncJob = poll();
                if (asyncJob != null) {
                    return asyncJob;
                }
                // Releases the monitor until accept adds a job and notifies.
                wait();
            }
        } catch (InterruptedException e) {
        }
        // Reached only on interrupt; the null is skipped by run.
        return asyncJob;
    }

    private synchronized AsyncJob poll() {
        AsyncJob asyncJob = null;
        if (this.head != null) {
            QueueNode queueNode = this.head;
            // Removing the only node clears both ends, so accept sees an empty queue.
            if (this.head == this.tail) {
                this.tail = null;
                this.head = null;
            } else {
                this.head = this.head.next;
            }
            notifyAll();
            asyncJob = queueNode.job;
        }
        return asyncJob;
    }

    @Override
    public final synchronized void accept(AsyncJob job) {
        startWorker();
        QueueNode queueNode = new QueueNode();
        queueNode.job = job;
        if (this.head == null) {
            this.tail = queueNode;
            this.head = queueNode;
        } else {
            this.tail.next = queueNode;
            this.tail = queueNode;
        }
        notifyAll();
    }

    @Override
    public final void run() {
        while (true) {
            AsyncJob takeNext = takeNext();
            if (takeNext != null) {
                takeNext.execute();
            }
        }
    }
}
