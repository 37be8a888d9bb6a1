/*
 * Draws lines, filled circles and filled quads given in world fixed-point coordinates. Each shape
 * goes through Camera onto a 1280 by 752 screen and is skipped when it lies outside. setColorRgb
 * sets the drawing colour, adjusted by brightness, and records whether that colour is pure black.
 * Later circle and quad calls read that flag and grow the shape by 4, so set the colour before
 * drawing.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.api.Canvas;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.rflib.texture.Renderer;

public final class ShapeRenderer
{
    private static boolean isBlack;
    private static int brightness;
    private static int halfWidth;
    private static int halfHeight;
    
    /**
     * Splits a packed 0xRRGGBB value into channels; the masks drop any bits above 23.
     */
    public static void setColor(final int rgb) {
        setColorRgb(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }
    
    public static void setColorRgb(final int red, final int green, final int blue) {
        ShapeRenderer.isBlack = false;
        if (red + green + blue == 0) {
            ShapeRenderer.isBlack = true;
        }
        // At brightness 100 the colour passes through unchanged. Above 100 each channel keeps
        // roughly (brightness - 100)% of its value. Below 100 it is blended toward 255, and
        // negative values act as 0.
        if (ShapeRenderer.brightness == 100) {
            Canvas.setColorRgb(red, green, blue);
        }
        else {
            int brightness = ShapeRenderer.brightness;
            if (brightness < 0) {
                brightness = 0;
            }
            if (brightness > 100) {
                // With brightness 150, red 200 becomes 200 - 50 * 200 / 100 = 100. At brightness
                // 200 the colour is unchanged.
                Canvas.setColorRgb(red - (200 - brightness) * red / 100, green - (200 - brightness) * green / 100, blue - (200 - brightness) * blue / 100);
            }
            else {
                // With brightness 50, red 0 becomes 255 * 50 / 100 + 0 = 127. At brightness 0
                // every channel becomes 255.
                Canvas.setColorRgb((255 - red) * (100 - brightness) / 100 + red, (255 - green) * (100 - brightness) / 100 + green, (100 - brightness) * (255 - blue) / 100 + blue);
            }
        }
    }
    
    public static void drawLine(final int x1, final int y1, final int x2, final int y2) {
        Canvas.drawLine(Camera.toScreenX(x1, y1), Camera.toScreenY(x1, y1), Camera.toScreenX(x2, y2), Camera.toScreenY(x2, y2));
    }
    
    public static void drawCircle(final int x, final int y, final int radius) {
        // Radii below 32768 (0.5 once divided by 65536) draw nothing. Otherwise the radius is
        // divided by 65536 and multiplied by both camera scales to get screen pixels.
        if (radius >= 32768) {
            final float screenX = Camera.toScreenX(x, y);
            final float screenY = Camera.toScreenY(x, y);
            float screenRadius = radius / 65536.0f * (Camera.scale * Camera.baseScale);
            if (ShapeRenderer.isBlack) {
                screenRadius += 4.0f;
            }
            // The screen bounds are widened by the radius, so a circle overlapping an edge still
            // draws. fillCircle is passed twice the radius.
            if (screenX > -screenRadius && screenX < 1280.0f + screenRadius && screenY > -screenRadius && screenY < 752.0f + screenRadius) {
                Canvas.fillCircle(screenX, screenY, screenRadius + screenRadius);
            }
        }
    }
    
    public static void drawQuad(int x, int y, int halfW, int halfH) {
        final int originX = Camera.getOriginX();
        final int originY = Camera.getOriginY();
        // First comes a coarse world-space test around the camera origin. halfWidth 41943040 is
        // 640 * 65536 and halfHeight 24641536 is 376 * 65536, half of each screen size. Twice the
        // quad's half-size is added as margin.
        final int minX = originX - (ShapeRenderer.halfWidth + halfW * 2);
        final int maxX = originX + (ShapeRenderer.halfWidth + halfW * 2);
        final int minY = originY - (ShapeRenderer.halfHeight + halfH * 2);
        final int maxY = originY + (ShapeRenderer.halfHeight + halfH * 2);
        if (x < minX || x > maxX || y < minY || y > maxY) {
            return;
        }
        // This grow of 4 for black is in world fixed-point units, unlike the 4 screen pixels added
        // to circles.
        if (ShapeRenderer.isBlack) {
            halfW += 4;
            halfH += 4;
        }
        final int screenX = Camera.toScreenX(x - halfW, y - halfH);
        final int screenY = Camera.toScreenY(x - halfW, y - halfH);
        final int screenX2 = Camera.toScreenX(x + halfW, y - halfH);
        final int screenY2 = Camera.toScreenY(x + halfW, y - halfH);
        final int screenX3 = Camera.toScreenX(x - halfW, y + halfH);
        final int screenY3 = Camera.toScreenY(x - halfW, y + halfH);
        final int screenX4 = Camera.toScreenX(x + halfW, y + halfH);
        final int screenY4 = Camera.toScreenY(x + halfW, y + halfH);
        // The corners are offsets (-,-), (+,-), (-,+) and (+,+) from the centre. The quad draws
        // only if each screen edge test passes for one of its two corners. The two triangles
        // (3,1,2) and (2,4,3) share the diagonal from corner 2 to corner 3.
        if ((screenX <= 1280 || screenX3 <= 1280) && (screenY <= 752 || screenY2 <= 752) && (screenX4 >= 0 || screenX2 >= 0) && (screenY4 >= 0 || screenY3 >= 0)) {
            Canvas.fillTriangle(screenX3, screenY3, screenX, screenY, screenX2, screenY2);
            Canvas.fillTriangle(screenX2, screenY2, screenX4, screenY4, screenX3, screenY3);
        }
    }
    
    /**
     * Culling and sizing match drawCircle, but the position and diameter are truncated to int and
     * drawn through Renderer.
     */
    public static void drawCircleFast(final int x, final int y, final int radius) {
        if (radius >= 32768) {
            final float screenX = Camera.toScreenX(x, y);
            final float screenY = Camera.toScreenY(x, y);
            float screenRadius = radius / 65536.0f * (Camera.scale * Camera.baseScale);
            if (ShapeRenderer.isBlack) {
                screenRadius += 4.0f;
            }
            if (screenX > -screenRadius && screenX < 1280.0f + screenRadius && screenY > -screenRadius && screenY < 752.0f + screenRadius) {
                Renderer.drawCircle((int)screenX, (int)screenY, (int)(screenRadius + screenRadius));
            }
        }
    }
    
    static {
        ShapeRenderer.isBlack = false;
        ShapeRenderer.brightness = 100;
        ShapeRenderer.halfWidth = 41943040;
        ShapeRenderer.halfHeight = 24641536;
    }
}
