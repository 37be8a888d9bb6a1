/*
 * Unlocks eleven achievements whose name, locked-text and unlocked-text string ids sit at the same
 * index in three parallel tables. checkAchievements unlocks indices 0 to 4 as the count of marked
 * flags reaches 1, 15, 30, 45 and 60. It unlocks indices 5 to 10 when all ten hidden flags of the
 * matching group are set. Each unlock marks the achievement's own flag, so it fires once, and that
 * flag also picks the text getDescription returns.
 */
package normal.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import normal.dk.progressivemedia.rflib.storage.GameStateSaver;
import normal.dk.progressivemedia.rflib.util.StringTable;

public final class AchievementList
{
	public static int getCount()
	{
		return nameIds.length;
	}
	public static String getName( int i )
	{
		return StringTable.getString( nameIds[i] );
	}
	private static void unlockIfReached( int index, int count, int threshold )
	{
		// A zero count never unlocks; with 31 marked flags, thresholds 1, 15 and 30 pass, so
		// achievements 0 to 2 unlock.
		if( count > 0 && !FlagTable.isVisited( index ) && count >= threshold )
		{
			FlurryAgent.logEvent( "Achievement" );
			FlagTable.visit( index );
			GameStateSaver.saveState();
			MessageQueue.enqueue( StringTable.getString(nameIds[index]), StringTable.getString(unlockedDescIds[index]) );
		}
	}
	
	public static String getDescription( int i )
	{
		return FlagTable.isVisited( i ) ? StringTable.getString( unlockedDescIds[i] ) : StringTable.getString( lockedDescIds[i] );
	}
	public static void checkAchievements()
	{
		int count = FlagTable.countMarked();
		int[] indices = { 0, 1, 2, 3, 4 };
		int[] thresholds = { 1, 15, 30, 45, 60 };
		for( int i = 0; i < indices.length; ++i )
		{
			unlockIfReached( indices[i], count, thresholds[i] );
		}
		int[] groupIndices = { 5, 6, 7, 8, 9, 10 };
		for( int i = 0; i < groupIndices.length; ++i )
		{
			int counted = 0;
			for( int j = 0; j < 10; ++j )
			{
				// Group i checks composed ids for slots 0 to 9, and its result goes to achievement
				// i plus 5.
				if( FlagTable.isHidden( Stats.compose(i, j) ) )
				{
					++counted;
				}
			}
			unlockIfReached( groupIndices[i], counted, 10 );
		}
	}
	
	static
	{
		String[] names = { "StarChildSE", "GotStarsSE", "AstronomersDreamSE", "InterstellarCollectionSE", "PocketfullofGalaxiesSE", "CrassLandingSE", "AlltheWrongPlacesSE", "CatfishSE", "BlobswithaMissionSE", "ReadyforPingSE", "SavingtheUniverse" };
	}
	private static int[] nameIds = { 5570560, 5570563, 5570566, 5570569, 5570572, 5570575, 5570578, 5570581, 5570584, 5570587, 5570590 };
	private static int[] lockedDescIds = { 5570561, 5570564, 5570567, 5570570, 5570573, 5570576, 5570579, 5570582, 5570585, 5570588, 5570591 };
	private static int[] unlockedDescIds = { 5570562, 5570565, 5570568, 5570571, 5570574, 5570577, 5570580, 5570583, 5570586, 5570589, 5570592 };
}
