/*
 * Holds per-screen tables of 7-int records and feeds them to TouchInput. loadSprite(index)
 * installs one table, clears the touch states and releases the key bits. updateBounds rewrites the
 * bounds of the first record carrying a given key, converting from 800 by 480 screen pixels. Entry
 * 9 is empty, so loading it installs no records.
 */
package large.dk.progressivemedia.game;

import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.input.TouchInput;

public final class SpriteTable {

	// Records of 7 ints; fields 1..4 hold bounds scaled to 0..65535, field 5 the key
	private static int[][] spriteData = {
			{ 0, 0, 0, 1, 1, 8, 0, 0, 0, 0, 1, 1, 16, 0, 3, 0, 0, 1, 1, 1, 0, 3, 0, 0, 1, 1,
					-2146435072, 0, 3, 0, 0, 1, 1, -2147221504, 0 },
			{ 2, 0, 0, 65535, 65535, 1, 0, 3, 0, 56797, 8738, 8738, 2048, 0, 3, 56797, 56797, 8738, 8738, 4096, 0 },
			{ 3, 0, 0, 65535, 65535, 1, 0 },
			{ 0, 16384, 24576, 32768, 36864, -2147483647, 0, 3, 0, 53248, 12288, 12288, 4, 0, 2, 0, 0, 65535, 65535, 1,
					0 },
			{ 3, 0, 0, 1, 1, 4, 0, 3, 0, 0, 1, 1, -2146959360, 0, 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1,
					-2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0,
					3, 0, 0, 1, 1, -2147483616, 0, 3, 0, 0, 1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0, 3, 0, 0, 1, 1,
					-2147483392, 0, 3, 0, 0, 1, 1, -2147483136, 0 },
			{ 3, 0, 0, 1, 1, 1, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1,
					-2147483647, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0, 3, 0, 0, 1, 1, -2147483616, 0,
					3, 0, 0, 1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0, 3, 0, 0, 1, 1, -2147483392, 0, 3, 0, 0, 1, 1,
					-2147483136, 0, 3, 16384, 0, 32768, 45056, 1, 0 },
			{ 3, 0, 0, 1, 1, 4, 0, 2, 0, 0, 65535, 65535, 1, 0 },
			{ 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0 },
			{ 3, 0, 0, 1, 1, -2146435072, 0, 2, 0, 0, 65535, 65535, 1, 0 },
			new int[0],
			{ 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1,
					-2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0, 3, 0, 0, 1, 1, -2147483616, 0, 3, 0, 0, 1, 1, -2147483584, 0,
					3, 0, 0, 1, 1, -2147483520, 0 },
			{ 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0 } };

	public static void loadSprite(int index) {
		TouchInput.setData(index, spriteData[index]);
		TouchInput.clearStates();
		// Integer.MAX_VALUE has every bit except the sign bit set, so bits 0 to 30 are all
		// released.
		KeyState.releaseMask(Integer.MAX_VALUE);
	}

	public static void updateBounds(int index, int key, int x1, int y1, int x2,
			int y2) {
		// Scans record by record; only the first record whose key matches is updated, and an
		// unknown key changes nothing.
		for (int i = 0; i < spriteData[index].length;
				i += 7) {
			if (spriteData[index][i + 5] == key) {
				// subIndex * 7 equals i, so the writes land in fields 1 to 4 of the matched
				// record.
				int subIndex = i / 7;
				// Pixels scale to 0..65535: x1 = 400 gives 400 * 65535 / 800 = 32767, and y1 = 480
				// gives 65535.
				spriteData[index][subIndex
						* 7
						+ 1] = x1
						* 65535
						/ 800;
				spriteData[index][subIndex
						* 7
						+ 2] = y1
						* 65535
						/ 480;
				spriteData[index][subIndex
						* 7
						+ 3] = x2
						* 65535
						/ 800;
				spriteData[index][subIndex
						* 7
						+ 4] = y2
						* 65535
						/ 480;
				break;
			}
		}
	}
}
