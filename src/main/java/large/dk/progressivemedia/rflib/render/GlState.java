/*
 * Wraps OpenGL ES 1.1 calls for 2D drawing and caches the clear colour, scissor flag and viewport
 * to skip repeated calls. init needs a current GL context; it builds the projection and restores
 * default state. setScreenSize fills the projection that beginFrame loads each frame. setClipRect
 * turns screen rectangles into scissor boxes relative to the viewport.
 */
package large.dk.progressivemedia.rflib.render;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import large.dk.progressivemedia.rflib.math.Matrix;

public final class GlState
{
    private static int colorDirty;
    private static boolean scissorEnabled;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int clearColor = 0xFFFF00FF;
    private static Matrix projection;
    private static boolean clearDepthBuffer = true;
    
    public static void init() {
        GlState.projection = new Matrix();
        new Matrix();
        new Matrix();
        final String extensions = GLES11.glGetString(GLES11.GL_EXTENSIONS);
        extensions.indexOf("GL_EXT_discard_framebuffer");
        extensions.indexOf("GL_OES_framebuffer_object");
        resetState();
    }
    
    public static void setClearColor(final int color) {
        if (color != GlState.clearColor) {
            GlState.clearColor = color;
            // Unpacks ARGB into floats from 0 to 1; for example, 0xFF336699 gives red 0.2, green
            // 0.4, blue 0.6 and alpha 1.
            GLES11.glClearColor((color >> 16 & 0xFF) / 255.0f, (color >> 8 & 0xFF) / 255.0f, (color & 0xFF) / 255.0f, (color >> 24 & 0xFF) / 255.0f);
        }
    }
    
    public static void setScreenSize(final int width, final int height) {
        GlState.projection.set(Matrix.ortho(0.0f, (float)width, (float)height, 0.0f));
    }
    
    public static void setViewport(final int x, final int y, final int width, final int height) {
        GlState.viewX = x;
        GlState.viewY = y;
        GlState.viewWidth = width;
        GlState.viewHeight = height;
        GLES11.glViewport(x, y, width, height);
    }
    
    // With an offset viewport the whole surface is also cleared to black.
    private static void clearBuffers(final boolean fillBorder) {
        // glClear leaves the depth buffer unchanged while depth writes are masked, so writes are
        // enabled for the clear and masked again afterwards.
        GLES11.glDepthMask(true);
        if ((GlState.viewX != 0 || GlState.viewY != 0) && fillBorder) {
            // Scissoring is switched off so the clear reaches past the viewport, then switched on
            // afterwards even if it was off before. The cached clear colour stays black.
            setScissor(false);
            setClearColor(-16777216);
            GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT);
            setScissor(true);
        }
        else {
            GLES11.glClear(GLES11.GL_DEPTH_BUFFER_BIT);
        }
        GLES11.glDepthMask(false);
    }
    
    public static void clearFrame() {
        clearBuffers(GlState.clearDepthBuffer);
    }
    
    // Scissoring stays off while the rect covers the whole viewport.
    public static void setClipRect(final int x, final int y, final int width, final int height) {
        // Batched 2D drawing is flushed first, so it is drawn with the previous clip.
        PMGraphics.flushBuffer();
        if (GlState.viewX != 0 || GlState.viewY != 0 || x > 0 || y > 0 || width < GlState.viewWidth || height < GlState.viewHeight) {
            setScissor(true);
            // GL scissor y counts from the bottom. With viewport 0, 0, 800, 480 and a rect at y =
            // 100 of height 50, the box starts at 480 - 50 - 100 = 330.
            GLES11.glScissor(GlState.viewX + x, GlState.viewHeight - height - (y - GlState.viewY), width, height);
        }
        else {
            setScissor(false);
        }
    }
    
    private static void setScissor(final boolean scissorEnabled) {
        if (GlState.scissorEnabled != scissorEnabled) {
            if (GlState.scissorEnabled = scissorEnabled) {
                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
            }
            else {
                GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
            }
        }
    }
    
    public static void beginFrame() {
        clearBuffers(true);
        PMGraphics.reset2DBuffers();
        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        // The projection is created in init and filled by setScreenSize.
        GLES11.glLoadMatrixf(GlState.projection.values, 0);
        GLES11.glMatrixMode(GLES11.GL_TEXTURE);
        GLES11.glLoadIdentity();
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        GLES11.glLoadIdentity();
        GLES11.glDepthMask(false);
        GLES11.glDisable(GLES11.GL_DEPTH_TEST);
        GLES11.glDisable(GLES11.GL_CULL_FACE);
        // Binding buffer 0 makes vertex pointers refer to client memory again.
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
    }
    
    public static void resetState() {
        PMGraphics.reset2DBuffers();
        PMGraphics.setTexture(0);
        GLES11.glDepthFunc(GLES11.GL_LEQUAL);
        GLES11.glFrontFace(GLES11.GL_CCW);
        GLES11.glShadeModel(GLES11.GL_FLAT);
        // In fixed point, 65536 is 1.0, the farthest depth.
        GLES11.glClearDepthx(65536);
        GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_NICEST);
        // Forcing the cached flag to true makes setScissor issue glDisable whatever GL currently
        // holds.
        GlState.scissorEnabled = true;
        setScissor(false);
        GLES11.glDisable(GLES11.GL_DITHER);
        GLES11.glDisable(GLES11.GL_LIGHTING);
        PMGraphics.resetStates();
        // The cache is first set to a value other than the target, so setClearColor always issues
        // the GL call.
        if (GlState.clearColor == 0) {
            GlState.clearColor = 1;
            setClearColor(0);
        }
        else {
            final int clearColor = GlState.clearColor;
            GlState.clearColor = 0;
            setClearColor(clearColor);
        }
        GlState.colorDirty = 0;
        // colorDirty was just set to 0, so this branch always runs: it sets opaque white and
        // caches -1.
        if (-1 != GlState.colorDirty) {
            GlState.colorDirty = -1;
            GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        }
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends colours that are premultiplied by alpha.
        GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
    }
}
