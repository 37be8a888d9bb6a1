package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.input.TouchInput;

/** Touch-region tables, one per screen. Each region is seven ints; entries 1 to 4 hold its
    rectangle scaled to 0..65535 of the 854x480 screen and entry 5 its id.
*/
public final class GraphicsData {

    /** Default region tables, seven ints per region. */
    private static int[][] frameTable = {
            /*0*/ {0,0,0,1,1,8,0, 0,0,0,1,1,16,0, 3,0,0,1,1,1,0, 3,0,0,1,1,0x80100000,0, 3,0,0,1,1,0x80040000,0},
            /*1*/ {2,0,0,0xffff,0xffff,1,0, 3,0,0xdddd,0x2222,0x2222,2048,0, 3,0xdddd,0xdddd,0x2222,0x2222,4096,0},
            /*2*/ {3,0,0,0xffff,0xffff,1,0},
            /*3*/ {0,0x4000,0x6000,0x8000,0x9000,0x80000001,0, 3,0,0xd000,0x3000,0x3000,4,0, 2,0,0,0xffff,0xffff,1,0},
            /*4*/ {3,0,0,1,1,4,0, 3,0,0,1,1,0x80080000,0, 3,0,0,1,1,0x80000001,0, 3,0,0,1,1,0x80000002,0,
                    3,0,0,1,1,0x80000004,0, 3,0,0,1,1,0x80000008,0, 3,0,0,1,1,0x80000010,0, 3,0,0,1,1,0x80000020,0,
                    3,0,0,1,1,0x80000040,0, 3,0,0,1,1,0x80000080,0, 3,0,0,1,1,0x80000100,0, 3,0,0,1,1,0x80000200,0},
            /*5*/ {3,0,0,1,1,1,0, 3,0,0,1,1,0x80000004,0, 3,0,0,1,1,0x80000002,0, 3,0,0,1,1,0x80000001,0,
                    3,0,0,1,1,0x80000008,0, 3,0,0,1,1,0x80000010,0, 3,0,0,1,1,0x80000020,0, 3,0,0,1,1,0x80000040,0,
                    3,0,0,1,1,0x80000080,0, 3,0,0,1,1,0x80000100,0, 3,0,0,1,1,0x80000200,0,
                    3,0x4000,0,0x8000,0xb000,1,0},
            /*6*/ {3,0,0,1,1,4,0, 2,0,0,0xffff,0xffff,1,0},
            /*7*/ {3,0,0,1,1,0x80000001,0, 3,0,0,1,1,0x80000002,0, 3,0,0,1,1,0x80000004,0},
            /*8*/ {3,0,0,1,1,0x80100000,0, 2,0,0,0xffff,0xffff,1,0},
            /*9*/ new int[0],
            /*10*/ {3,0,0,1,1,0x80000001,0, 3,0,0,1,1,0x80000002,0, 3,0,0,1,1,0x80000004,0, 3,0,0,1,1,0x80000008,0,
                    3,0,0,1,1,0x80000010,0, 3,0,0,1,1,0x80000020,0, 3,0,0,1,1,0x80000040,0, 3,0,0,1,1,0x80000080,0},
            /*11*/ {3,0,0,1,1,0x80000001,0, 3,0,0,1,1,0x80000002,0, 3,0,0,1,1,0x80000004,0},
    };

    /** Install the regions of one screen and reset the input state. */
    public static void loadFrameSet(int table)
    {
        // Screen 9 installs an empty table and so has no regions; region states and key codes are
        // cleared on every install.
        TouchInput.setRegions(table, frameTable[table]);
        TouchInput.clearRegionStates();
        KeyState.releaseCode(0x7fffffff);
    }

    /** Override the on-screen bounds of the first region with id {@code regionId} in a table.
        @param table  table index. */
    public static void setFrameRect(int table, int regionId, int x, int y, int width, int height)
    {
        // Seven ints per region with the id at entry 5; only the first region with a matching id
        // changes, and an unknown id changes nothing.
        for (int i = 0; i < frameTable[table].length; i += 7)
        {
            if (frameTable[table][i + 5] == regionId)
            {
                // Turns the entry offset into a region number; multiplying by 7 below gives the
                // same offset back.
                i /= 7;
                // Pixels map onto 0..65535: x 427 of 854 gives 32767, and y 240 of 480 gives
                // 32767.
                frameTable[table][(i * 7) + 1] = x * 65535 / 854;
                frameTable[table][(i * 7) + 2] = y * 65535 / 480;
                frameTable[table][(i * 7) + 3] = width * 65535 / 854;
                frameTable[table][(i * 7) + 4] = height * 65535 / 480;
                break;
            }
        }
    }
}
