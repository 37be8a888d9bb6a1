/*
 * One link of TaskQueue's singly linked FIFO, holding one task.
 */
package zallavel.dk.progressivemedia.rflib.task;

final class QueueNode {
	public QueueNode next;
	public Task task;
}
