package qhd.dk.progressivemedia.rflib.task;

/**
 * A single node in the singly-linked list used by {@link TaskQueue}.
 */
final class QueueNode {

    /** The task this node is carrying. */
    public Task task;

    /** The next node in the queue, or {@code null} if this is the tail. */
    public QueueNode next;

}
