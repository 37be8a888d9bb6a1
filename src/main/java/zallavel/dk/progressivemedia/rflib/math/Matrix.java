/*
 * A 4x4 float matrix stored column-major, with an orthographic projection builder.
 */
package zallavel.dk.progressivemedia.rflib.math;

/**
 * A 4x4 matrix, column-major as glLoadMatrixf takes it.
 */
public final class Matrix {
    public final float[] values = new float[16];

    public void set(Matrix m) {
        System.arraycopy(m.values, 0, this.values, 0, 16);
    }

    /**
     * Same as glOrtho with near -1 and far 1.
     */
    public static Matrix ortho(float left, float right, float bottom, float top) {
        Matrix m = new Matrix();
        m.values[0] = 2.0F / (right - left);
        m.values[5] = 2.0F / (top - bottom);
        m.values[10] = -1.0F;
        // Example: ortho(0, 854, 480, 0) sends x 0 to -1 and x 854 to 1, and y 0 to 1 and y 480 to
        // -1, so y grows down the screen.
        m.values[12] = -(right + left) / (right - left);
        m.values[13] = -(top + bottom) / (top - bottom);
        m.values[15] = 1.0F;
        return m;
    }
}
