/*
 * Whole-degree lookup tables filled once from a bundle file, each stored value being the file's
 * short shifted left 2. Callers must call init first and pass angles 0–359, or the array access
 * throws.
 */
package qhd.dk.progressivemedia.rflib.util;

import qhd.dk.progressivemedia.rflib.storage.BundleFile;

public final class SinTable
{
	private static int[] sinTable;
	private static int[] cosTable;

	public static int sin(int angle)
	{
		return sinTable[angle];
	}
	
	public static void init()
	{
		if(sinTable == null)
		{
			cosTable = new int[360];
			sinTable = new int[360];
			
			BundleFile.openFile((short)31687);
			
			for(int i = 0; i < 360; i++)
			{
				sinTable[i] = BundleFile.readShort() << 2;
				// The cos entry 90 degrees past i takes sin entry i, so cos(90) equals sin(0).
				cosTable[(i + 90) % 360] = sinTable[i];
			}
		}
	}
	public static int cos(int angle)
	{
		return cosTable[angle];
	}

}
