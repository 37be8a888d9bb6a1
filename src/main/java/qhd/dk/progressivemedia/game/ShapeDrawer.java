/*
 * Turns a packed or per-channel color into a tinted color for Primitives and projects 16.16 world
 * points through Camera before filling. setColor also records isBlack, which the shape methods
 * read later, so the color must be set before drawing. Circles and dots share one projection and
 * cull but go to different renderers.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.rflib.texture.Renderer;
import qhd.game.Primitives;

// Draws lines, circles and quads in world coordinates (16.16 fixed point) through the
// camera onto the 960x540 screen. `alpha` below 100 blends the color towards white,
// above 100 towards black. Shapes off screen are skipped; an all-black color grows
// shapes by 4.
public final class ShapeDrawer {

	private static int marginX = 31457280;
	private static int marginY = 17694720;
	private static int alpha = 100;
	private static boolean isBlack;

	/**
	 * Unpacks 0xRRGGBB, so 0x336699 gives r 51, g 102 and b 153.
	 */
	public static void setColor(int color) { ShapeDrawer.setColorRgb(color >> 0x10 & 0xff, color >> 8 & 0xff, color & 0xff); }

	public static void setColorRgb(int r, int g, int b) {
		isBlack = false;
		if (r + g + b == 0)
			isBlack = true;

		if (alpha == 100)
			Primitives.setColor(r, g, b);
		else {
			int tf = alpha;
			if (tf < 0) tf = 0;
			// Above 100, each channel keeps (tf - 100) percent of itself: tf 150 turns 200 into
			// 100. Below 100, each channel moves (100 - tf) percent towards 255: tf 50 turns 100
			// into 177. A negative alpha is clamped to 0, which gives white.
			if (tf > 100)
				Primitives.setColor(r - (200 - tf) * r / 100, g - (200 - tf) * g / 100, b - (200 - tf) * b / 100);
			else
				Primitives.setColor((255 - r) * (100 - tf) / 100 + r, (255 - g) * (100 - tf) / 100 + g, b + (100 - tf) * (255 - b) / 100);
		}

	}

	public static void drawLine(int x1, int y1, int x2, int y2) { Primitives.drawLine(Camera.worldToScreenX(x1, y1), Camera.worldToScreenY(x1, y1), Camera.worldToScreenX(x2, y2), Camera.worldToScreenY(x2, y2)); }

	public static void drawCircle(int x, int y, int radius) {
		// Radii under 32768 are skipped. The radius is scaled by zoom times maxZoom, and a circle
		// is kept when its center lies within one radius of the 960x540 screen.
		if (radius >= 32768) {
			float cx = Camera.worldToScreenX(x, y);
			float cy = Camera.worldToScreenY(x, y);
			float realRadius = radius / 65536.0F * (Camera.zoom * Camera.maxZoom);

			if (isBlack)
				realRadius += 4;

			if (cx > -realRadius && cx < 480 * 2 + realRadius && cy > -realRadius && cy < 270 * 2 + realRadius) {
				// Primitives.fillCircle is passed the diameter.
				Primitives.fillCircle(cx, cy, realRadius + realRadius);
			}
		}
	}

	public static void drawQuad(int xq, int yq, int w, int h) {
		int xc = Camera.getCameraX();
		int yc = Camera.getCameraY();

		// This world-space test uses marginX = 480 × 65536 and marginY = 270 × 65536, each widened
		// by twice the half-extent. The isBlack growth is applied only after this test.
		if (xq >= xc - (marginX + w*2) && xq <= xc + (marginX + w*2) && yq >= yc - (marginY + h*2) && yq <= yc + (marginY + h*2)) {
			if (isBlack) { w += 4; h += 4; }

			int x1 = Camera.worldToScreenX(xq - w, yq - h);
			int y1 = Camera.worldToScreenY(xq - w, yq - h);
			int x2 = Camera.worldToScreenX(xq + w, yq - h);
			int y2 = Camera.worldToScreenY(xq + w, yq - h);
			int x3 = Camera.worldToScreenX(xq - w, yq + h);
			int y3 = Camera.worldToScreenY(xq - w, yq + h);
			int x4 = Camera.worldToScreenX(xq + w, yq + h);
			int y4 = Camera.worldToScreenY(xq + w, yq + h);

			if (x1 > 480 * 2 && x3 > 480 * 2 || y1 > 270 * 2 && y2 > 270 * 2 || x4 < 0 && x2 < 0 || y4 < 0 && y3 < 0)
				return;

			// Corners 1 to 4 are (-w,-h), (+w,-h), (-w,+h) and (+w,+h), and the two triangles
			// share the diagonal from corner 2 to corner 3.
			Primitives.fillTriangle(x3, y3, x1, y1, x2, y2);
			Primitives.fillTriangle(x2, y2, x4, y4, x3, y3);
		}
	}

	public static void drawDot(int x, int y, int radius) {
		if(radius < 32768) return;
		float sX = Camera.worldToScreenX(x, y);
		float sY = Camera.worldToScreenY(x, y);
		float sR = radius / 65536.0F * (Camera.zoom * Camera.maxZoom);

		if (isBlack)
			sR += 4;

		if (sX > -sR && sX < 480 * 2 + sR && sY > -sR && sY < 270 * 2 + sR) {
			Renderer.drawCircle((int) sX, (int) sY, (int) (sR + sR));
		}
	}
}
