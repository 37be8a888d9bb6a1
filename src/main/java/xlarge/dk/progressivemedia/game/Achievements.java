/*
 * Tracks eleven achievements by index, each with a title id, a locked-text id and an unlocked-text
 * id in parallel string-table arrays. checkAll gets progress counts from UnitFlags and passes each
 * one with its threshold to unlockIfReached. That method marks the index done in UnitFlags, saves
 * state, logs an analytics event and queues a message with the title and unlocked text. getTitle
 * and getDescription look up display strings, and the description depends on the done flag.
 */
package xlarge.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.storage.SaveStateSerializer;

public final class Achievements {
    /**
     * The three arrays are parallel and indexed by achievement index, so they must stay the same
     * length; getCount checks only this one.
     */
    private static int[] achievementIds = {
        5570560, 5570563, 5570566, 5570569, 5570572, 5570575, 5570578, 5570581, 5570584, 5570587,
        5570590
    };
    private static int[] lockedTexts = {
        5570561, 5570564, 5570567, 5570570, 5570573, 5570576, 5570579, 5570582, 5570585,
        5570588, 5570591
    };
    private static int[] unlockedTexts = {
        5570562, 5570565, 5570568, 5570571, 5570574, 5570577, 5570580, 5570583, 5570586, 5570589,
        5570592
    };

    static {
        String[] names = {
            "StarChildSE", "GotStarsSE", "AstronomersDreamSE", "InterstellarCollectionSE", "PocketfullofGalaxiesSE",
            "CrassLandingSE", "AlltheWrongPlacesSE", "CatfishSE", "BlobswithaMissionSE", "ReadyforPingSE", "SavingtheUniverse"
        };
    }

    public static int getCount() {
        return achievementIds.length;
    }

    public static String getTitle(int index) {
        return StringTable.getString(achievementIds[index]);
    }

    private static void unlockIfReached(int index, int progress, int threshold) {
        // An index that is already done is skipped, so each unlock, save and message happens once.
        if (progress > 0 && !UnitFlags.isDone(index) && progress >= threshold) {
            FlurryAgent.logEvent("Achievement");
            UnitFlags.markDone(index);
            // Saving right after markDone keeps the unlock across restarts.
            SaveStateSerializer.serialize();
            MessageQueue.push(StringTable.getString(achievementIds[index]), StringTable.getString(unlockedTexts[index]));
        }
    }

    public static String getDescription(int index) {
        return UnitFlags.isDone(index) ? StringTable.getString(unlockedTexts[index]) : StringTable.getString(lockedTexts[index]);
    }

    public static void checkAll() {
        int active = UnitFlags.countActive();
        int[] stages = {0, 1, 2, 3, 4};
        // Indexes 0 to 4 unlock at 1, 15, 30, 45 and 60 active units; with 32 active, indexes 0, 1
        // and 2 unlock and 3 does not.
        int[] thresholds = {1, 15, 30, 45, 60};
        for (int i = 0; i < stages.length; i++) {
            unlockIfReached(stages[i], active, thresholds[i]);
        }
        // Each group achievement needs all ten entries of its group.
        int[] groups = {5, 6, 7, 8, 9, 10};
        for (int i = 0; i < groups.length; i++) {
            int count = 0;
            for (int j = 0; j < 10; j++) {
                // Group i (0 to 5) is paired with entry j (0 to 9) through UnitStats.combine, and
                // the count unlocks achievement i + 5.
                if (UnitFlags.isHidden(UnitStats.combine(i, j))) {
                    count++;
                }
            }
            unlockIfReached(groups[i], count, 10);
        }
    }
}
