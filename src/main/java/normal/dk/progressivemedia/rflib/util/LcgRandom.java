/*
 * 48-bit linear congruential generator with java.util.Random's multiplier, increment and mask;
 * seed is shared static state.
 */
package normal.dk.progressivemedia.rflib.util;

public final class LcgRandom {
	public static long seed;

	public static final int nextByte() {
		long multiplier = 25214903917L;
		long mask = 281474976710655L;
		long increment = 11L;

		seed = seed * multiplier + increment & mask;
		// The top 8 of 48 bits give a value from 0 to 255.
		return (int) (seed >>> 40);
	}

	public static final int nextShort() {
		long multiplier = 25214903917L;
		long mask = 281474976710655L;
		long increment = 11L;

		seed = seed * multiplier + increment & mask;
		// The top 16 bits give a value from 0 to 65535.
		return (int) (seed >>> 32);
	}
}
