package xlarge.dk.progressivemedia.game;

import xlarge.api.Canvas;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.rflib.texture.Renderer;

/**
 * World coordinates use 65536 per unit; the screen is 1280 × 752.
 */
public final class ShapeRenderer
{
    private static boolean isBlack;
    private static int brightness;
    private static int halfWidth;
    private static int halfHeight;
    
    public static void setColor(final int n) {
        // Takes the low 24 bits as 0xRRGGBB; higher bits are dropped.
        setColorRgb(n >> 16 & 0xFF, n >> 8 & 0xFF, n & 0xFF);
    }
    
    public static void setColorRgb(final int n, final int n2, final int n3) {
        ShapeRenderer.isBlack = false;
        // Pure black shapes are grown by 4 in drawCircle, drawCircleFast and drawQuad.
        if (n + n2 + n3 == 0) {
            ShapeRenderer.isBlack = true;
        }
        // At 100 the colour passes unchanged. Below 100 it blends toward white: at 50, a channel
        // of 100 becomes 155 × 50 / 100 + 100 = 177. Above 100 each channel is scaled by
        // (brightness - 100) / 100, so 150 halves it.
        if (ShapeRenderer.brightness == 100) {
            Canvas.setColorRgb(n, n2, n3);
        }
        else {
            int brightness = ShapeRenderer.brightness;
            if (brightness < 0) {
                brightness = 0;
            }
            if (brightness > 100) {
                Canvas.setColorRgb(n - (200 - brightness) * n / 100, n2 - (200 - brightness) * n2 / 100, n3 - (200 - brightness) * n3 / 100);
            }
            else {
                Canvas.setColorRgb((255 - n) * (100 - brightness) / 100 + n, (255 - n2) * (100 - brightness) / 100 + n2, (100 - brightness) * (255 - n3) / 100 + n3);
            }
        }
    }
    
    public static void drawLine(final int n, final int n2, final int n3, final int n4) {
        Canvas.drawLine(Camera.toScreenX(n, n2), Camera.toScreenY(n, n2), Camera.toScreenX(n3, n4), Camera.toScreenY(n3, n4));
    }
    
    public static void drawCircle(final int n, final int n2, final int n3) {
        // Radii under 32768 (half a unit) are not drawn. The world radius is scaled to pixels, and
        // fillCircle receives the diameter.
        if (n3 >= 32768) {
            final float screenX = Camera.toScreenX(n, n2);
            final float screenY = Camera.toScreenY(n, n2);
            float n4 = n3 / 65536.0f * (Camera.scale * Camera.baseScale);
            if (ShapeRenderer.isBlack) {
                n4 += 4.0f;
            }
            // Culls against the screen with the radius as margin, so partly visible circles still
            // draw.
            if (screenX > -n4 && screenX < 1280.0f + n4 && screenY > -n4 && screenY < 752.0f + n4) {
                Canvas.fillCircle(screenX, screenY, n4 + n4);
            }
        }
    }
    
    public static void drawQuad(int n, int n2, int n3, int n4) {
        final int originX = Camera.getOriginX();
        final int originY = Camera.getOriginY();
        // World-space cull around the camera origin. halfWidth is 640 × 65536 and halfHeight is
        // 376 × 65536, half of 1280 × 752, widened by twice the quad's half extents.
        final int n5 = originX - (ShapeRenderer.halfWidth + n3 * 2);
        final int n6 = originX + (ShapeRenderer.halfWidth + n3 * 2);
        final int n7 = originY - (ShapeRenderer.halfHeight + n4 * 2);
        final int n8 = originY + (ShapeRenderer.halfHeight + n4 * 2);
        if (n < n5 || n > n6 || n2 < n7 || n2 > n8) {
            return;
        }
        if (ShapeRenderer.isBlack) {
            n3 += 4;
            n4 += 4;
        }
        final int screenX = Camera.toScreenX(n - n3, n2 - n4);
        final int screenY = Camera.toScreenY(n - n3, n2 - n4);
        final int screenX2 = Camera.toScreenX(n + n3, n2 - n4);
        final int screenY2 = Camera.toScreenY(n + n3, n2 - n4);
        final int screenX3 = Camera.toScreenX(n - n3, n2 + n4);
        final int screenY3 = Camera.toScreenY(n - n3, n2 + n4);
        final int screenX4 = Camera.toScreenX(n + n3, n2 + n4);
        final int screenY4 = Camera.toScreenY(n + n3, n2 + n4);
        // Screen-space cull. The quad is then drawn as two triangles sharing the diagonal between
        // corners 3 and 2.
        if ((screenX <= 1280 || screenX3 <= 1280) && (screenY <= 752 || screenY2 <= 752) && (screenX4 >= 0 || screenX2 >= 0) && (screenY4 >= 0 || screenY3 >= 0)) {
            Canvas.fillTriangle(screenX3, screenY3, screenX, screenY, screenX2, screenY2);
            Canvas.fillTriangle(screenX2, screenY2, screenX4, screenY4, screenX3, screenY3);
        }
    }
    
    public static void drawCircleFast(final int n, final int n2, final int n3) {
        if (n3 >= 32768) {
            final float screenX = Camera.toScreenX(n, n2);
            final float screenY = Camera.toScreenY(n, n2);
            float n4 = n3 / 65536.0f * (Camera.scale * Camera.baseScale);
            if (ShapeRenderer.isBlack) {
                n4 += 4.0f;
            }
            if (screenX > -n4 && screenX < 1280.0f + n4 && screenY > -n4 && screenY < 752.0f + n4) {
                Renderer.drawCircle((int)screenX, (int)screenY, (int)(n4 + n4));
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
