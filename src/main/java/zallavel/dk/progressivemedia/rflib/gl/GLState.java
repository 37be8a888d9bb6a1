package zallavel.dk.progressivemedia.rflib.gl;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import zallavel.dk.progressivemedia.rflib.math.Matrix;

/** GLState.java: The current state of the OpenGL general states */
public final class GLState {

    /**
     * Magenta until the first setClearColor; resetState pushes whatever value is stored here to
     * GL.
     */
    private static int clearColor = 0xffff00ff;
    private static boolean clearOnFrame = true;
    private static int viewX, viewY, viewWidth, viewHeight;
    private static Matrix projection;
    private static int colorState;
    private static boolean scissorEnabled;

    /** Initialize GL and Graphics references. */
    public static void init() {
        // Must run on the thread with a current GL context; glGetString and resetState issue GL
        // calls.
        projection = new Matrix();
        new Matrix();
        new Matrix();
        String extensions = GLES11.glGetString(GLES11.GL_EXTENSIONS);
        extensions.indexOf("GL_EXT_discard_framebuffer");
        extensions.indexOf("GL_OES_framebuffer_object");
        resetState();
    }

    /**
     * Sets the screen clear color.
     * 
     * @param color The new clear color.
     */
    public static void setClearColor(int color) {
        // GL is only called when the stored value changes, so code that must force a GL update
        // first stores a different value (see resetState).
        if (color == clearColor)
            return; // early out

        // Split as ARGB and scaled to 0..1; e.g. 0xff000000 gives a=1, r=g=b=0, opaque black.
        clearColor = color;
        // Android Color is ARGB format
        float a = (((color >> 24) & 0xFF) / 255.0f);
        float r = (((color >> 16) & 0xFF) / 255.0f);
        float g = (((color >> 8) & 0xFF) / 255.0f);
        float b = ((color & 0xFF) / 255.0f);
        GLES11.glClearColor(r, g, b, a);
    }

    /**
     * Sets an ortho projection matrix .
     * 
     * @param width The width of the orthographic surface.
     * @param height The height of the orthographic surface.
     */
    public static void setOrtho(int width, int height) {
        // left, right, bottom, top
        projection.set(Matrix.ortho(0.0F, width, height, 0.0F));
    }

    /**
     * Set the OpenGL viewport rectangle.
     * 
     * @param x The x value of the upper corner.
     * @param y The y value of the upper corner.
     * @param width The width of the viewport.
     * @param height The height of the viewport.
     */
    public static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        GLES11.glViewport(x, y, width, height);
    }

    /**
     * Clears the current viewport.
     * 
     * @param ignoreViewport If true and the viewport is offset, clears the
     *            full screen to black as well.
     */
    private static void clearBuffers(boolean ignoreViewport) {
        // ensure we can use GL_DEPTH_BUFFER-BIT
        GLES11.glDepthMask(true);
        // clear only the depth buffer
        if (viewX == 0 && viewY == 0 || ignoreViewport == false) {
            // Depth-only clear; the color buffer keeps the previous frame.
            GLES11.glClear(GLES11.GL_DEPTH_BUFFER_BIT);
        } else {
            // we need to clear the full-screen, so disable scissoring
            setScissorEnabled(false);
            // This replaces the stored clear color, so black stays in effect after this call.
            setClearColor(0xff000000);
            GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT
                    | GLES11.GL_DEPTH_BUFFER_BIT);
            // Scissoring is left on afterwards whatever its state was before.
            setScissorEnabled(true);
        }
        // disable writing to depth buffer, as we won't need it in 2D
        GLES11.glDepthMask(false);
    }

    /** Clears the buffers using the per-frame clear setting. */
    public static void clearFrame() {
        // clearOnFrame is never changed here, so an offset viewport always takes the full black
        // clear.
        clearBuffers(clearOnFrame);
    }

    /**
     * Limit rendering to a rectangular area. glScissor uses a different co-
     * ordinate system than GL-ES 2D, so we correct by the screen size
     */
    public static void clipTo(int x, int y, int width, int height) {
        // Queued 2D geometry is flushed first so it is drawn with the previous clip.
        PMGraphics.flushBuffer();
        // A rectangle covering the whole viewport at the origin turns scissoring off instead of
        // clipping.
        if ((viewX == 0) && (viewY == 0) && (x <= 0) && (y <= 0)
                && (width >= viewWidth) && (height >= viewHeight))
            setScissorEnabled(false);
        else {
            setScissorEnabled(true);
            // glScissor counts y from the bottom; e.g. viewHeight 480, viewY 0, y 0, height 100 gives
            // y 380.
            GLES11.glScissor(viewX + x, viewHeight - height - (y - viewY), width, height);
        }
    }

    /** Enables/disables the OpenGL CLIPPING BOX. */
    private static void setScissorEnabled(boolean enabled) {
        // The cached flag skips redundant GL calls; it only stays true to GL if all scissor
        // changes go through here.
        if (scissorEnabled != enabled) {
            scissorEnabled = enabled;
            if (scissorEnabled)
                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
            else
                GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
        }
    }

    /** Prepare current OpenGL state for 2D rendering */
    public static void begin2D() {
        // The clear runs before any 2D buffers are reset or matrices loaded.
        clearBuffers(true);
        // reset the 2D vertex buffers
        PMGraphics.reset2DBuffers();
        // set the projection matrix
        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        GLES11.glLoadMatrixf(projection.values, 0);
        // reset the texture and modelview matrices
        GLES11.glMatrixMode(GLES11.GL_TEXTURE);
        GLES11.glLoadIdentity();
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        GLES11.glLoadIdentity();
        // fully disable writing to depth-buffer
        GLES11.glDepthMask(false);
        // disable 3D and culling settings
        GLES11.glDisable(GLES11.GL_DEPTH_TEST);
        GLES11.glDisable(GLES11.GL_CULL_FACE);
        // no VBOs needed in 2D
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
    }

    /** Reset the OpenGL state. */
    public static void resetState() {
        // ensure we start on a fresh buffer set and texture
        PMGraphics.reset2DBuffers();
        PMGraphics.setTexture(0);
        GLES11.glDepthFunc(GLES11.GL_LEQUAL);
        GLES11.glFrontFace(GLES11.GL_CCW);
        GLES11.glShadeModel(GLES11.GL_FLAT);
        GLES11.glClearDepthx(65536); // 1.0 in 16.16 fixed point
        GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT,
                GLES11.GL_NICEST);
        // Setting the cache to the opposite value makes the next call issue glDisable.
        scissorEnabled = true;
        setScissorEnabled(false);
        // disable features we don't need:
        GLES11.glDisable(GLES11.GL_DITHER);
        GLES11.glDisable(GLES11.GL_LIGHTING);
        PMGraphics.resetStates();
        // The stored color is made to differ from the target so setClearColor's early out cannot
        // skip the GL call.
        if (clearColor == 0) {
            clearColor = 1;
            setClearColor(0);
        } else {
            int oldcolor = clearColor;
            clearColor = 0x00000000;
            setClearColor(oldcolor); // force update GL clearcolor
        }
        // force update GL color state
        colorState = 0;
        // colorState was just zeroed, so glColor4f is always issued here.
        if (colorState != 0xFFFFFFFF) {
            colorState = 0xFFFFFFFF;
            // GL has a 0.0f-1.0f color system instead of 0-255
            GLES11.glColor4f(1, 1, 1, 1);
        }
        // Premultiplied-alpha blending: result = src + dst * (1 - srcAlpha).
        GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
    }
}
