/*
 * Draws circles, rings, quads and lines given in world coordinates, mapping points through Camera
 * and skipping shapes that lie outside the 480 by 320 screen. Radii are read as 16.16 fixed point
 * (divided by 65536) and scaled by Camera.zoom times Camera.scale. setColor and setColorRgb set
 * the screen colour and record whether it is black, which the shape calls then read to widen black
 * shapes. The colour must therefore be set before the shapes it applies to.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.rflib.texture.Renderer;
import normal.util.Screen;

public final class ShapeRenderer {
	private static boolean isBlack = false;
	private static int brightness = 100;

    private static int marginX = 15 << 20;
	private static int marginY = 10 << 20;

	public static void setColor(int color) {
        // Unpacks 0xRRGGBB; any bits above the low 24 are ignored.
        setColorRgb((color >> 16) & 255, (color >> 8) & 255, color & 255);
	}

    public static void setColorRgb(int red, int green, int blue)
    {
			isBlack = false;
			// Black shapes are drawn 4 larger in drawCircle, drawQuad and drawRing.
			if(red+green+blue == 0) isBlack = true;
        // At 100, colours pass through unchanged. Above 100 they darken: at 150, red 200 becomes
        // 200 - 200 * 50 / 100 = 100. Below 100 they lighten towards 255: at 50, red 0 becomes
        // 127. Negative levels count as 0.
        if (brightness == 100) {
			Screen.setColorRgb(red, green, blue);
        } else {
            int level = brightness;
            if (level < 0) {
                level = 0;
            }
            if (level > 100) {
                Screen.setColorRgb(red - red * (200 - level) / 100,
                        green - green * (200 - level) / 100,
                        blue - blue * (200 - level) / 100);
            } else {
                Screen.setColorRgb(red + (255 - red) * (100 - level) / 100,
                        green + (255 - green) * (100 - level) / 100,
                        blue + (255 - blue) * (100 - level) / 100);
            }
        }
    }

	public static void drawLine(int x1, int y1, int x2, int y2) {
        Screen.drawLine(Camera.toScreenX(x1, y1), Camera.toScreenY(x1, y1), Camera.toScreenX(x2, y2), Camera.toScreenY(x2, y2));
	}

	public static void drawCircle(int x, int y, int r) {
		// Radii under 1 << 15 (0.5 in 16.16) are not drawn. Example: r = 2 << 16 at a zoom times
		// scale of 1.5 gives 3 pixels, or 7 when black, and drawPoint receives the diameter.
		if (r >= (1 << 15)) {
			float tx = Camera.toScreenX(x, y);
			float ty = Camera.toScreenY(x, y);
			float screenRadius = (r / 65536f) * (Camera.zoom * Camera.scale);
			if (isBlack) screenRadius += 4;
			// The circle is kept if its centre lies within one radius of the screen.
			if (tx > 0 - screenRadius && tx < 480 + screenRadius && ty > 0 - screenRadius && ty < 320 + screenRadius) {
				Screen.drawPoint(tx, ty, screenRadius + screenRadius);
			}
		}
    }

	public static void drawQuad(int x, int y, int width, int height) {
        int roundedCenterX = Camera.getOriginX();
        int roundedCenterY = Camera.getOriginY();

        // This is a coarse cull in world units around the camera origin. The margins are 15 << 20
        // horizontally and 10 << 20 vertically, plus twice the half-width or half-height.
        int minX = roundedCenterX - (marginX + width * 2);
        int maxX = roundedCenterX + (marginX + width * 2);
        int minY = roundedCenterY - (marginY + height * 2);
        int maxY = roundedCenterY + (marginY + height * 2);

        if (x < minX || x > maxX || y < minY || y > maxY) {
			return;
		}

        if (isBlack) {
			// Here the 4 is added to the half-extents in world units before the transform, not to
			// a screen radius as in drawCircle.
			width += 4;
			height += 4;
		}

        // width and height are half-extents. The corners are x plus or minus width and y plus or
        // minus height, and each corner is transformed using both of its coordinates.
        int x0 = Camera.toScreenX(x - width, y - height);
        int y0 = Camera.toScreenY(x - width, y - height);
        int x1 = Camera.toScreenX(x + width, y - height);
        int y1 = Camera.toScreenY(x + width, y - height);
        int x2 = Camera.toScreenX(x - width, y + height);
        int y2 = Camera.toScreenY(x - width, y + height);
        int x3 = Camera.toScreenX(x + width, y + height);
        int y3 = Camera.toScreenY(x + width, y + height);

		// This second test works in screen space on the corner coordinates. The two triangles
		// share the diagonal from corner 1 to corner 2 and together fill the quad.
		if ((x0 <= 480 || x2 <= 480) && (y0 <= 320 || y1 <= 320) && (x3 >= 0 || x1 >= 0) && (y3 >= 0 || y2 >= 0)) {
            Screen.fillTriangle(x2, y2, x0, y0, x1, y1);
            Screen.fillTriangle(x1, y1, x3, y3, x2, y2);
		}
	}

	public static void drawRing(int x, int y, int r) {
        if (r >= (1 << 15)) {
			float tx = Camera.toScreenX(x, y);
			float ty = Camera.toScreenY(x, y);
			float screenRadius = (r / 65536f) * (Camera.zoom * Camera.scale);
			if (isBlack) screenRadius += 4;
			if(tx > 0-screenRadius && tx < 480+screenRadius && ty > 0-screenRadius && ty < 320+screenRadius)
			{
				// Renderer.drawCircle gets the centre and the diameter, each truncated to an int.
				Renderer.drawCircle((int)tx, (int)ty, (int)(screenRadius+screenRadius));
			}
		}
    }
}
