/*
 * When run, switches the shared activity's GL surface back to continuous rendering; PauseTask does
 * the reverse.
 */
package dk.torlatro.android;

import android.opengl.GLSurfaceView;

final class UnpauseTask implements Runnable {
    /**
     * The running game draws every frame again.
     */
    public final void run() {
        PMActivity.instance.glSurface.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
    }
}
