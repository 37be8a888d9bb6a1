/*
 * Fixed-point 16.16 arithmetic helpers plus a two-axis tween that eases x and y independently
 * through Easing.ease; the three-argument constructor fixes endY at 676.8 and easing at 1.0.
 */
package xlarge.dk.progressivemedia.script;

import xlarge.dk.progressivemedia.game.timeline.Easing;

public final class Tween2D {
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private float easing;

    public Tween2D() {
    }

    public Tween2D(float startX, float startY, float endX) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = 676.8f;
        this.easing = 1.0f;
    }

    public static int fixedMul(int a, int b) {
        // Widening to long keeps the product from overflowing before the shift: 2.0 * 3.0 is
        // 131072 * 196608 >> 16 = 393216, which is 6.0.
        return (int) ((((long) a) * ((long) b)) >> 16);
    }

    public static int fixedDiv(int a, int b) {
        // Division by zero returns Integer.MAX_VALUE whatever the sign of a.
        if (b == 0) {
            return Integer.MAX_VALUE;
        }
        return (int) ((((long) a) << 16) / ((long) b));
    }

    // Length of the vector (x, y) in 16.16 fixed point, with the square root taken digit pair by digit pair.
    public static int fixedHypot(int x, int y) {
        long ySquared = ((long) y) * ((long) y);
        long xSquared = ((long) x) * ((long) x);
        // Each square shifted by 16 is the squared length in 16.16, so its integer root is 8.8 and
        // the final shift by 8 restores 16.16; for 3.0 and 4.0 the sum is 1638400, the root is
        // 1280, and the result is 327680, which is 5.0. A zero sum skips both loops and returns 0.
        long sum = (ySquared >> 16) + (xSquared >> 16);
        long place = 0;
        long scale = 1;
        long rest = sum;
        while (rest > 0) {
            long nextScale = scale * 100;
            rest = sum / nextScale;
            place = scale;
            scale = nextScale;
        }
        long root = 0;
        while (place > 0) {
            long part = sum / place;
            long base = root * 10;
            for (long digit = base; digit < base + 10 && digit * digit <= part; digit++) {
                root = digit;
            }
            place /= 100;
        }
        return (int) (root << 8);
    }

    public final float xAt(float t) {
        return Easing.ease(0, this.startX, this.endX, t, this.easing);
    }

    public final float yAt(float t) {
        return Easing.ease(0, this.startY, this.endY, t, this.easing);
    }
}
