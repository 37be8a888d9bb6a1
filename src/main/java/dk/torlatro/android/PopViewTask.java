/*
 * UI-thread task that removes the last counted child view from the container.
 */
package dk.torlatro.android;

final class PopViewTask implements Runnable {
	public final void run() {
		PMActivity.instance.viewCount--;
		PMActivity.instance.glContainer.removeViewAt( PMActivity.instance.viewCount );
	}
}
