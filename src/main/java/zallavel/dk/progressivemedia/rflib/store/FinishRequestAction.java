/*
 * A task handler that marks its task successful as soon as the task runs;
 * StoreManager.createRequest attaches it.
 */
package zallavel.dk.progressivemedia.rflib.store;

import zallavel.dk.progressivemedia.rflib.task.Task;
import zallavel.dk.progressivemedia.rflib.task.TaskHandler;

final class FinishRequestAction implements TaskHandler {

	@Override
	public final void onComplete(Task task) {
		task.succeed();
	}

}
