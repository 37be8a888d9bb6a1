/*
 * Seeds 30 particles with random positions over an 800 by 480 area and a random scale each.
 * release drops all three arrays, so initParticles must run again before reuse.
 */
package large.dk.progressivemedia.effects;

import large.dk.progressivemedia.rflib.tables.LcgRandom;

public final class SparkleField {
	private static float[] xs;
	private static float[] ys;
	private static float[] scales;
	
	public static void initParticles() {
		xs = new float[30];
		ys = new float[30];
		scales = new float[30];
		
		for (int i = 0; i < xs.length; i++) {
			xs[i] = ((LcgRandom.nextShort() / 65535f) * 800.0F);
			ys[i] = ((LcgRandom.nextShort() / 65535f) * 480.0F);
			scales[i] = LcgRandom.nextShort() / 65535f;
		}
	}

	public static void release() {
		xs = (ys = scales = null);
	}
}
