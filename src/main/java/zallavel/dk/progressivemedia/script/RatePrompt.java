/*
 * Shows a two-choice rating dialog when the persisted counter EntityFlags.count equals one of six
 * milestones. checkMilestone decides whether to show it, and draw and isActive act only while it
 * is active. handleResult reads the choice, updates and saves the counter, and dismisses the
 * dialog.
 */
package zallavel.dk.progressivemedia.script;

import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.rflib.browser.Browser;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.game.SaveState;

public final class RatePrompt {
    private static ChoiceDialog dialog;
    private static int[] milestones = {10, 17, 28, 46, 100, 200};
    private static boolean active = false;
    private static int[] ratingIds = {4980738, 4980739};

    public static void advanceMilestone() {
        EntityFlags.count++;
        SaveState.saveState();
    }

    public static boolean handleResult() {
        boolean b;
        // Returns true on every call while the dialog is active, whether or not a choice was made.
        if (active && RatePrompt.dialog != null) {
            int selectedId = RatePrompt.dialog.getSelectedId();
            if (selectedId == 4980738) {
                Browser.openUrl("market://details?id=com.quanenia.solarola");
                // Accepting jumps the count past the last milestone, 200.
                EntityFlags.count = RatePrompt.milestones[RatePrompt.milestones.length - 1] + 1;
                SaveState.saveState();
                ChoiceDialog.dismiss();
                RatePrompt.active = false;
            } else if (selectedId == 4980739) {
                // Declining moves the count one past the milestone, so checkMilestone will not
                // match again until the next milestone.
                EntityFlags.count++;
                SaveState.saveState();
                ChoiceDialog.dismiss();
                RatePrompt.active = false;
            }
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    public static boolean isActive() {
        return RatePrompt.active && RatePrompt.dialog != null;
    }

    public static void draw() {
        if (RatePrompt.active && RatePrompt.dialog != null) {
            RatePrompt.dialog.draw();
        }
    }

    /**
     * Each call first clears active, so the prompt hides unless the count still sits on a
     * milestone. A new dialog is built on each match.
     */
    public static void checkMilestone() {
        RatePrompt.active = false;
        for (int i = 0; i < RatePrompt.milestones.length; i++) {
            if (EntityFlags.count == RatePrompt.milestones[i]) {
                RatePrompt.active = true;
            }
        }
        if (RatePrompt.active) {
            RatePrompt.dialog = new ChoiceDialog(StringTable.getString(4980737), RatePrompt.ratingIds);
        }
    }
}
