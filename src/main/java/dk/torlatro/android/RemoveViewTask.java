/*
 * UI-thread task that removes one given view wherever it sits and lowers the view count.
 */
package dk.torlatro.android;

import android.view.View;

final class RemoveViewTask implements Runnable {
	private View view;
	RemoveViewTask( View view ) {
		this.view = view;
	}
	public final void run() {
		PMActivity.instance.viewCount--;
		PMActivity.instance.glContainer.removeView( view );
	}
}
