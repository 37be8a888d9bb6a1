/*
 * Holds one 16-float projection matrix, which ortho builds fresh and load overwrites from another
 * camera.
 */
package qhd.dk.progressivemedia.rflib.view;

/**
 * A 4x4 projection matrix, column-major as glLoadMatrixf takes it.
 */
public final class Camera {

	public final float[] matrix = new float[16];

	public void load(final Camera m) {
		System.arraycopy(m.matrix, 0, this.matrix, 0, 16);
	}

	/**
	 * Same as glOrtho with near -1 and far 1.
	 */
	public static Camera ortho(final float left, final float right, final float bottom, final float top) {
		final Camera m = new Camera();
		m.matrix[0] = 2.0f / (right - left);
		m.matrix[5] = 2.0f / (top - bottom);
		// With near -1 and far 1, the z scale -2/(far-near) is -1 and the z offset is 0, so index
		// 14 stays at 0.
		m.matrix[10] = -1.0f;
		m.matrix[12] = -(right + left) / (right - left);
		m.matrix[13] = -(top + bottom) / (top - bottom);
		m.matrix[15] = 1.0f;
		return m;
	}
}
