/*
 * Tracks eleven achievements stored in three parallel id tables, where index i picks the name, the
 * locked text and the unlocked text from the StringTable. checkAll derives progress from UnitFlags
 * counts and passes each value to checkAndUnlock. That method records completion in UnitFlags,
 * saves and queues a message. getDescription reads the same UnitFlags flag, so its text switches
 * once an achievement is unlocked.
 */
package large.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import large.dk.progressivemedia.rflib.storage.SaveState;
import large.dk.progressivemedia.rflib.tables.StringTable;

public final class AchievementManager {
    private static int[] achievementIds = {5570560, 5570563, 5570566, 5570569, 5570572, 5570575, 5570578, 5570581, 5570584, 5570587, 5570590};
    private static int[] lockedTextIds = {5570561, 5570564, 5570567, 5570570, 5570573, 5570576, 5570579, 5570582, 5570585, 5570588, 5570591};
    private static int[] unlockedTextIds = {5570562, 5570565, 5570568, 5570571, 5570574, 5570577, 5570580, 5570583, 5570586, 5570589, 5570592};

    static {
        String[] achievementKeys = {"StarChildSE", "GotStarsSE", "AstronomersDreamSE", "InterstellarCollectionSE",
                "PocketfullofGalaxiesSE", "CrassLandingSE", "AlltheWrongPlacesSE", "CatfishSE", "BlobswithaMissionSE",
                "ReadyforPingSE", "SavingtheUniverse"};
    }

    public static int getCount() {
        return achievementIds.length;
    }

    public static String getName(int i) {
        return StringTable.getString(achievementIds[i]);
    }

    private static void checkAndUnlock(int index, int value, int target) {
        // The value must be positive, so a zero count never unlocks, even with a target of 0. An
        // index that is already finished is skipped, so repeated checkAll calls add nothing.
        if (value > 0 && !UnitFlags.isDone(index) && value >= target) {
            FlurryAgent.logEvent("Achievement");
            // The index is finished before the save so that the saved state already holds the
            // unlock.
            UnitFlags.finish(index);
            SaveState.save();
            MessageQueue.push(StringTable.getString(achievementIds[index]), StringTable.getString(unlockedTextIds[index]));
        }
    }

    public static String getDescription(int i) {
        return UnitFlags.isDone(i) ? StringTable.getString(unlockedTextIds[i]) : StringTable.getString(lockedTextIds[i]);
    }

    public static void checkAll() {
        int i2 = UnitFlags.countMarked();
        // Achievements 0 to 4 unlock at 1, 15, 30, 45 and 60 marked units. A count of 32 unlocks
        // 0, 1 and 2 only.
        int[] iArr = {0, 1, 2, 3, 4};
        int[] iArr2 = {1, 15, 30, 45, 60};
        for (int i3 = 0; i3 < iArr.length; i3++) {
            checkAndUnlock(iArr[i3], i2, iArr2[i3]);
        }
        // Achievements 5 to 10 map to groups 0 to 5. Each one needs all ten Stats.compose(group,
        // slot) entries to be hidden.
        int[] iArr3 = {5, 6, 7, 8, 9, 10};
        for (int i4 = 0; i4 < iArr3.length; i4++) {
            int count = 0;
            for (int i5 = 0; i5 < 10; i5++) {
                if (UnitFlags.isHidden(Stats.compose(i4, i5))) {
                    count++;
                }
            }
            checkAndUnlock(iArr3[i4], count, 10);
        }
    }
}
