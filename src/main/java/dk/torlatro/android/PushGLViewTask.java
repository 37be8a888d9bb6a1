/*
 * UI-thread task that puts the GL surface back on top of the container.
 */
package dk.torlatro.android;

final class PushGLViewTask implements Runnable {
	public final void run() {
		PMActivity.instance.addContainerView( PMActivity.instance.glSurface );
	}
}
