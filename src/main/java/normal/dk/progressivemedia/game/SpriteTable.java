/*
 * Holds touch-region layouts, one int row per layout id from 0 to 11, and installs them through
 * TouchInput. Rows are read as records of seven ints. moveRegion treats offset 5 of a record as
 * its region id and offsets 1 to 4 as x, y, width and height on a 0 to 65535 scale of the 480 by
 * 320 screen. Row 9 is empty, so it has no regions.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.input.TouchInput;

public final class SpriteTable {
	private static int[][] spriteData = new int[][]
    {
    {0, 0, 0, 1, 1, 8, 0, 0, 0, 0, 1, 1, 16, 0, 3, 0, 0, 1, 1, 1, 0, 3, 0, 0, 1, 1, -2146435072, 0, 3, 0, 0, 1, 1, -2147221504, 0},
	{2, 0, 0, 65535, 65535,  1, 0, 3, 0, 56797, 8738, 8738, 2048, 0, 3, 56797, 56797, 8738, 8738, 4096, 0},
	{3, 0, 0, 65535, 65535, 1, 0},
	{0, 16384, 24576, 32768, 36864, -2147483647, 0, 3, 0, 53248, 12288, 12288, 4, 0, 2, 0, 0, 65535, 65535,  1, 0},
	{3, 0, 0,   1, 1,  4, 0, 3, 0, 0,   1, 1, -2146959360, 0, 3, 0, 0,   1, 1, -2147483647, 0, 3, 0, 0,   1, 1, -2147483646, 0, 3, 0, 0,   1, 1, -2147483644, 0, 3, 0, 0,   1, 1, -2147483640, 0, 3, 0, 0,   1, 1, -2147483632, 0, 3, 0, 0,   1, 1, -2147483616, 0, 3, 0, 0,   1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0, 3, 0, 0, 1, 1, -2147483392, 0, 3, 0, 0, 1, 1, -2147483136, 0},
	{3, 0, 0, 1, 1, 1, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0,   1, 1, -2147483632, 0, 3, 0, 0,   1, 1, -2147483616, 0, 3, 0, 0,   1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0, 3, 0, 0, 1, 1, -2147483392, 0, 3, 0, 0, 1, 1, -2147483136, 0, 3, 16384, 0, 32768, 45056, 1, 0},
	{3, 0, 0,  1, 1,  4, 0, 2, 0, 0, 65535, 65535, 1, 0},	
	{3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0},
	{3, 0, 0, 1, 1, -2146435072, 0, 2, 0, 0, 65535, 65535, 1, 0},
	new int[0],
    {3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0, 3, 0, 0, 1, 1, -2147483640, 0, 3, 0, 0, 1, 1, -2147483632, 0, 3, 0, 0, 1, 1, -2147483616, 0, 3, 0, 0, 1, 1, -2147483584, 0, 3, 0, 0, 1, 1, -2147483520, 0},
	{3, 0, 0, 1, 1, -2147483647, 0, 3, 0, 0, 1, 1, -2147483646, 0, 3, 0, 0, 1, 1, -2147483644, 0},
    };
	
	public static void loadLayout(int id)
	{
		// The touch states are cleared only after the new regions are installed. id indexes
		// spriteData directly, so it must be 0 to 11.
		TouchInput.setRegions(id, spriteData[id]);
		TouchInput.clearStates();
		KeyInput.markReleased(Integer.MAX_VALUE);
	}

    public static void moveRegion(int id, int regionId, int x, int y, int width, int height) {
		// Only the first record with a matching region id is changed. Edits persist in the shared
		// table for later loadLayout calls.
		for(int i = 0; i < spriteData[id].length; i+=7)
        {
            if(spriteData[id][i+5] == regionId)
            {
                // base * 7 equals i, since i steps by 7, so the writes land in the matched record.
                int base = i/7;
                // Pixels scale to 0 to 65535 with integer division: x = 240 gives 32767, y = 160
                // gives 32767, and a width of 480 gives 65535.
                spriteData[id][base*7+1] = (x*65535)/480;
                spriteData[id][base*7+2] = (y*65535)/320;
                spriteData[id][base*7+3] = (width*65535)/480;
                spriteData[id][base*7+4] = (height*65535)/320;
                break;
            }
        }
	}
}
