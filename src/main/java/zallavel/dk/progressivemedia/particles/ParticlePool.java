/*
 * Keeps a fixed pool of particle slots as parallel arrays indexed by slot, and init must run
 * before any other call or the arrays are null. Spawning fills the first free slot, ageAll
 * advances ages, and updateAll draws each live slot through the camera, freeing it when its
 * emitter reports it is done.
 */
package zallavel.dk.progressivemedia.particles;

import zallavel.dk.progressivemedia.scene.Camera;

public final class ParticlePool {
	private static int[] posX;
	private static int[] posY;
	private static int[] ty;
	private static boolean[] alive;
	private static float[] age;
	private static float[] scale;
	private static float[] phase;

	public static void updateAll() {
		for(int i = 0; i < alive.length; ++i) {
			if (alive[i]) {
				float sx = Camera.worldToScreenXFloat(posX[i], posY[i]);
				float sy = Camera.worldToScreenYFloat(posX[i], posY[i]);
				// A true result from drawEmitterScaled means the particle has finished, so the
				// slot is freed for reuse.
				alive[i] = !ParticleEmitter.drawEmitterScaled(ty[i], age[i], sx, sy, Camera.getZoomVelocity() + phase[i], scale[i] * Camera.scale, scale[i] * Camera.scale);
			}
		}
	}

	/**
	 * Free slots keep their stale age until a spawn resets it to zero.
	 */
	public static void ageAll(float delta) {
		for(int i = 0; i < alive.length; ++i) {
			if (alive[i]) {
				age[i] += delta;
			}
		}

	}

	public static void spawn(int type, int x, int y, float scl) {
		spawnWithPhase(type, x, y, scl, 0.0F);
	}

	// takes the first free slot; does nothing when the pool is full
	public static void spawnWithPhase(int type, int x, int y, float scl, float begin) {
		int i = 0;

		while(true) {
			while(i < alive.length) {
				if (alive[i]) {
					++i;
				} else {
					posX[i] = x;
					posY[i] = y;
					age[i] = 0.0F;
					ty[i] = type;
					scale[i] = scl;
					phase[i] = begin;
					alive[i] = true;
					break;
				}
			}

			return;
		}
	}

	public static void init() {
		// With twenty slots, a twenty-first live spawn is dropped.
		int poolSize = 20;
		posX = new int[poolSize];
		posY = new int[poolSize];
		age = new float[poolSize];
		ty = new int[poolSize];
		alive = new boolean[poolSize];
		scale = new float[poolSize];
		phase = new float[poolSize];
	}
}
