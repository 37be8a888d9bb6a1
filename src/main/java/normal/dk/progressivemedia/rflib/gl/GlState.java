/*
 * Keeps a cached copy of OpenGL ES 1.1 state in static fields, so clear color and scissor changes
 * make no GL call when the value is unchanged. initialize must run first, on a thread with a
 * current GL context. It creates the projection matrix that setOrtho and beginFrame use, then
 * calls resetStates to push every cached value into GL. setClip flushes pending 2D drawing through
 * PMGraphics before it alters the scissor box.
 */
package normal.dk.progressivemedia.rflib.gl;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import normal.dk.progressivemedia.rflib.math.OrthoMatrix;

public final class GlState {
	/**
	 * Packed ARGB, compared against new values in setClearColor so that repeating a color sends
	 * nothing to GL.
	 */
	private static int clearColor = -65281;
	private static boolean clearEnabled = true;
	private static int colorState;
	private static boolean scissorEnabled;
	private static int viewportX;
	private static int viewportY;
	private static int viewportWidth;
	private static int viewportHeight;
	private static OrthoMatrix projection;

	public static void initialize() {
		GlState.projection = new OrthoMatrix();
		new OrthoMatrix();
		new OrthoMatrix();
		String extensions = GLES11.glGetString(GLES11.GL_EXTENSIONS);
		extensions.indexOf("GL_EXT_discard_framebuffer");
		extensions.indexOf("GL_OES_framebuffer_object");
		resetStates();
	}

	public static void setClearColor(final int color) {
		if (color != GlState.clearColor) {
			GlState.clearColor = color;
			// Unpacks the ARGB bytes into 0..1 floats; for 0x80FF0000 this gives red 1.0, green 0,
			// blue 0 and alpha 128/255, about 0.502.
			GLES11.glClearColor((color >> 16 & 0xFF) / 255.0f, (color >> 8 & 0xFF) / 255.0f, (color & 0xFF) / 255.0f,
					(color >> 24 & 0xFF) / 255.0f);
		}
	}

	public static void setOrtho(final int width, final int height) {
		GlState.projection.set(OrthoMatrix.ortho(0, width, height, 0));
	}

	public static void setViewport(final int x, final int y, final int width, final int height) {
		GlState.viewportX = x;
		GlState.viewportY = y;
		GlState.viewportWidth = width;
		GlState.viewportHeight = height;
		GLES11.glViewport(x, y, width, height);
	}

	private static void clearBuffers(final boolean fullClear) {
		// Depth writes are switched on because glClear leaves the depth buffer alone while the
		// depth mask is false, and they are switched off again afterwards.
		GLES11.glDepthMask(true);
		// With the viewport at the origin, or when no full clear is asked for, only depth is
		// cleared. An offset viewport instead clears the whole surface to opaque black with
		// scissoring off, which leaves the cached clear color black and scissoring on afterwards.
		if (GlState.viewportX == 0 && GlState.viewportY == 0 || !fullClear) {
			GLES11.glClear(GLES11.GL_DEPTH_BUFFER_BIT);
		} else {
			setScissorEnabled(false);
			setClearColor(-16777216);
			GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT);
			setScissorEnabled(true);
		}
		GLES11.glDepthMask(false);
	}

	public static void clear() {
		clearBuffers(GlState.clearEnabled);
	}

	public static void setClip(final int x, final int y, final int width, final int height) {
		PMGraphics.flushBuffer();
		// Scissoring is turned off only when the viewport sits at the origin and the clip covers
		// all of it; any other clip becomes a scissor box relative to the viewport.
		if (GlState.viewportX == 0 && GlState.viewportY == 0 && x <= 0 && y <= 0 && width >= GlState.viewportWidth
				&& height >= GlState.viewportHeight) {
			setScissorEnabled(false);
		} else {
			// With viewport 0,0,480,320, a clip at y 10 with height 100 gives a scissor y of 320 -
			// 100 - 10 = 210.
			setScissorEnabled(true);
			// GL scissor origin is bottom-left, so the y coordinate is flipped
			GLES11.glScissor(GlState.viewportX + x, GlState.viewportHeight - height - (y - GlState.viewportY), width,
					height);
		}
	}

	private static void setScissorEnabled(final boolean enabled) {
		if (GlState.scissorEnabled != enabled) {
			GlState.scissorEnabled = enabled;
			if (enabled) {
				GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
			} else {
				GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
			}
		}
	}

	public static void beginFrame() {
		clearBuffers(true);
		PMGraphics.reset2DBuffers();
		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		GLES11.glLoadMatrixf(GlState.projection.values, 0);
		GLES11.glMatrixMode(GLES11.GL_TEXTURE);
		GLES11.glLoadIdentity();
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();
		GLES11.glDepthMask(false);
		GLES11.glDisable(GLES11.GL_DEPTH_TEST);
		GLES11.glDisable(GLES11.GL_CULL_FACE);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
	}

	public static void resetStates() {
		PMGraphics.reset2DBuffers();
		PMGraphics.setTexture(0);
		GLES11.glDepthFunc(GLES11.GL_LEQUAL);
		GLES11.glFrontFace(GLES11.GL_CCW);
		GLES11.glShadeModel(GLES11.GL_FLAT);
		// 65536 is 1.0 in the 16.16 fixed-point format of the x-suffixed GL calls.
		GLES11.glClearDepthx(65536);
		GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_NICEST);
		// The cache is forced to the opposite value so the next call really issues glDisable.
		GlState.scissorEnabled = true;
		setScissorEnabled(false);
		GLES11.glDisable(GLES11.GL_DITHER);
		GLES11.glDisable(GLES11.GL_LIGHTING);
		PMGraphics.resetStates();
		// Changes the cached color first so the clear color is sent to GL again
		if (GlState.clearColor == 0) {
			GlState.clearColor = 1;
			setClearColor(0);
		} else {
			final int oldColor = GlState.clearColor;
			GlState.clearColor = 0;
			setClearColor(oldColor);
		}
		// As with the clear color, the cached color is moved away from -1 so the white glColor4f
		// call below always runs.
		GlState.colorState = 0;
		if (-1 != GlState.colorState) {
			GlState.colorState = -1;
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
		GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
	}

}
