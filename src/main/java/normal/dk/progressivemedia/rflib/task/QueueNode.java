/*
 * Singly linked node that holds one queued task for TaskQueue.
 */
package normal.dk.progressivemedia.rflib.task;

final class QueueNode {
   public LoadTask task;
   public QueueNode next;
}
