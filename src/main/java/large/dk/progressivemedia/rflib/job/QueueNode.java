/*
 * One link of CallbackQueue's FIFO, holding a job and its successor.
 */
package large.dk.progressivemedia.rflib.job;

final class QueueNode {
    public AsyncJob job;
    public QueueNode next;
}
