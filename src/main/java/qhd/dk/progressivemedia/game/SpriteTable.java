/*
 * Holds twelve rows of touch region data. loadSprite hands one row to TouchInput.loadRegions,
 * clears touch states, then calls KeyState.addRelease(Integer.MAX_VALUE). setSpriteBounds rewrites
 * one region's bounds in the static table, so a later loadSprite for that row passes the new
 * values. A spriteIndex outside 0 to 11 throws.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.input.TouchInput;

// Touch region tables, one int[] per screen. Each region takes 7 ints: fields 1-4 hold
// its bounds scaled to 0..65535 of the 960x540 screen and field 5 is the region id.
public final class SpriteTable {

	private static int[][] spriteData = new int[][]{
			{0,0,0,1,1,8,0,0,0,0,1,1,16,0,3,0,0,1,1,1,0,3,0,0,1,1,-2146435072,0,3,0,0,1,1,-2147221504,0}
			, {2,0,0,65535,65535,1,0,3,0, 56797,8738, 8738,2048,0,3,56797,56797,8738,8738,4096,0}
			,{3,0,0,65535,65535,1,0}
			, {0,16384, 24576, 32768, 36864,-2147483647,0,3,0, 53248,12288, 12288,4,0,2,0,0,65535,65535,1,0}
			,{3,0,0,1,1,4,0, 3,0,0,1,1,-2146959360,0, 3,0,0,1,1,-2147483647,0, 3,0,0,1,1,-2147483646,0, 3,0,0,1,1,-2147483644,0, 3,0,0,1,1,-2147483640,0, 3,0,0,1,1,-2147483632,0, 3,0,0,1,1,-2147483616,0, 3,0,0,1,1,-2147483584,0, 3,0,0,1,1,-2147483520,0, 3,0,0,1,1,-2147483392,0, 3,0,0,1,1,-2147483136,0}
			,{3,0,0,1,1,1,0, 3,0,0,1,1,-2147483644,0, 3,0,0,1,1,-2147483646,0, 3,0,0,1,1,-2147483647,0, 3,0,0,1,1,-2147483640,0, 3,0,0,1,1,-2147483632,0, 3,0,0,1,1,-2147483616,0, 3,0,0,1,1,-2147483584,0, 3,0,0,1,1,-2147483520,0, 3,0,0,1,1,-2147483392,0, 3,0,0,1,1,-2147483136,0, 3,16384,0,32768,45056,1,0}
			,{3,0,0,1,1,4,0,2,0,0,65535,65535,1,0}
			,{3,0,0,1,1,-2147483647,0, 3,0,0,1,1,-2147483646,0, 3,0,0,1,1,-2147483644,0}
			,{3,0,0,1,1,-2146435072,0, 2,0,0,65535,65535,1,0}
			,{}
			, {3,0,0,1,1,-2147483647,0, 3,0,0,1,1,-2147483646,0, 3,0,0,1,1,-2147483644,0, 3,0,0,1,1,-2147483640,0, 3,0,0,1,1,-2147483632,0, 3,0,0,1,1,-2147483616,0, 3,0,0,1,1,-2147483584,0, 3,0,0,1,1,-2147483520,0}
			,{3,0,0,1,1,-2147483647,0, 3,0,0,1,1,-2147483646,0, 3,0,0,1,1,-2147483644,0}
			};

	public static void loadSprite (int spriteId) {
		TouchInput.loadRegions(spriteId, spriteData[spriteId]);
		TouchInput.clearStates();
		KeyState.addRelease(Integer.MAX_VALUE);
	}
 	public static void setSpriteBounds(int spriteIndex, int id, int cx, int cy, int hw, int hh) {
 		int arrayPosition = 0;
		// The search steps by 7 from 0, so it compares only each region's id field. The first
		// region with a matching id wins, and the empty row 9 ends the search at once.
		while (arrayPosition < spriteData[spriteIndex].length && spriteData[spriteIndex][arrayPosition + 5] != id)
			arrayPosition += 7;

		// no region with this id
		if (arrayPosition >= spriteData[spriteIndex].length)
			return;

		int mappingPosition = arrayPosition / 7;

		// mappingPosition * 7 equals arrayPosition, so the writes land in fields 1 to 4 of the
		// found region. hw and hh use the same factors as cx and cy: cx 480 gives 32767 and hw 96
		// gives 6553. The products stay in int range for arguments up to 32768.
		spriteData[spriteIndex][1 + mappingPosition * 7] = cx * 65535 / 960;
		spriteData[spriteIndex][1 + mappingPosition * 7 + 1] = cy * 65535 / 540;
		spriteData[spriteIndex][1 + mappingPosition * 7 + 2] = hw * 65535 / 960;
		spriteData[spriteIndex][1 + mappingPosition * 7 + 3] = hh * 65535 / 540;
	}
}
