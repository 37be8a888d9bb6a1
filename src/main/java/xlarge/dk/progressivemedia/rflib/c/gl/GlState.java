/*
 * Caches GL ES 1.1 clear color, scissor and viewport state so redundant calls are skipped, and
 * prepares each 2D frame. init must run first, because it creates the projection matrix and has
 * resetStates push the cached clear color and scissor state to GL. The viewport recorded by
 * setViewport is what clearBuffers and setScissor use to choose between a full and a partial clear
 * and to flip scissor rectangles.
 */
package xlarge.dk.progressivemedia.rflib.c.gl;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import xlarge.dk.progressivemedia.rflib.math.Matrix4;

public final class GlState
{
    private static Matrix4 matrix;
    private static int clearColor = -65281;
    private static boolean clearAll = true;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int colorSet;
    private static boolean scissorOn;

    public static void init( )
    {
    	matrix = new Matrix4( );
		Matrix4 m = new Matrix4( );
		Matrix4 m2 = new Matrix4( );
		
    	String ext = GLES11.glGetString( GLES11.GL_EXTENSIONS );
		int ext_discard_framebuffer = ext.indexOf( "GL_EXT_discard_framebuffer" );
		int ext_OES_framebuffer_object = ext.indexOf( "GL_OES_framebuffer_object" );
		
		resetStates( );
    }

    /**
     * Takes a packed ARGB int and calls GL only when it differs from the cached value. Each byte
     * becomes a 0..1 float, so 0xff000000 gives red 0, green 0, blue 0, alpha 1.
     */
    public static void setClearColor( int c )
    {
        if( c != clearColor )
        {
            clearColor = c;
            GLES11.glClearColor( ( ( c >> 16 ) & 0xFF ) / 255f, ( ( c >> 8 ) & 0xFF ) / 255f, ( c & 0xFF ) / 255f, ( ( c >> 24 ) & 0xFF ) / 255f );
        }
    }

    public static void setOrtho( int width, int height )
    {
        matrix.set( Matrix4.ortho( 0, width, height, 0 ) );
    }

    public static void setViewport( int x, int y, int width, int height )
    {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        
        GLES11.glViewport( x, y, width, height );
    }

    /**
     * Depth writes are turned on around glClear because the depth mask also gates depth clears.
     * With the viewport at the origin, or for a partial clear, only depth is cleared. Otherwise
     * scissor is turned off so the whole surface, not just the offset viewport, is cleared to
     * opaque black, and scissor is left enabled afterwards.
     */
    private static void clearBuffers( boolean fullClear )
    {
    	GLES11.glDepthMask( true );
        if( ( viewX == 0 && viewY == 0 ) || !fullClear )
        	GLES11.glClear( GLES11.GL_DEPTH_BUFFER_BIT );
        else
        {
            setScissorEnabled( false );
            
            setClearColor( 0xff000000 );
            
            GLES11.glClear( GLES11.GL_DEPTH_BUFFER_BIT | GLES11.GL_COLOR_BUFFER_BIT );
            
            setScissorEnabled( true );
        }
        
        GLES11.glDepthMask( false );
    }

    public static void clear()
    {
        clearBuffers( clearAll );
    }

    /**
     * Batched drawing is flushed before the scissor changes. A rectangle covering the whole
     * origin-anchored viewport just disables the test. Otherwise y is flipped: viewHeight 752,
     * viewY 0, y 100 and height 200 give a GL bottom of 752 - 200 - 100 = 452.
     */
    public static void setScissor( int x, int y, int width, int height )
    {
    	
        PMGraphics.flushBuffer( );
        
        if( ( viewX == 0 && viewY == 0 ) && x <= 0 && y <= 0 && width >= viewWidth && height >= viewHeight )
            setScissorEnabled( false );
        else
        {
            setScissorEnabled( true );
            
            GLES11.glScissor( viewX + x, viewHeight - height - (y - viewY), width, height );
            
        }
    }

    private static void setScissorEnabled( boolean scissor )
    {
        if( scissorOn != scissor )
        {
            scissorOn = scissor;
            if( scissor )
            	GLES11.glEnable( GLES11.GL_SCISSOR_TEST );
            else
            	GLES11.glDisable( GLES11.GL_SCISSOR_TEST );
        }
    }

    public static void begin2D()
    {
        clearBuffers( true );
        PMGraphics.reset2DBuffers( );
		GLES11.glMatrixMode( GLES11.GL_PROJECTION );
		GLES11.glLoadMatrixf( matrix.values, 0 );
		GLES11.glMatrixMode( GLES11.GL_TEXTURE );
		GLES11.glLoadIdentity( );
	    GLES11.glMatrixMode( GLES11.GL_MODELVIEW );
	    GLES11.glLoadIdentity( );
        GLES11.glDepthMask( false );
        GLES11.glDisable( GLES11.GL_DEPTH_TEST );
        GLES11.glDisable( GLES11.GL_CULL_FACE );
        GLES11.glBindBuffer( GLES11.GL_ARRAY_BUFFER, 0 );
    }

    public static void resetStates( )
    {
        PMGraphics.reset2DBuffers( );
    	
        PMGraphics.setTexture( 0 );
        GLES11.glDepthFunc( GLES11.GL_LEQUAL );
        GLES11.glFrontFace( GLES11.GL_CCW );
        GLES11.glShadeModel( GLES11.GL_FLAT );
        // 65536 is 1.0 in 16.16 fixed point, the far depth.
        GLES11.glClearDepthx( 65536 );
        GLES11.glHint( GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_NICEST );
        // Setting the cache to true first makes setScissorEnabled(false) actually issue glDisable.
        scissorOn = true;
        setScissorEnabled( false );

        GLES11.glDisable( GLES11.GL_DITHER );
        GLES11.glDisable( GLES11.GL_LIGHTING );
        PMGraphics.resetStates( );
    	// The cache is set to a different value first so setClearColor sees a change and re-sends
    	// the current clear color to GL.
    	if( clearColor == 0 )
    	{
    	    clearColor = 1;
    	    setClearColor( 0 );
    	}
    	else
    	{
    	    int oldColor = clearColor;
    	    clearColor = 0;
    	    setClearColor( oldColor );
    	}

		colorSet = 0;
        // colorSet becomes -1, so all four channels are 0xFF and the current color is opaque
        // white.
        if( -1 != colorSet )
        {
            colorSet = -1;
            GLES11.glColor4f( ( ( ( colorSet >> 16 ) & 0xFF ) / 255.0f ), ( ( ( colorSet >> 8 ) & 0xFF ) / 255.0f ), ( ( ( colorSet ) & 0xFF ) / 255.0f ), ( ( ( colorSet >> 24 ) & 0xFF ) / 255.0f ) );
        }
        
        // Source colors are blended as if their alpha were already multiplied in.
        GLES11.glBlendFunc( GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA );
    }   
}
