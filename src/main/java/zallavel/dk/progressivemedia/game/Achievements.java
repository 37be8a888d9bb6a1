/*
 * Tracks eleven achievements through three parallel string-id tables indexed by achievement id.
 * checkAll derives progress counts, and checkUnlock records each newly reached achievement in
 * EntityFlags, saves, and queues a title and text message.
 */
package zallavel.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import zallavel.dk.progressivemedia.rflib.util.StringTable;


public final class Achievements {
	private static int[] titleIds = {
		5570560, 5570563, 5570566, 5570569, 5570572, 5570575,
		5570578, 5570581, 5570584, 5570587, 5570590
	};
	private static int[] lockedTextIds = {
		5570561, 5570564, 5570567, 5570570, 5570573, 5570576,
		5570579, 5570582, 5570585, 5570588, 5570591
	};
	private static int[] unlockedTextIds = {
		5570562, 5570565, 5570568, 5570571, 5570574, 5570577,
		5570580, 5570583, 5570586, 5570589, 5570592
	};

	static {
		String[] achievementKeys = {"StarChildSE", "GotStarsSE", "AstronomersDreamSE", "InterstellarCollectionSE",
				"PocketfullofGalaxiesSE", "CrassLandingSE", "AlltheWrongPlacesSE", "CatfishSE", "BlobswithaMissionSE",
				"ReadyforPingSE", "SavingtheUniverse"};
	}

	/**
	 * Returns the earned text when EntityFlags.isLocked is true, because that is the flag
	 * checkUnlock sets on earning; otherwise it returns the not-yet-earned text.
	 */
	public static String getDescription(int id) {
		return EntityFlags.isLocked(id) ? StringTable.getString(unlockedTextIds[id]) : StringTable.getString(lockedTextIds[id]);
	}

	public static int getCount() {
		return titleIds.length;
	}

	/**
	 * Fires at most once per id, since the flag set here makes the isLocked test fail on later
	 * calls. The flag is set before saveState, so the save includes it. A zero count never
	 * unlocks.
	 */
	private static void checkUnlock(int id, int count, int threshold) {
		if (count > 0 && !EntityFlags.isLocked(id) && count >= threshold) {
			FlurryAgent.logEvent("Achievement");
			EntityFlags.setLocked(id);
			SaveState.saveState();
			MessageQueue.push(StringTable.getString(titleIds[id]), StringTable.getString(unlockedTextIds[id]));
		}
	}

	public static String getTitle(int id) {
		return StringTable.getString(titleIds[id]);
	}

	public static void checkAll() {
		int total = EntityFlags.countVisible();
		int[] ids1 = {0, 1, 2, 3, 4};
		// Ids 0-4 unlock on the visible-entity total. For example, a total of 31 passes thresholds
		// 1, 15 and 30, which unlocks ids 0, 1 and 2.
		int[] thresholds1 = {1, 15, 30, 45, 60};

		for (int i = 0; i < ids1.length; ++i) {
			checkUnlock(ids1[i], total, thresholds1[i]);
		}

		int[] ids2 = {5, 6, 7, 8, 9, 10};

		for (int i = 0; i < ids2.length; ++i) {
			int completed = 0;

			// Group i (0-5) counts how many of its ten combined flags are solid, and only all ten
			// unlock ids2[i].
			for (int j = 0; j < 10; ++j) {
				int flag = UnitStats.combine(i, j);
				if (EntityFlags.isSolid(flag)) {
					++completed;
				}
			}

			checkUnlock(ids2[i], completed, 10);
		}
	}
}
