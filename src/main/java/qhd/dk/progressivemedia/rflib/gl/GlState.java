/*
 * Caches OpenGL ES 1.1 state in static fields (packed ARGB clear color, scissor on or off, the
 * viewport rectangle and an orthographic projection) so that repeated setters skip redundant GL
 * calls. It also prepares each frame for 2D drawing. init builds the projection Camera and ends
 * with resetState, which pushes every cached value into GL so the cache matches GL before the
 * comparing setters rely on it. setViewport must come before setScissor and clear, which read the
 * cached viewport, and setOrtho must come before enter2D, which loads that matrix.
 */
package qhd.dk.progressivemedia.rflib.gl;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import qhd.dk.progressivemedia.rflib.view.Camera;

public final class GlState {

	private static int colorMode;

	private static int viewHeight;

	private static int viewWidth;

	private static int viewX;

	private static int viewY;

	private static Camera projection;

	private static boolean scissorOn;

	private static int clearColor = 0xffff00ff;

	private static boolean clearEnabled = true;

	public static void init() {
		GlState.projection = new Camera();
		new Camera();
		new Camera();
		final String ext = GLES11.glGetString(GLES11.GL_EXTENSIONS);
		ext.indexOf("GL_EXT_discard_framebuffer");
		ext.indexOf("GL_OES_framebuffer_object");
		GlState.resetState();
	}

	public static void setClearColor(final int newColor) {
		if (newColor != GlState.clearColor) {
			GlState.clearColor = newColor;
			// Unpacks ARGB bytes into floats from 0 to 1. For example, 0x80FF0000 gives red 1.0,
			// green 0, blue 0 and alpha 128/255, about 0.502.
			GLES11.glClearColor((newColor >> 16 & 0xff) / 255.0f, (newColor >> 8 & 0xff) / 255.0f, (newColor & 0xff) / 255.0f, (newColor >> 24 & 0xff) / 255.0f);
		}
	}

	public static void setOrtho(final int w, final int h) {
		GlState.projection.load(Camera.ortho(0.0f, w, h, 0.0f));
	}

	public static void setViewport(final int x, final int y, final int w, final int h) {
		GlState.viewX = x;
		GlState.viewY = y;
		GlState.viewWidth = w;
		GlState.viewHeight = h;
		GLES11.glViewport(x, y, w, h);
	}

	private static void clearBuffers(final boolean clearColorBuffer) {
		// Depth writes are enabled only around the clear, because glClear leaves the depth buffer
		// alone while the depth mask is false.
		GLES11.glDepthMask(true);
		if (GlState.viewX == 0 && GlState.viewY == 0 || !clearColorBuffer) {
			GLES11.glClear(GLES11.GL_DEPTH_BUFFER_BIT);
		} else {
			// viewport is offset: clear the whole surface to black, not just the scissored area
			GlState.setScissorEnabled(false);
			// After this branch the cached clear color stays black, and scissoring is left enabled
			// whatever its earlier state was.
			GlState.setClearColor(-16777216);
			GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT);
			GlState.setScissorEnabled(true);
		}
		GLES11.glDepthMask(false);
	}

	public static void clear() {
		GlState.clearBuffers(GlState.clearEnabled);
	}

	public static void setScissor(final int x, final int y, final int w, final int h) {
		PMGraphics.flushBuffer();
		// A rectangle covering the whole viewport at the origin turns scissoring off. Otherwise y
		// is flipped, because GL scissor coordinates start at the bottom: with viewport
		// 0,0,960,540 and rectangle 10,20,100,50 the call is glScissor(10, 470, 100, 50).
		if (GlState.viewX == 0 && GlState.viewY == 0 && x <= 0 && y <= 0 && w >= GlState.viewWidth && h >= GlState.viewHeight) {
			GlState.setScissorEnabled(false);
		} else {
			GlState.setScissorEnabled(true);
			GLES11.glScissor(GlState.viewX + x, GlState.viewHeight - h - (y - GlState.viewY), w, h);
		}
	}

	private static void setScissorEnabled(final boolean enabled) {
		if (GlState.scissorOn != enabled) {
			GlState.scissorOn = enabled;
			if (enabled) {
				GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
			} else {
				GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
			}
		}
	}

	public static void enter2D() {
		GlState.clearBuffers(true);
		PMGraphics.reset2DBuffers();
		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		GLES11.glLoadMatrixf(GlState.projection.matrix, 0);
		GLES11.glMatrixMode(GLES11.GL_TEXTURE);
		// Texture and modelview are reset to identity, so 2D geometry is placed by the projection
		// alone.
		GLES11.glLoadIdentity();
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();
		GLES11.glDepthMask(false);
		GLES11.glDisable(GLES11.GL_DEPTH_TEST);
		GLES11.glDisable(GLES11.GL_CULL_FACE);
		// Unbinding the array buffer makes later vertex pointers refer to client memory.
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
	}

	public static void resetState() {
		PMGraphics.reset2DBuffers();
		PMGraphics.setTexture(0);
		GLES11.glDepthFunc(GLES11.GL_LEQUAL);
		GLES11.glFrontFace(GLES11.GL_CCW);
		GLES11.glShadeModel(GLES11.GL_FLAT);
		// A clear depth of 65536 is 1.0 in 16.16 fixed point.
		GLES11.glClearDepthx(65536);
		GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_NICEST);
		// Setting the cache to true first forces the next call to actually issue glDisable.
		GlState.scissorOn = true;
		GlState.setScissorEnabled(false);
		GLES11.glDisable(GLES11.GL_DITHER);
		GLES11.glDisable(GLES11.GL_LIGHTING);
		PMGraphics.resetStates();
		// force the cached clear color to be re-applied
		if (0 == GlState.clearColor) {
			GlState.clearColor = 1;
			GlState.setClearColor(0);
		} else {
			final int prevClearColor = GlState.clearColor;
			GlState.clearColor = 0;
			GlState.setClearColor(prevClearColor);
		}
		// Zeroing colorMode first makes the branch run, so the current color is always reset to
		// opaque white.
		GlState.colorMode = 0;
		if (-1 != GlState.colorMode) {
			GlState.colorMode = -1;
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
		GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
	}
}
