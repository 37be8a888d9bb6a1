/*
 * Base class for a GL surface that also acts as its own renderer. Subclasses implement the
 * GLSurfaceView.Renderer callbacks and keep their own pause state. They also take the activity's
 * destroy and activity-result events.
 */
package dk.torlatro.android;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

/**
 * The surface each port renders its game on; the port's PMGLSurfaceView is also its renderer.
 */
public abstract class PMGLSurface extends GLSurfaceView implements GLSurfaceView.Renderer
{
	public PMGLSurface(Context context) {
		super(context);
	}

	public abstract boolean isPaused();

	public abstract void setPaused(boolean paused);

	public abstract void onActivityDestroy();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
