/*
 * Completion handler that finishes a store-open task as soon as it runs, without making any
 * billing call.
 */
package normal.dk.progressivemedia.rflib.billing;

import normal.dk.progressivemedia.rflib.task.CompletionHandler;
import normal.dk.progressivemedia.rflib.task.LoadTask;

final class OpenRequestCallback implements CompletionHandler {
    @Override
    public final void onFinished(LoadTask loadTask) {
        loadTask.complete();
    }
}
