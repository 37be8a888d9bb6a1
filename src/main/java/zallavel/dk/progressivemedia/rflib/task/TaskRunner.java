/*
 * Runnable that completes one task, used by Task.start when no scheduler is set.
 */
package zallavel.dk.progressivemedia.rflib.task;

final class TaskRunner implements Runnable {
	private Task task;

	TaskRunner(Task task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.complete();
	}
}
