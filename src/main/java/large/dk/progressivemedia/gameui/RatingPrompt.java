/*
 * Shows a two-choice prompt when a saved counter equals a milestone, and turns the choice into a
 * counter change saved at once. start decides whether to show, draw renders, and handleResult is
 * polled while isShowing is true.
 */
package large.dk.progressivemedia.gameui;

import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.rflib.browser.BrowserLauncher;
import large.dk.progressivemedia.rflib.storage.SaveState;
import large.dk.progressivemedia.rflib.tables.StringTable;

public final class RatingPrompt {
    private static Dialog dialog;

    private static int[] milestones = new int[]{10, 17, 28, 46, 100, 200};

    private static boolean active = false;

    /**
     * Each entry is both a label string id and the value selectedIndex returns.
     */
    private static int[] buttons = new int[]{4980738, 4980739};

    public static void advance() {
        UnitFlags.counter++;
        SaveState.save();
    }

    public static boolean handleResult() {
        boolean handled = false;
        if (active && dialog != null) {
            int i = dialog.selectedIndex();
            if (i == 4980738) {
                final String url = "market://details?id=com.quanenia.solarola";
                BrowserLauncher.openUrl(url);
                // Setting the counter to 201, past the last milestone, means start never matches
                // again.
                UnitFlags.counter = milestones[milestones.length - 1] + 1;
                SaveState.save();
                Dialog.playClick();
                active = false;
            } else if (i == 4980739) {
                // Moves the counter off this milestone so the prompt waits for a later one.
                UnitFlags.counter++;
                SaveState.save();
                Dialog.playClick();
                active = false;
            }
            // True whenever the prompt shows, even with no key pressed, so callers can treat input
            // as consumed.
            handled = true;
        }
        return handled;
    }

    public static boolean isShowing() {
        return active && dialog != null;
    }

    public static void draw() {
        if (active && dialog != null) {
            dialog.draw();
        }
    }

    public static void start() {
        active = false;
        for (int i = 0; i < milestones.length; i++) {
            // Only an exact match activates.
            if (UnitFlags.counter == milestones[i]) {
                active = true;
            }
        }
        if (active) {
            dialog = new Dialog(StringTable.getString(4980737), buttons);
        }
    }
}
