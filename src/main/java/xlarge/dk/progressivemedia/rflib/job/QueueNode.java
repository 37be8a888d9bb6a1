/*
 * One link of JobQueue's list: a job and the next node.
 */
package xlarge.dk.progressivemedia.rflib.job;

final class QueueNode {
	public Job job;
	public QueueNode next;

	QueueNode() {
		this.job = null;
		this.next = null;
	}
}
