package qhd.dk.progressivemedia.rflib.task;

/**
 * A simple single-worker FIFO queue for {@link Task}s.
 *
 * <p>{@code TaskQueue} implements {@link TaskDispatcher} by holding
 * incoming tasks in a linked list and processing them one at a time on
 * a single background worker thread owned by the queue itself.</p>
 *
 * <p>Tasks are run in FIFO order. The worker thread is started lazily on
 * the first call to {@link #dispatch}.</p>
 */
public final class TaskQueue implements Runnable, TaskDispatcher {

    /** The background worker thread, or {@code null} if it hasn't
     * been started yet. */
    private Thread worker;

    /** The first node in the pending-task list, or {@code null} if empty. */
    private QueueNode head;

    /** The last node in the pending-task list, or {@code null} if empty. */
    private QueueNode tail;

    /**
     * Starts the worker thread if it has not been started yet.
     *
     * <p>The worker is a daemon thread so it will not prevent JVM
     * shutdown.</p>
     */
    private synchronized void ensureWorker() {
        // The worker is created on the first dispatch only. Later calls reuse it, and it is never
        // restarted.
        if (this.worker == null) {
            this.worker = new Thread(this);
            // As a daemon, a worker blocked in take() does not keep the JVM alive.
            this.worker.setDaemon(true);
            this.worker.start();
        }
    }

    /**
     * Pops the next task off the queue, blocking until one is available.
     *
     * <p>Called only from the worker thread.</p>
     *
     * @return the next task to run, or {@code null} if the thread was
     *         interrupted while waiting
     */
    private synchronized Task take() {
        Task task = null;
        try {
            do {
                task = poll();
                if (task != null) break;
                // Releases the queue lock while waiting, so that dispatch() can enqueue and
                // notify. The loop polls again after every wake-up.
                wait();
            } while (true);
        } catch (InterruptedException ignored) { }
        return task;
    }

    /**
     * Removes the next task from the head of the queue without blocking.
     *
     * @return the removed task, or {@code null} if the queue is empty
     */
    private synchronized Task poll() {
        if (this.head == null) return null;
        QueueNode node = this.head;
        // With one node left, head and tail are the same node. Both are cleared so the next
        // dispatch sees an empty queue.
        if (this.head == this.tail) {
            this.tail = null;
            this.head = null;
        } else {
            this.head = this.head.next;
        }
        notifyAll();
        return node.task;
    }

    /**
     * Adds a task to the end of the queue, starting the worker thread
     * if it is not running yet, and wakes the worker.
     *
     * @param task the task to run
     */
    @Override
    public final synchronized void dispatch(Task task) {
        ensureWorker();

        QueueNode newNode = new QueueNode();
        newNode.task = task;

        // When head is null the queue is empty, and tail is null as well. The new node becomes
        // both ends.
        if (this.head == null) {
            this.tail = newNode;
            this.head = newNode;
        } else {
            this.tail.next = newNode;
            this.tail = newNode;
        }
        // Wakes the worker if it is waiting in take().
        notifyAll();
    }

    /**
     * Worker loop: takes tasks from the queue and runs their completion
     * callbacks, forever.
     */
    @Override
    public final void run() {
        while (true) {
            // take() releases the queue lock before returning. complete() therefore runs unlocked,
            // and a listener may dispatch further tasks without deadlock.
            Task task = take();
            if (task != null) {
                task.complete();
            }
        }
    }
}
