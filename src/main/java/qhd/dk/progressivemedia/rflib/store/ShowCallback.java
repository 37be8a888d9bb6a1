/*
 * Completion listener that marks the completed task as succeeded, used for restore tasks.
 */
package qhd.dk.progressivemedia.rflib.store;

import qhd.dk.progressivemedia.rflib.task.CompletionListener;
import qhd.dk.progressivemedia.rflib.task.Task;

final class ShowCallback implements CompletionListener {

    public ShowCallback() {
    }

    @Override
    public void onComplete(Task task1) {
    	task1.succeed();
    }
}
