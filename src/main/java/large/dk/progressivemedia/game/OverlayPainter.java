package large.dk.progressivemedia.game;

import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.engine.RandomUtil;
import large.engine.Sprite;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.tables.LcgRandom;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;

/**
 * Drawing and math helpers sized to an 800x480 screen, plus the shared timer and offset that
 * drawTiledBackground passes to emitter 17.
 */
public final class OverlayPainter {
    private static float timeScale = 0.02f;
    private static float offsetTimer;
    private static float offsetY;
    private static float offsetX;

    /**
     * Divides by frame time times timeScale. With timeScale 0.02, a frame time of 50 leaves value
     * unchanged and a frame time of 25 doubles it. Zero returns at once without reading the frame
     * time.
     */
    public static float toUnits(final float value) {
        float units;
        if (value != 0.0f) {
            units = value / (FrameTimer.tick() * OverlayPainter.timeScale);
        } else {
            units = value;
        }
        return units;
    }

    public static float rotateX(final float x, final float y, final float turns) {
        return MathUtil.cos(turns) * x - MathUtil.sin(turns) * y;
    }

    /**
     * Cubic Bezier through control points p0..p3 in power form. A t outside 0..1
     * returns the nearer endpoint. With points 0, 0, 0, 8 at t = 0.5 the coefficients are 0, 0 and
     * 8, and the result is 8 * 0.125 = 1.
     */
    public static float interpolateCubic(float t, final float p0, final float p1, final float p2, final float p3) {
        if (t <= 0.0f) {
            t = p0;
        } else if (t >= 1.0f) {
            t = p3;
        } else {
            final float c1 = (p1 - p0) * 3.0f;
            final float c2 = (p2 - p1) * 3.0f - c1;
            t = c1 * t + (t * t * c2 + (p3 - p0 - c1 - c2) * t * t * t) + p0;
        }
        return t;
    }

    /**
     * Inverse of toUnits, truncated toward zero: 100 at frame time 25 gives 100 * 25 * 0.02 = 50.
     */
    public static int scaleInt(final int value) {
        return (int) (value * FrameTimer.tick() * OverlayPainter.timeScale);
    }

    /**
     * weight is on a 0..65536 scale. Weights outside that range return the nearer endpoint
     * without calling fixedMultiply.
     */
    public static int lerpFixed(final int from, final int to, final int weight) {
        int result;
        if (weight < 0) {
            result = from;
        } else if (weight > 65536) {
            result = to;
        } else {
            result = from + Label.fixedMultiply(to - from, weight);
        }
        return result;
    }

    /**
     * Literal match, not regex, and only the first occurrence is replaced. No match returns text
     * itself. An empty target matches at index 0, so replacement is prepended.
     */
    public static String replaceFirst(final String text, final String target, final String replacement) {
        final int index = text.indexOf(target);
        final int end = target.length() + index;
        String result;
        if (index < 0) {
            result = text;
        } else {
            result = text.substring(0, index) + replacement + text.substring(end);
        }
        return result;
    }

    /**
     * Tiles sprite 431 over 800x480 starting from offset (x, y). The sprite's width and height
     * must be positive, because every loop here steps by them.
     */
    public static void drawTiledBackground(float x, float y) {
        final float tileWidth = SpriteSheet.getWidth(431);
        final float tileHeight = SpriteSheet.getHeight(431);
        final float pivotX = SpriteSheet.getPivotX(431);
        final float pivotY = SpriteSheet.getPivotY(431);
        // Wraps the offset into (-size, 0] so the first tile starts at or before the screen edge:
        // -250 with width 100 becomes -50.
        while (x < -tileWidth) {
            x += tileWidth;
        }
        while (y < -tileHeight) {
            y += tileHeight;
        }
        while (x > 0.0f) {
            x -= tileWidth;
        }
        while (y > 0.0f) {
            y -= tileHeight;
        }
        float tileY = y;
        while (tileY < 480.0f) {
            float tileX = x;
            while (tileX < 800.0f) {
                // Adding the pivot puts each tile's corner on the grid point.
                Sprite.draw(431, tileX + pivotX, tileY + pivotY);
                // Emitter 17 plays once per tile at the shared timer, shifted by the offset that
                // updateOffset picked.
                Emitter.play(17, OverlayPainter.offsetTimer, tileX + pivotX + OverlayPainter.offsetX, tileY + pivotY + OverlayPainter.offsetY);
                tileX += tileWidth;
            }
            tileY += tileHeight;
        }
    }

    public static void drawSprite(final int spriteId, final int touchSet, final int key, final float x, final float y) {
        drawScaledSprite(spriteId, touchSet, key, x, y, 1.0f, 1.0f);
    }

    /**
     * scale goes to Sprite.draw, and boundsScale scales only the registered bounds. A zero key
     * draws without calling updateBounds. The bounds are the sprite rectangle measured from its
     * pivot, truncated to int.
     */
    public static void drawScaledSprite(final int spriteId, final int touchSet, final int key, final float x, final float y, final float scale, final float boundsScale) {
        Sprite.draw(spriteId, x, y, scale);
        if (key != 0) {
            final float width = SpriteSheet.getWidth(spriteId) * boundsScale;
            final float height = SpriteSheet.getHeight(spriteId) * boundsScale;
            SpriteTable.updateBounds(touchSet, key, (int)(x - SpriteSheet.getPivotX(spriteId) * boundsScale), (int)(y - SpriteSheet.getPivotY(spriteId) * boundsScale), (int)width, (int)height);
        }
    }

    /**
     * array holds nine sprite ids in row order: 0..2 top, 3..5 middle, 6..8 bottom. array[0] sets
     * the corner size. With 16 px corners, a 100 px wide box stretches the top and bottom edges by
     * 68 / 16 = 4.25. A 20 px box shrinks the corners to 0.625, so each covers 10 px, and those
     * edges are dropped.
     */
    public static void drawNineSlice(final int[] array, final float alpha, final float x, final float y, final float width, final float height) {
        final float cornerWidth = SpriteSheet.getWidth(array[0]);
        final float cornerHeight = SpriteSheet.getHeight(array[0]);
        final float edgeWidth = width - 2.0f * cornerWidth;
        final float edgeHeight = height - 2.0f * cornerHeight;
        float cornerScaleX;
        float edgeScaleX;
        if (edgeWidth > 0.0f) {
            cornerScaleX = 1.0f;
            edgeScaleX = edgeWidth / cornerWidth;
        } else {
            cornerScaleX = width * 0.5f / cornerWidth;
            edgeScaleX = 0.0f;
        }
        float cornerScaleY;
        float edgeScaleY;
        if (edgeHeight > 0.0f) {
            cornerScaleY = 1.0f;
            edgeScaleY = edgeHeight / cornerHeight;
        } else {
            cornerScaleY = height * 0.5f / cornerHeight;
            edgeScaleY = 0.0f;
        }
        // A box of zero or negative width or height draws nothing.
        if (cornerScaleX > 0.0f && cornerScaleY > 0.0f) {
            final float cornerW = cornerWidth * cornerScaleX;
            final float cornerH = cornerHeight * cornerScaleY;
            Sprite.draw(array[0], x, y, false, 0.0f, alpha, cornerScaleX, cornerScaleY);
            Sprite.draw(array[2], x + width - cornerW, y, false, 0.0f, alpha, cornerScaleX, cornerScaleY);
            Sprite.draw(array[8], x + width - cornerW, y + height - cornerH, false, 0.0f, alpha, cornerScaleX, cornerScaleY);
            Sprite.draw(array[6], x, y + height - cornerH, false, 0.0f, alpha, cornerScaleX, cornerScaleY);
            if (edgeScaleX > 0.0f) {
                Sprite.draw(array[1], x + cornerW, y, false, 0.0f, alpha, edgeScaleX, cornerScaleY);
                Sprite.draw(array[7], x + cornerW, height + y - cornerH, false, 0.0f, alpha, edgeScaleX, cornerScaleY);
            }
            if (edgeScaleY > 0.0f) {
                Sprite.draw(array[3], x, y + cornerH, false, 0.0f, alpha, cornerScaleX, edgeScaleY);
                Sprite.draw(array[5], width + x - cornerW, y + cornerH, false, 0.0f, alpha, cornerScaleX, edgeScaleY);
            }
            if (edgeScaleX > 0.0f && edgeScaleY > 0.0f) {
                Sprite.draw(array[4], x + cornerW, y + cornerH, false, 0.0f, alpha, edgeScaleX, edgeScaleY);
            }
        }
    }

    public static boolean randomBool() {
        return RandomUtil.nextInt(100) < 50;
    }

    // 28 units in 16.16 fixed point
    public static boolean isNear(final int a, final int b) {
        // The test is strict, so a difference of exactly 28 * 65536 = 1835008 is not near.
        return Math.abs(a - b) < 28 * 65536;
    }

    public static boolean containsPoint(final int[] array, final int x, final int y) {
        // array is x, y, width, height. Both edges count, so a width of 10 covers 11 columns.
        return x >= array[0] && x <= array[0] + array[2] && y >= array[1] && y <= array[1] + array[3];
    }

    public static float rotateY(final float x, final float y, final float turns) {
        return MathUtil.cos(turns) * y + MathUtil.sin(turns) * x;
    }

    /**
     * When min exceeds max, the result is max.
     */
    public static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * The offsets change only when the timer passes 3000. The timer then resets to 0 rather than
     * carrying the excess, so the emitter 17 pattern jumps once per cycle.
     */
    public static void updateOffset(final float delta) {
        OverlayPainter.offsetTimer += delta;
        if (OverlayPainter.offsetTimer > 3000.0f) {
            OverlayPainter.offsetTimer = 0.0f;
            // Scaled into the 800x480 area that drawTiledBackground fills.
            OverlayPainter.offsetX = LcgRandom.nextShort() / 65535.0f * 800.0f;
            OverlayPainter.offsetY = LcgRandom.nextShort() / 65535.0f * 480.0f;
        }
    }

    public static void drawFitted(final int spriteId) {
        final float width = SpriteSheet.getWidth(spriteId);
        final float height = SpriteSheet.getHeight(spriteId);
        // The scale is at least 1 and large enough to cover 800x480 in both directions, so the
        // sprite is never shrunk. A 400x400 sprite gets max(2, 1.2) = 2 and is drawn 800x800 from
        // the top-left corner.
        final float scale = MathUtil.max(MathUtil.max(1.0f, 800.0f / width), MathUtil.max(1.0f, 480.0f / height));
        Sprite.draw(spriteId, SpriteSheet.getPivotX(spriteId) * scale, SpriteSheet.getPivotY(spriteId) * scale, false, 0.0f, 1.0f, scale, scale);
    }

    public static boolean isWithin(final int value, final int limit) {
        return Math.abs(value) < limit;
    }

    public static int randomRange(final int min, final int max) {
        // Both ends are inclusive when nextShort is non-negative. max must be at least min; max
        // equal to min - 1 throws ArithmeticException from the modulo by zero.
        return LcgRandom.nextShort() % (max - min + 1) + min;
    }
}
