/*
 * Arithmetic on 16.16 fixed-point ints, where 65536 stands for 1.0. Each operation widens to long,
 * so the intermediate product or shifted dividend fits before the final narrowing cast.
 */
package xlarge.dk.progressivemedia.rflib.core;

/**
 * Contains various functions for fixed point maths operations.
 */
public final class FixedMath
{
    public static final int multiply( int num, int num2 )
    {
        return (int)((((long)num) * num2) >> 16);
    }

    public static final int divide( int num, int num2 )
    {
        // A zero divisor yields Integer.MAX_VALUE, whatever the sign of num.
        return (num2 == 0) ? Integer.MAX_VALUE : (int)((((long)num) << 16) / num2);
    }

    public static final int hypot( int dx, int dy )
    {
        long x = ((long)dx);
        long y = ((long)dy);

        x *= x; x >>= 16;
        y *= y; y >>= 16;

        x += y;

        // Digit-by-digit integer square root, two decimal digits at a time
        y = 0;
        long m = 1;
        long n = x;
        while (n > 0)
        {
            y = m;
            m *= 100;
            n = x / m;
        }

        n = 0;
        while (y > 0)
        {
            long f = x / y;
            m = n * 10;
            final long limit = m + 10;
            while (true)
            {
                if (m >= limit) break;
                if ((m * m) > f) break;
                n = m;
                m++;
            }
            y /= 100;
        }

        // The integer root of a 16.16 value is in 8.8 format, so the <<8 restores 16.16: 3.0 and
        // 4.0 square-sum to 1638400, whose root is 1280, giving 327680 (5.0).
        return (int)(n << 8);
    }
}
