/*
 * Unlocks achievements from collection progress and supplies their title and text. checkProgress
 * reads counts from ObjectFlags and passes each count with its threshold to unlockIfReached. On
 * reaching a threshold, that method marks the achievement frozen in ObjectFlags, saves state, logs
 * an analytics event and pushes a message. getDescription then picks the unlocked text by that
 * same frozen flag. The three key arrays are parallel and indexed by achievement number, so they
 * must keep the same length and order.
 */
package qhd.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import qhd.dk.progressivemedia.rflib.storage.StateSerializer;
import qhd.dk.progressivemedia.rflib.util.StringTable;

/**
 * In-game achievements: titles, descriptions and unlock checks.
 * Unlock state is kept in {@link ObjectFlags}.
 */
public final class Achievements {

    /**
     * String-table keys for titles; getCount returns this length, so it sets how many achievements
     * exist and the valid idx range for every method here.
     */
    private static int[] titleKeys = {
        5570560,
        5570563,
        5570566,
        5570569,
        5570572,
        5570575,
        5570578,
        5570581,
        5570584,
        5570587,
        5570590
    };

    private static int[] lockedTextKeys = {
        5570561,
        5570564,
        5570567,
        5570570,
        5570573,
        5570576,
        5570579,
        5570582,
        5570585,
        5570588,
        5570591
    };

    private static int[] unlockedTextKeys = {
        5570562,
        5570565,
        5570568,
        5570571,
        5570574,
        5570577,
        5570580,
        5570583,
        5570586,
        5570589,
        5570592
    };

    static {
        String[] ids = { "StarChildSE", "GotStarsSE", "AstronomersDreamSE", "InterstellarCollectionSE",
                "PocketfullofGalaxiesSE", "CrassLandingSE", "AlltheWrongPlacesSE", "CatfishSE",
                "BlobswithaMissionSE", "ReadyforPingSE", "SavingtheUniverse" };
    }

    public static int getCount() {
        return titleKeys.length;
    }

    public static String getTitle(int idx) {
        return StringTable.getString(titleKeys[idx]);
    }

    /**
     * Zero or negative counts and already frozen entries return early, so the event, save and
     * message happen once per achievement. Example: count 15 with required 15 unlocks; count 14
     * does nothing.
     */
    private static void unlockIfReached(int achievementIndex, int count, int required) {
        if (count <= 0 || ObjectFlags.isFrozen(achievementIndex)) {
            return;
        }
        if (count >= required) {
            FlurryAgent.logEvent("Achievement");
            ObjectFlags.freeze(achievementIndex);
            StateSerializer.save();
            MessagePanel.push(
                StringTable.getString(titleKeys[achievementIndex]),
                StringTable.getString(unlockedTextKeys[achievementIndex])
            );
        }
    }

    public static String getDescription(int idx) {
        return ObjectFlags.isFrozen(idx)
                ? StringTable.getString(unlockedTextKeys[idx])
                : StringTable.getString(lockedTextKeys[idx]);
    }

    public static void checkProgress() {
        // Number of active flags
        int total = ObjectFlags.countActive();
        // Achievements 0 to 4 unlock at 1, 15, 30, 45 and 60 active flags; a total of 32 unlocks
        // the first three.
        int[] greeds = {0, 1, 2, 3, 4};
        int[] thresholds = {1, 15, 30, 45, 60};
        for (int i = 0; i < greeds.length; i++) {
            unlockIfReached(greeds[i], total, thresholds[i]);
        }

        // Per-set fully-collected checks
        int[] setAchievements = {5, 6, 7, 8, 9, 10};
        // Set s belongs to achievement 5 + s. Its 10 items are keyed by StatTable.combine(s, i),
        // and the set unlocks only when all 10 report isHidden.
        for (int s = 0; s < setAchievements.length; s++) {
            int collected = 0;
            for (int i = 0; i < 10; i++) {
                if (ObjectFlags.isHidden(StatTable.combine(s, i))) {
                    collected++;
                }
            }
            unlockIfReached(setAchievements[s], collected, 10);
        }

    }
}
