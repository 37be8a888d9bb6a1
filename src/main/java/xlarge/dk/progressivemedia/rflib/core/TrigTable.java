/*
 * Lookup tables of 360 integer entries, one per whole degree, loaded once from an asset. Angles
 * must already be in 0–359, because neither getter wraps, and initTables must run before either
 * getter is used.
 */
package xlarge.dk.progressivemedia.rflib.core;

import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;

public final class TrigTable
{
    private static int[] sinTable;
    private static int[] cosTable;

    public static int getSin( int angle )
    {
        return sinTable[angle];
    }

    public static void initTables()
    {
        if( sinTable == null )
        {
            cosTable = new int[360];
            sinTable = new int[360];

            AssetArchive.openFile( (short)31687 );

            // Each stored short is scaled by 4. cosTable holds the same data shifted 90 entries,
            // so cosTable[90] holds sinTable[0].
            for( int i = 0; i < 360; ++i )
            {
                sinTable[i] = AssetArchive.readShort() << 2;
                cosTable[ (i + 90) % 360 ] = sinTable[i];
            }
        }
    }

    public static int getCos( int angle )
    {
        return cosTable[angle];
    }

}
