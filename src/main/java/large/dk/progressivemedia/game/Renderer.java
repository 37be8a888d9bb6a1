/*
 * Sets a shared fill color and draws world-space glows and beams, projected through Camera onto an
 * 800 by 480 screen. Shapes that fall outside the screen are skipped. setColor or setRgb should
 * run before drawing, because the isBlack flag they set enlarges every following shape.
 */
package large.dk.progressivemedia.game;

import large.engine.ScreenFill;
import large.dk.progressivemedia.scene.Camera;
import large.dk.progressivemedia.rflib.texture.TextRenderer;

public final class Renderer {

	/**
	 * Recomputed on each setRgb. While it is true, glows gain 4 pixels of radius and beams gain 4
	 * units on each half-extent.
	 */
	private static boolean isBlack = false;
	private static int brightness = 100;
	private static int glowRadius = 26214400;
	private static int haloRadius = 15728640;

	public static void setColor(int color) {
		setRgb(color >> 16 & 0xff,
				color >> 8 & 0xff,
				color & 0xff);
	}

	// brightness 100 leaves the color unchanged, below 100 blends toward white
	public static void setRgb(int r, int g, int b) {
		isBlack = false;
		if (r + g + b == 0) {
			isBlack = true;
		}
		if (brightness == 100) {
			ScreenFill.setRgb(r, g, b);
		} else {
			int alpha = brightness;
			if (alpha < 0) {
				alpha = 0;
			}
			// Above 100, the color darkens: with brightness 150, r = 200 becomes 200 - 50 * 200 /
			// 100 = 100.
			if (alpha > 100) {
				ScreenFill.setRgb(
						r - (200 - alpha) * r / 100,
						g - (200 - alpha) * g / 100,
						b - (200 - alpha) * b / 100);
			} else {
				// Below 100, the color moves toward white: brightness 50 with r = 55 gives 55 +
				// 200 * 50 / 100 = 155, halfway to 255.
				ScreenFill.setRgb(
						r + (255 - r) * (100 - alpha)
								/ 100,
						g + (255 - g) * (100 - alpha)
								/ 100,
						b + (100 - alpha)
								* (255 - b) / 100);
			}
		}
	}

	public static void drawLine(int wx1, int wy1, int wx2, int wy2) {
		ScreenFill.drawLine(Camera.worldToScreenX(wx1, wy1),
				Camera.worldToScreenY(wx1, wy1), Camera.worldToScreenX(wx2, wy2),
				Camera.worldToScreenY(wx2, wy2));
	}

	/**
	 * radius is fixed point with 65536 per world unit, so radii under 32768 (half a unit) draw
	 * nothing.
	 */
	public static void drawGlow(int wx, int wy, int radius) {
		if (radius >= 32768) {
			float px = Camera.worldToScreenX(wx, wy);
			float py = Camera.worldToScreenY(wx, wy);
			float screenR = radius / 65536.0F
					* (Camera.scale * Camera.maxScale);
			if (isBlack) {
				screenR += 4.0F;
			}
			if (px > -screenR
					&& px < 800.0F + screenR
					&& py > -screenR
					&& py < 480.0F + screenR) {
				// fillCircle receives twice the screen radius.
				ScreenFill.fillCircle(px, py, screenR + screenR);
			}
		}
	}

	public static void drawBeam(int wx, int wy, int hw, int hh) {
		int camX = Camera.getFixedX();
		int camY = Camera.getFixedY();
		int gx0 = camX - (glowRadius + hw * 2);
		int gx1 = camX + (glowRadius + hw * 2);
		int gy0 = camY - (haloRadius + hh * 2);
		int gy1 = camY + (haloRadius + hh * 2);
		// A coarse cull against the camera's fixed-point position runs before any corner is
		// projected; its margins widen with the beam's half-extents.
		if (wx >= gx0 && wx <= gx1 && wy >= gy0 && wy <= gy1) {
			if (isBlack) {
				hw += 4;
				hh += 4;
			}
			int ax = Camera.worldToScreenX(wx - hw, wy - hh);
			int ay = Camera.worldToScreenY(wx - hw, wy - hh);
			int bx = Camera.worldToScreenX(wx + hw, wy - hh);
			int by = Camera.worldToScreenY(wx + hw, wy - hh);
			int cx = Camera.worldToScreenX(wx - hw, wy + hh);
			int cy = Camera.worldToScreenY(wx - hw, wy + hh);
			int dx = Camera.worldToScreenX(wx + hw, wy + hh);
			int dy = Camera.worldToScreenY(wx + hw, wy + hh);
			// A screen-space cull on the projected corners, where a is the (-hw, -hh) corner and d
			// is the (+hw, +hh) corner.
			if ((ax <= 800 || cx <= 800)
					&& (ay <= 480 || by <= 480)
					&& (dx >= 0
							|| bx >= 0)
					&& (dy >= 0
							|| cy >= 0)) {
				// The quad is split along its c-b diagonal into two triangles.
				ScreenFill.fillTriangle(cx, cy, ax, ay, bx, by);
				ScreenFill.fillTriangle(bx, by, dx, dy, cx, cy);
			}
		}
	}

	/**
	 * Uses the same culling as drawGlow, but truncates the position and diameter to ints for
	 * TextRenderer.drawCircle.
	 */
	public static void drawGlowFast(int wx, int wy, int radius) {
		if (radius >= 32768) {
			float px = Camera.worldToScreenX(wx, wy);
			float py = Camera.worldToScreenY(wx, wy);
			float screenR = radius / 65536.0F
					* (Camera.scale * Camera.maxScale);
			if (isBlack) {
				screenR += 4.0F;
			}
			if (px > -screenR
					&& px < 800.0F + screenR
					&& py > -screenR
					&& py < 480.0F + screenR) {
				TextRenderer.drawCircle((int) px, (int) py,
						(int) (screenR + screenR));
			}
		}
	}
}
