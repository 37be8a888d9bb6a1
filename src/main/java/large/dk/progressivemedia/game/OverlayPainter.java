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
     * Divides by frame time times timeScale. With timeScale 0.02, a frame time of 50 leaves n
     * unchanged and a frame time of 25 doubles it. Zero returns at once without reading the frame
     * time.
     */
    public static float toUnits(final float n) {
        float n2;
        if (n != 0.0f) {
            n2 = n / (FrameTimer.tick() * OverlayPainter.timeScale);
        } else {
            n2 = n;
        }
        return n2;
    }

    public static float rotateX(final float n, final float n2, final float n3) {
        return MathUtil.cos(n3) * n - MathUtil.sin(n3) * n2;
    }

    /**
     * Cubic Bezier through control points n2..n5 in power form, with n as t. A t outside 0..1
     * returns the nearer endpoint. With points 0, 0, 0, 8 at t = 0.5 the coefficients are 0, 0 and
     * 8, and the result is 8 * 0.125 = 1.
     */
    public static float interpolateCubic(float n, final float n2, final float n3, final float n4, final float n5) {
        if (n <= 0.0f) {
            n = n2;
        } else if (n >= 1.0f) {
            n = n5;
        } else {
            final float n6 = (n3 - n2) * 3.0f;
            final float n7 = (n4 - n3) * 3.0f - n6;
            n = n6 * n + (n * n * n7 + (n5 - n2 - n6 - n7) * n * n * n) + n2;
        }
        return n;
    }

    /**
     * Inverse of toUnits, truncated toward zero: 100 at frame time 25 gives 100 * 25 * 0.02 = 50.
     */
    public static int scaleInt(final int n) {
        return (int) (n * FrameTimer.tick() * OverlayPainter.timeScale);
    }

    /**
     * n2 is a weight on a 0..65536 scale. Weights outside that range return the nearer endpoint
     * without calling fixedMultiply.
     */
    public static int lerpByRandom(final int i, final int n, final int n2) {
        int n3;
        if (n2 < 0) {
            n3 = i;
        } else if (n2 > 65536) {
            n3 = n;
        } else {
            n3 = i + Label.fixedMultiply(n - i, n2);
        }
        return n3;
    }

    /**
     * Literal match, not regex, and only the first occurrence is replaced. No match returns s
     * itself. An empty s2 matches at index 0, so s3 is prepended.
     */
    public static String replaceFirst(final String s, final String s2, final String s3) {
        final int index = s.indexOf(s2);
        final int n = s2.length() + index;
        String string;
        if (index < 0) {
            string = s;
        } else {
            string = s.substring(0, index) + s3 + s.substring(n);
        }
        return string;
    }

    /**
     * Tiles sprite 431 over 800x480 starting from offset (n, n2). The sprite's width and height
     * must be positive, because every loop here steps by them.
     */
    public static void drawTiledBackground(float n, float n2) {
        final float n3 = SpriteSheet.getWidth(431);
        final float n4 = SpriteSheet.getHeight(431);
        final float n5 = SpriteSheet.getPivotX(431);
        final float n6 = SpriteSheet.getPivotY(431);
        // Wraps the offset into (-size, 0] so the first tile starts at or before the screen edge:
        // -250 with width 100 becomes -50.
        while (n < -n3) {
            n += n3;
        }
        while (n2 < -n4) {
            n2 += n4;
        }
        while (n > 0.0f) {
            n -= n3;
        }
        while (n2 > 0.0f) {
            n2 -= n4;
        }
        float n7 = n2;
        while (n7 < 480.0f) {
            float n8 = n;
            while (n8 < 800.0f) {
                // Adding the pivot puts each tile's corner on the grid point.
                Sprite.draw(431, n8 + n5, n7 + n6);
                // Emitter 17 plays once per tile at the shared timer, shifted by the offset that
                // updateOffset picked.
                Emitter.play(17, OverlayPainter.offsetTimer, n8 + n5 + OverlayPainter.offsetX, n7 + n6 + OverlayPainter.offsetY);
                n8 += n3;
            }
            n7 += n4;
        }
    }

    public static void drawSprite(final int n, final int n2, final int n3, final float n4, final float n5) {
        drawScaledSprite(n, n2, n3, n4, n5, 1.0f, 1.0f);
    }

    /**
     * n6 goes to drawWithAlpha, and n7 scales only the registered bounds. A zero n3 draws without
     * calling updateBounds. The bounds are the sprite rectangle measured from its pivot, truncated
     * to int.
     */
    public static void drawScaledSprite(final int n, final int n2, final int n3, final float n4, final float n5, final float n6, final float n7) {
        Sprite.draw(n, n4, n5, n6);
        if (n3 != 0) {
            final float n8 = SpriteSheet.getWidth(n) * n7;
            final float n9 = SpriteSheet.getHeight(n) * n7;
            SpriteTable.updateBounds(n2, n3, (int)(n4 - SpriteSheet.getPivotX(n) * n7), (int)(n5 - SpriteSheet.getPivotY(n) * n7), (int)n8, (int)n9);
        }
    }

    /**
     * array holds nine sprite ids in row order: 0..2 top, 3..5 middle, 6..8 bottom. array[0] sets
     * the corner size. With 16 px corners, a 100 px wide box stretches the top and bottom edges by
     * 68 / 16 = 4.25. A 20 px box shrinks the corners to 0.625, so each covers 10 px, and those
     * edges are dropped.
     */
    public static void drawNineSlice(final int[] array, final float n, final float n2, final float n3, final float n4, final float n5) {
        final float n6 = SpriteSheet.getWidth(array[0]);
        final float n7 = SpriteSheet.getHeight(array[0]);
        final float n8 = n4 - 2.0f * n6;
        final float n9 = n5 - 2.0f * n7;
        float n10;
        float n11;
        if (n8 > 0.0f) {
            n10 = 1.0f;
            n11 = n8 / n6;
        } else {
            n10 = n4 * 0.5f / n6;
            n11 = 0.0f;
        }
        float n12;
        float n13;
        if (n9 > 0.0f) {
            n12 = 1.0f;
            n13 = n9 / n7;
        } else {
            n12 = n5 * 0.5f / n7;
            n13 = 0.0f;
        }
        // A box of zero or negative width or height draws nothing.
        if (n10 > 0.0f && n12 > 0.0f) {
            final float n14 = n6 * n10;
            final float n15 = n7 * n12;
            Sprite.draw(array[0], n2, n3, false, 0.0f, n, n10, n12);
            Sprite.draw(array[2], n2 + n4 - n14, n3, false, 0.0f, n, n10, n12);
            Sprite.draw(array[8], n2 + n4 - n14, n3 + n5 - n15, false, 0.0f, n, n10, n12);
            Sprite.draw(array[6], n2, n3 + n5 - n15, false, 0.0f, n, n10, n12);
            if (n11 > 0.0f) {
                Sprite.draw(array[1], n2 + n14, n3, false, 0.0f, n, n11, n12);
                Sprite.draw(array[7], n2 + n14, n5 + n3 - n15, false, 0.0f, n, n11, n12);
            }
            if (n13 > 0.0f) {
                Sprite.draw(array[3], n2, n3 + n15, false, 0.0f, n, n10, n13);
                Sprite.draw(array[5], n4 + n2 - n14, n3 + n15, false, 0.0f, n, n10, n13);
            }
            if (n11 > 0.0f && n13 > 0.0f) {
                Sprite.draw(array[4], n2 + n14, n3 + n15, false, 0.0f, n, n11, n13);
            }
        }
    }

    public static boolean randomBool() {
        return RandomUtil.nextInt(100) < 50;
    }

    // 28 units in 16.16 fixed point
    public static boolean isNear(final int n, final int n2) {
        // The test is strict, so a difference of exactly 28 * 65536 = 1835008 is not near.
        return Math.abs(n - n2) < 28 * 65536;
    }

    public static boolean containsPoint(final int[] array, final int n, final int n2) {
        // array is x, y, width, height. Both edges count, so a width of 10 covers 11 columns.
        return n >= array[0] && n <= array[0] + array[2] && n2 >= array[1] && n2 <= array[1] + array[3];
    }

    public static float rotateY(final float n, final float n2, final float n3) {
        return MathUtil.cos(n3) * n2 + MathUtil.sin(n3) * n;
    }

    /**
     * When n2 exceeds n3, the result is n3.
     */
    public static int clamp(final int n, final int n2, final int n3) {
        return Math.min(Math.max(n, n2), n3);
    }

    /**
     * The offsets change only when the timer passes 3000. The timer then resets to 0 rather than
     * carrying the excess, so the emitter 17 pattern jumps once per cycle.
     */
    public static void updateOffset(final float n) {
        OverlayPainter.offsetTimer += n;
        if (OverlayPainter.offsetTimer > 3000.0f) {
            OverlayPainter.offsetTimer = 0.0f;
            // Scaled into the 800x480 area that drawTiledBackground fills.
            OverlayPainter.offsetX = LcgRandom.nextShort() / 65535.0f * 800.0f;
            OverlayPainter.offsetY = LcgRandom.nextShort() / 65535.0f * 480.0f;
        }
    }

    public static void drawFitted(final int n) {
        final float n2 = SpriteSheet.getWidth(n);
        final float n3 = SpriteSheet.getHeight(n);
        // The scale is at least 1 and large enough to cover 800x480 in both directions, so the
        // sprite is never shrunk. A 400x400 sprite gets max(2, 1.2) = 2 and is drawn 800x800 from
        // the top-left corner.
        final float b = MathUtil.max(MathUtil.max(1.0f, 800.0f / n2), MathUtil.max(1.0f, 480.0f / n3));
        Sprite.draw(n, SpriteSheet.getPivotX(n) * b, SpriteSheet.getPivotY(n) * b, false, 0.0f, 1.0f, b, b);
    }

    public static boolean isWithin(final int n, final int n2) {
        return Math.abs(n) < n2;
    }

    public static int randomRange(final int n, final int n2) {
        // Both ends are inclusive when nextShort is non-negative. n2 must be at least n; n2 equal
        // to n - 1 throws ArithmeticException from the modulo by zero.
        return LcgRandom.nextShort() % (n2 - n + 1) + n;
    }
}
