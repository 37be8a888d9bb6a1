/*
 * Makes zone rectangles grow to a maximum size, hold, shrink back to their starting size, wait,
 * and repeat. start records the zone's current half sizes as the minimum and marks the zone as a
 * pulse zone. updatePulses steps each slot's phase once per call: positive counts down a wait at
 * minimum, zero grows, -1 shrinks, and values below -1 count up a hold at maximum.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.game.GameUtil;

public final class PulseEffect {
	private static int[] indices;
	private static int[] minA;
	private static int[] maxA;
	private static int[] minB;
	private static int[] maxB;
	private static int[] amplitudes;
	private static int[] holdTimes;
	private static int[] phases;

	public static void updatePulses() {
		for (int i = 0; i < indices.length; i++) {
			int key = indices[i];
			if (phases[i] > 0) {
				phases[i]--;
			} else if (phases[i] < -1) {
				phases[i]++;
			} else if (phases[i] == 0) {
				// Both axes grow by the same step but are clamped separately, so the axis that
				// reaches its limit first waits there for the other.
				ZoneCollider.halfWidths[key] += GameUtil.toScaledInt(amplitudes[i]);
				ZoneCollider.halfHeights[key] += GameUtil.toScaledInt(amplitudes[i]);
				if (ZoneCollider.halfWidths[key] > maxA[i]) {
					ZoneCollider.halfWidths[key] = maxA[i];
				}
				if (ZoneCollider.halfHeights[key] > maxB[i]) {
					ZoneCollider.halfHeights[key] = maxB[i];
				}
				if (ZoneCollider.halfWidths[key] == maxA[i] && ZoneCollider.halfHeights[key] == maxB[i]) {
					// A hold of 3 sets phase -4, which counts through -3, -2 and -1 over three
					// updates before shrinking starts.
					phases[i] = -holdTimes[i] - 1;
				}
			} else if (phases[i] == -1) {
				ZoneCollider.halfWidths[key] -= GameUtil.toScaledInt(amplitudes[i]);
				ZoneCollider.halfHeights[key] -= GameUtil.toScaledInt(amplitudes[i]);
				if (ZoneCollider.halfWidths[key] < minA[i]) {
					ZoneCollider.halfWidths[key] = minA[i];
				}
				if (ZoneCollider.halfHeights[key] < minB[i]) {
					ZoneCollider.halfHeights[key] = minB[i];
				}
				if (ZoneCollider.halfWidths[key] == minA[i] && ZoneCollider.halfHeights[key] == minB[i]) {
					// Back at minimum, the slot waits holdTime updates before growing again; a
					// hold of 0 grows on the next update.
					phases[i] = holdTimes[i];
				}
			}
		}
	}

	public static void allocate(int maxBodies) {
		indices = new int[maxBodies];
		minA = new int[maxBodies];
		maxA = new int[maxBodies];
		minB = new int[maxBodies];
		maxB = new int[maxBodies];
		amplitudes = new int[maxBodies];
		holdTimes = new int[maxBodies];
		phases = new int[maxBodies];
	}

	public static void start(int bodyIdx, int key, int maxA1, int maxB1, int factor, int holdTime, int phase) {
		ZoneCollider.layerFlags[key] = ZoneCollider.LAYER_PULSE;
		indices[bodyIdx] = key;
		minA[bodyIdx] = ZoneCollider.halfWidths[key];
		maxA[bodyIdx] = maxA1;
		minB[bodyIdx] = ZoneCollider.halfHeights[key];
		maxB[bodyIdx] = maxB1;
		amplitudes[bodyIdx] = factor;
		holdTimes[bodyIdx] = holdTime;
		// The initial phase picks the starting state: 0 grows at once, and a positive value delays
		// growth by that many updates.
		phases[bodyIdx] = phase;
	}

	public static void release() {
		// After release, updatePulses and start must not run until allocate is called again.
		indices = null;
		minA = null;
		maxA = null;
		minB = null;
		maxB = null;
		amplitudes = null;
		holdTimes = null;
		phases = null;
	}
}
