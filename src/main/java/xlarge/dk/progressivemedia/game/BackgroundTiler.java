/*
 * Static drawing and math helpers for the game screen, which is treated as 1280 by 752 pixels.
 * drawTiledBackground repeats texture 431 across the screen and emits particle effect 17 on every
 * tile, using an offset and timer that updateOffset moves to a new random position every 3000
 * timer units. The other drawing helpers fit a texture to the screen, draw nine-slice panels and
 * register touch rectangles in SpriteTable. The rest are small conversions for frame speed,
 * rotation, interpolation, clamping and random numbers.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.api.RandomUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.core.LcgRandom;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

public final class BackgroundTiler {
    private static float offsetX;
    private static float offsetY;
    private static float frameScale = 0.02f;
    private static float offsetTimer;

    /**
     * Divides by frame speed times 0.02; a zero input returns zero before the division, so it
     * never divides when there is nothing to convert.
     */
    public static float toFrames(float f) {
        return f != 0 ? f / (FrameSpeed.getFrameSpeed() * frameScale) : f;
    }

    /**
     * Gives the x component of (x, y) rotated by r through the cosTurns and sinTurns helpers;
     * rotateY gives the matching y component.
     */
    public static float rotateX(float x, float y, float r) {
        float cr = MathUtil.cosTurns(r);
        float sr = MathUtil.sinTurns(r);
        return x * cr - y * sr;
    }

    // Cubic Bezier value at t, clamped to the end points outside [0, 1].
    public static float cubicInterpolate(float t, float p0, float p1, float p2, float v) {
        if (t <= 0.0f) return p0;
        if (t >= 1.0f) return v;
        float a = 3.0f * (p1 - p0);
        float b = 3.0f * (p2 - p1) - a;
        float c = v - p0 - a - b;
        return a * t + (b * t * t + c * t * t * t) + p0;
    }

    /**
     * Multiplies by the same factor that toFrames divides by, then truncates toward zero.
     */
    public static int toScaledInt(int f) {
        return (int) (f * FrameSpeed.getFrameSpeed() * frameScale);
    }

    /**
     * f is a 16.16 fraction where 65536 means 1.0, so values outside 0 to 65536 are clamped to a
     * or b.
     */
    public static int interpolate(int a, int b, int f) {
        if (f < 0) return a;
        if (f > 65536) return b;
        return FixedMath.multiply(b - a, f) + a;
    }

    public static String replaceFirst(String source, String oldStr, String newStr) {
        // An empty oldStr matches at index 0, so newStr is put in front of the source.
        int idx = source.indexOf(oldStr);
        int endIdx = idx + oldStr.length();
        if (idx < 0) return source;
        return source.substring(0, idx) + newStr + source.substring(endIdx);
    }

    /**
     * The loops shift the origin back by whole tiles until it lies in (-tileW, 0] and (-tileH, 0],
     * so the first tile covers the top-left corner; for example x = -250 with a 100-wide tile
     * becomes -50.
     */
    public static void drawTiledBackground(float x, float y) {
        float tileW = TextureManager.getWidth(431);
        float tileH = TextureManager.getHeight(431);
        float srcX = TextureManager.getSourceX(431);
        float srcY = TextureManager.getSourceY(431);
        while (x < -tileW) x += tileW;
        while (y < -tileH) y += tileH;
        while (x > 0) x -= tileW;
        while (y > 0) y -= tileH;
        while (y < 752.0f) {
            for (float ax = x; ax < 1280.0f; ax += tileW) {
                SpriteRenderer.drawSprite(431, ax + srcX, y + srcY);
                // Every tile shares the same timer and random offset, so the effect appears at the
                // same place within each tile.
                ParticleEmitter.emit(17, offsetTimer, ax + srcX + offsetX, y + srcY + offsetY);
            }
            y += tileH;
        }
    }

    public static void drawSprite(int slot, int layout, int key, float x, float y) {
        drawSpriteScaled(slot, layout, key, x, y, 1.0f, 1.0f);
    }

    /**
     * A key of 0 draws only; otherwise the touch rectangle uses touchScale instead of the draw
     * scale and subtracts the source offset to find its top-left corner.
     */
    public static void drawSpriteScaled(int slot, int layout, int key, float x, float y, float scale, float touchScale) {
        SpriteRenderer.drawSpriteScaled(slot, x, y, scale);
        if (key != 0) {
            float w = TextureManager.getWidth(slot) * touchScale;
            float h = TextureManager.getHeight(slot) * touchScale;
            SpriteTable.setTouchBounds(layout, key, (int) (x - TextureManager.getSourceX(slot) * touchScale),
                    (int) (y - TextureManager.getSourceY(slot) * touchScale), (int) w, (int) h);
        }
    }

    public static boolean rollHalf() {
        return (RandomUtil.nextBelow(100)) < 50;
    }

    // 28.0 in 16.16 fixed point
    public static boolean isNear(int a, int b) {
        return Math.abs(a - b) < 28 * 65536;
    }

    /**
     * rect holds x, y, width and height, and points on the edges count as inside.
     */
    public static boolean containsPoint(int[] rect, int x, int y) {
        return x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3];
    }

    /**
     * ids holds nine pieces in row-major order, with 0, 2, 6 and 8 as corners, and ids[0] sets the
     * corner size. When the target is narrower than two corners, each corner is scaled to half the
     * width and the middle column is dropped; for example a 20-wide corner with w = 30 gives
     * scaleX 0.75, so two 15-wide corners meet. Nothing is drawn when w or h is zero or negative.
     */
    public static void drawNineSlice(int[] ids, float rotation, float x, float y, float w, float h) {
        float cornerW = TextureManager.getWidth(ids[0]);
        float cornerH = TextureManager.getHeight(ids[0]);
        float midW = w - cornerW * 2.0f;
        float midH = h - cornerH * 2.0f;
        float scaleX, scaleY, midScaleX, midScaleY;
        if (midW > 0) {
            scaleX = 1.0f;
            midScaleX = midW / cornerW;
        } else {
            scaleX = 0.5f * w / cornerW;
            midScaleX = 0.0f;
        }
        if (midH > 0) {
            scaleY = 1.0f;
            midScaleY = midH / cornerH;
        } else {
            scaleY = 0.5f * h / cornerH;
            midScaleY = 0.0f;
        }
        if (scaleX > 0 && scaleY > 0) {
            float outW = cornerW * scaleX;
            float outH = cornerH * scaleY;
            SpriteRenderer.drawSpriteFull(ids[0], x, y, false, 0.0f, rotation, scaleX, scaleY);
            SpriteRenderer.drawSpriteFull(ids[2], x + w - outW, y, false, 0.0f, rotation, scaleX, scaleY);
            SpriteRenderer.drawSpriteFull(ids[8], x + w - outW, y + h - outH, false, 0.0f, rotation, scaleX, scaleY);
            SpriteRenderer.drawSpriteFull(ids[6], x, y + h - outH, false, 0.0f, rotation, scaleX, scaleY);
            if (midScaleX > 0) {
                SpriteRenderer.drawSpriteFull(ids[1], x + outW, y, false, 0.0f, rotation, midScaleX, scaleY);
                SpriteRenderer.drawSpriteFull(ids[7], x + outW, h + y - outH, false, 0.0f, rotation, midScaleX, scaleY);
            }
            if (midScaleY > 0) {
                SpriteRenderer.drawSpriteFull(ids[3], x, y + outH, false, 0.0f, rotation, scaleX, midScaleY);
                SpriteRenderer.drawSpriteFull(ids[5], w + x - outW, y + outH, false, 0.0f, rotation, scaleX, midScaleY);
            }
            if (midScaleX > 0 && midScaleY > 0) {
                SpriteRenderer.drawSpriteFull(ids[4], x + outW, y + outH, false, 0.0f, rotation, midScaleX, midScaleY);
            }
        }
    }

    public static float rotateY(float x, float y, float r) {
        float cr = MathUtil.cosTurns(r);
        float sr = MathUtil.sinTurns(r);
        return y * cr + x * sr;
    }

    /**
     * When the timer passes 3000 it restarts and picks a new offset, scaled by 1/65535 across the
     * screen size.
     */
    public static void updateOffset(float dt) {
        offsetTimer += dt;
        if (offsetTimer > 3000) {
            offsetTimer = 0;
            offsetX = LcgRandom.nextShort() / 65535.0f * 1280.0f;
            offsetY = LcgRandom.nextShort() / 65535.0f * 752.0f;
        }
    }

    public static void drawFitted(int slot) {
        float texW = TextureManager.getWidth(slot);
        float texH = TextureManager.getHeight(slot);
        // The scale is at least 1 and takes the larger ratio, so the texture covers the whole
        // screen and is never shrunk; a 640 by 376 texture gets scale 2.
        float scale = MathUtil.maxFloat(MathUtil.maxFloat(1.0f, 1280.0f / texW),
                MathUtil.maxFloat(1.0f, 752.0f / texH));
        SpriteRenderer.drawSpriteFull(slot, TextureManager.getSourceX(slot) * scale,
                TextureManager.getSourceY(slot) * scale, false, 0.0f, 1.0f, scale, scale);
    }

    public static boolean isWithin(int a, int threshold) {
        return Math.abs(a) < threshold;
    }

    /**
     * When min is greater than max, the result is max.
     */
    public static int clamp(int val, int min, int max) {
        return Math.min(Math.max(val, min), max);
    }

    public static int randomRange(int min, int max) {
        // The modulo by max - min + 1 aims at the inclusive range from min to max.
        return LcgRandom.nextShort() % (max - min + 1) + min;
    }
}
