/*
 * Holds a 4x4 float matrix in a public 16-element array. set copies another matrix's values into
 * this one, and ortho builds a fresh orthographic projection with every other element left at 0.
 */
package xlarge.dk.progressivemedia.rflib.math;

/**
 * A 4x4 matrix, column-major as glLoadMatrixf takes it.
 */
public final class Matrix4
{
    public final float[] values = new float[16];

    public void set( Matrix4 m )
    {
        System.arraycopy( m.values, 0, values, 0, 16 );
    }

    /**
     * The same projection as glOrtho with near -1 and far 1.
     */
    public static Matrix4 ortho( float left, float right, float bottom, float top )
    {
        Matrix4 m = new Matrix4( );
        m.values[0] = 2.0f / ( right - left );
        m.values[5] = 2.0f / ( top - bottom );
        // With near -1 and far 1, -2/(far - near) gives -1 and -(far + near)/(far - near) gives 0,
        // so index 14 stays 0.
        m.values[10] = -1.0f;
        m.values[12] = -( right + left ) / ( right - left );
        m.values[13] = -( top + bottom ) / ( top - bottom );
        m.values[15] = 1.0f;
        return m;
    }
}
