/*
 * Wraps the 16 floats of a projection matrix that android.opengl.Matrix fills; ortho builds a new
 * instance per call, while set overwrites an existing one so a caller can keep reusing the same
 * array.
 */
package normal.dk.progressivemedia.rflib.math;

import android.opengl.Matrix;

/**
 * A 4x4 column-major matrix as GL loads it.
 */
public final class OrthoMatrix {
	public final float[] values = new float[16];

	public void set(final OrthoMatrix other) {
		System.arraycopy(other.values, 0, values, 0, 16);
	}

	/**
	 * Orthographic projection with near -1 and far 1: ortho(0, 480, 320, 0) maps (0, 0) to the
	 * top left and (480, 320) to the bottom right.
	 */
	public static OrthoMatrix ortho(final float left, final float right, final float bottom, final float top) {
		final OrthoMatrix m = new OrthoMatrix();
		Matrix.orthoM(m.values, 0, left, right, bottom, top, -1.0f, 1.0f);
		return m;
	}
}
