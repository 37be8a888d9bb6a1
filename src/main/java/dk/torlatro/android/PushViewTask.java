/*
 * UI-thread task that adds its stored view on top and counts it.
 */
package dk.torlatro.android;

import android.view.View;

final class PushViewTask implements Runnable {
	private View view;
	PushViewTask( View view ) {
		this.view = view;
	}
	public final void run() {
		PMActivity.instance.addContainerView( view );
	}
}
