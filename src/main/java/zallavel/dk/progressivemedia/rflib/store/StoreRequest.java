/*
 * A store task that also records whether a purchase notification arrived while it was pending.
 */
package zallavel.dk.progressivemedia.rflib.store;

import zallavel.dk.progressivemedia.rflib.task.Task;

public final class StoreRequest extends Task
{
	public boolean purchaseCompleted = false;
	
}
