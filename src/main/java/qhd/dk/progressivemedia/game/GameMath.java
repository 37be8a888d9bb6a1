/*
 * Gathers static helpers for frame-time scaling, interpolation, 2D rotation, string replacement
 * and sprite drawing on a 960 by 540 screen. The float scaleByTime divides by the clamped frame
 * time times timeScale, while the int overload multiplies by it. driftTimer, driftX and driftY are
 * shared state: updateDrift advances and re-randomises them, and drawTiledBackground reads them to
 * place preset 17 on every tile.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.util.SeedRandom;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.MathUtil;
import qhd.game.RandomUtil;
import qhd.game.Renderer;
import qhd.game.FrameTimeClamp;

public final class GameMath {
    private static float driftTimer;
    private static float driftX;
    private static float driftY;
    private static float timeScale = 0.02f;

    /**
     * Zero is returned without reading the frame time; for example, with a clamped frame value of
     * 25, timeScale 0.02 turns 10 into 10 / 0.5 = 20.
     */
    public static float scaleByTime(float units) {
        if (units != 0.0f) {
            units = units / (FrameTimeClamp.get() * timeScale);
        }
        return units;
    }

    /**
     * Gives x cos − y sin. rotateY gives the matching y, so both must get the same angle to rotate
     * one point.
     */
    public static float rotateX(float x, float y, float radians) {
        float cos = MathUtil.cosTurns(radians);
        float sin = MathUtil.sinTurns(radians);
        return (cos * x) - (sin * y);
    }

    /**
     * Cubic Bezier in one dimension, with v1 and v2 as control values. For t = 0.5 and values 0,
     * 0, 1, 1: a = 0, b = 3 and c = −2, giving 0.75 − 0.25 = 0.5. Because a + b + c equals v3 −
     * v0, the curve reaches exactly v3 at t = 1.
     */
    public static float cubicInterpolate(float t, float v0, float v1, float v2, float v3) {
        if (t <= 0.0f) {
            return v0;
        }
        if (t >= 1.0f) {
            return v3;
        }
        float a = (v1 - v0) * 3.0f;
        float b = ((v2 - v1) * 3.0f) - a;
        float c = ((v3 - v0) - a) - b;
        return (a * t) + (((b * t) * t) + (((c * t) * t) * t)) + v0;
    }

    /**
     * Multiplies and truncates toward zero. For example, 100 units with a frame value of 16 give
     * 100 × 16 × 0.02 = 32.
     */
    public static int scaleByTime(int units) {
        return (int)(((float)units) * FrameTimeClamp.get() * timeScale);
    }

    // ratio is 16.16 fixed point: 0 yields from, 65536 yields to
    public static int interpolateByRatio(int from, int to, int ratio) {
        // A ratio outside 0 to 65536 returns exactly from or to, without calling
        // FixedMath.multiply.
        if (ratio < 0) {
            return from;
        }
        if (ratio > 65536) {
            return to;
        }
        return FixedMath.multiply(to - from, ratio) + from;
    }

    /**
     * Replaces only the first occurrence, so replaceFirst("a-b-c", "-", "+") gives "a+b-c". end is
     * computed before the miss check but is read only after it.
     */
    public static String replaceFirst(String source, String find, String replacement) {
        int start = source.indexOf(find);
        int end = start + find.length();
        if (start < 0) {
            return source;
        }
        return source.substring(0, start) + replacement + source.substring(end);
    }

    /**
     * Shifts x and y into the range −w < value ≤ 0. Then it draws rows of tiles until both 960 and
     * 540 are covered. For example, with w = 100 and x = −250, x becomes −50 and the columns are
     * drawn at −50, 50, …, 950, which makes eleven columns.
     */
    public static void drawTiledBackground(float x, float y) {
        float w = (float) TextureManager.getWidth(431);
        float h = (float) TextureManager.getHeight(431);
        float originX = (float) TextureManager.getU(431);
        float originY = (float) TextureManager.getV(431);

        while (x < -w) {
            x += w;
        }
        while (y < -h) {
            y += h;
        }
        while (x > 0.0f) {
            x -= w;
        }
        while (y > 0.0f) {
            y -= h;
        }
        while (y < 540.0f) {
            for (float currentX = x; currentX < 960.0f; currentX += w) {
                Renderer.drawSprite(431, originX + currentX, originY + y);
                // Every tile also draws preset 17, offset by the drift position that updateDrift
                // chose.
                ParticleSystem.drawPreset(17, driftTimer, originX + currentX + driftX, originY + y + driftY);
            }
            y += h;
        }
    }

    public static void drawSprite(int textureId, int spriteId, int flags, float x, float y) {
        drawScaledSprite(textureId, spriteId, flags, x, y, 1.0f, 1.0f);
    }

    /**
     * offsetX is passed only to Renderer.drawSprite. offsetY scales the texture's size and its U/V
     * origin to build the bounds that go to SpriteTable. With flags equal to 0, no bounds are
     * registered.
     */
    public static void drawScaledSprite(int textureId, int spriteId, int flags, float x, float y, float offsetX, float offsetY) {
        Renderer.drawSprite(textureId, x, y, offsetX);
        if (flags != 0) {
            float width = ((float) TextureManager.getWidth(textureId)) * offsetY;
            float height = ((float) TextureManager.getHeight(textureId)) * offsetY;
            SpriteTable.setSpriteBounds(
                spriteId,
                flags,
                (int) (x - (((float) TextureManager.getU(textureId)) * offsetY)),
                (int) (y - (((float) TextureManager.getV(textureId)) * offsetY)),
                (int) width,
                (int) height
            );
        }
    }

    // textures holds a 3x3 grid: 0-2 top row, 3-5 middle row, 6-8 bottom row
    public static void drawNineSlice(int[] textures, float alpha, float originX, float originY, float width, float height) {
        // The size of textures[0] is used for all four corners, so the corner textures are
        // expected to match it.
        float cornerWidth = (float) TextureManager.getWidth(textures[0]);
        float cornerHeight = (float) TextureManager.getHeight(textures[0]);
        float innerWidth = (width - (cornerWidth + cornerWidth));
        float innerHeight = (height - (cornerHeight + cornerHeight));
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float originXLeft = 0.0f;
        float rightX = 0.0f;
        float originYTop = 0.0f;
        float bottomY = 0.0f;

        // If the middle span is positive, the corners keep their natural size and the edges
        // stretch by inner/corner. For example, width 100 with corner 30 gives 40/30 ≈ 1.33.
        // Otherwise each corner shrinks to half the width and no middle column is drawn: width 40
        // gives a scale of 20/30 ≈ 0.67.
        if (innerWidth > 0.0f) {
            scaleX = 1.0f;
            originXLeft = innerWidth / cornerWidth;
        } else {
            scaleX = (width * 0.5f) / cornerWidth;
        }
        if (innerHeight > 0.0f) {
            scaleY = 1.0f;
            originYTop = innerHeight / cornerHeight;
        } else {
            scaleY = (height * 0.5f) / cornerHeight;
        }
        // A zero or negative width or height skips all drawing.
        if (scaleX > 0.0f && scaleY > 0.0f) {
            float leftWidth = cornerWidth * scaleX;
            float topHeight = cornerHeight * scaleY;
            rightX = (originX + width) - leftWidth;
            bottomY = (originY + height) - topHeight;

            Renderer.drawSprite(textures[0], originX, originY, false, 0.0f, alpha, scaleX, scaleY);
            Renderer.drawSprite(textures[2], rightX, originY, false, 0.0f, alpha, scaleX, scaleY);
            Renderer.drawSprite(textures[8], rightX, bottomY, false, 0.0f, alpha, scaleX, scaleY);
            Renderer.drawSprite(textures[6], originX, bottomY, false, 0.0f, alpha, scaleX, scaleY);

            if (originXLeft > 0.0f) {
                Renderer.drawSprite(textures[1], originX + leftWidth, originY, false, 0.0f, alpha, originXLeft, scaleY);
                Renderer.drawSprite(textures[7], originX + leftWidth, (originY + height) - topHeight, false, 0.0f, alpha, originXLeft, scaleY);
            }
            if (originYTop > 0.0f) {
                Renderer.drawSprite(textures[3], originX, originY + topHeight, false, 0.0f, alpha, scaleX, originYTop);
                Renderer.drawSprite(textures[5], (originX + width) - leftWidth, originY + topHeight, false, 0.0f, alpha, scaleX, originYTop);
            }
            // The centre tile is drawn only when it stretches in both directions.
            if (originXLeft > 0.0f && originYTop > 0.0f) {
                Renderer.drawSprite(textures[4], originX + leftWidth, originY + topHeight, false, 0.0f, alpha, originXLeft, originYTop);
            }
        }
    }

    public static boolean randomChance() {
        return RandomUtil.nextInt(100) < 50;
    }

    // 1835008 is 28 in 16.16 fixed point
    public static boolean isNear(int a, int b) {
        return Math.abs(a - b) < 1835008;
    }

    // rect is {x, y, width, height}
    public static boolean containsPoint(int[] rect, int x, int y) {
        // The edges are inclusive, so {0, 0, 10, 10} contains (10, 10).
        return x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3];
    }

    public static float rotateY(float x, float y, float radians) {
        float cos = MathUtil.cosTurns(radians);
        float sin = MathUtil.sinTurns(radians);
        return (cos * y) + (sin * x);
    }

    /**
     * Once driftTimer exceeds 3000, it resets to zero and the excess is discarded. A new offset is
     * then picked by scaling nextShort / 65535 to 960 and 540.
     */
    public static void updateDrift(float units) {
        driftTimer += units;
        if (driftTimer > 3000.0f) {
            driftTimer = 0.0f;
            driftX = (((float)SeedRandom.nextShort()) / 65535.0f) * 960.0f;
            driftY = (((float)SeedRandom.nextShort()) / 65535.0f) * 540.0f;
        }
    }

    public static void drawFitted(int textureId) {
        float width = (float) TextureManager.getWidth(textureId);
        float height = (float) TextureManager.getHeight(textureId);
        // The scale is never above 1 and keeps the aspect ratio. For example, 1920 by 800 gives
        // min(0.5, 0.675) = 0.5.
        float scale = MathUtil.min(MathUtil.min(1.0f, 960.0f / width), MathUtil.min(1.0f, 540.0f / height));
        Renderer.drawSprite(textureId, TextureManager.getU(textureId) * scale, TextureManager.getV(textureId) * scale, false, 0.0f, 1.0f, scale, scale);
    }

    public static boolean isWithin(int value, int range) {
        return Math.abs(value) < range;
    }

    /**
     * If min exceeds max, the result is max.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int randomInRange(int min, int max) {
        int range = max - min;
        int roll = SeedRandom.nextShort();
        // Adding 1 to the range makes max reachable. For a non-negative roll with min 3 and max 5,
        // roll % 3 gives 0 to 2, so the result is 3 to 5.
        return min + (roll % (range + 1));
    }
}
