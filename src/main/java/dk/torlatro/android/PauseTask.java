/*
 * When run, switches the shared activity's GL surface to render only when a frame is requested.
 */
package dk.torlatro.android;

import android.opengl.GLSurfaceView;

final class PauseTask implements Runnable {
    /**
     * A paused surface neither clears nor updates, so it is drawn only when asked.
     */
    public final void run() {
        PMActivity.instance.glSurface.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
    }
}
