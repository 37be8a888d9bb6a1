/*
 * Shows a two-button prompt when the saved turnCount hits one of the thresholds. checkTrigger
 * decides whether to show it and builds the menu, dismiss draws it while it is shown, and
 * handleChoice reads the answer. Either answer saves the state and hides the overlay.
 */
package normal.dk.progressivemedia.script;

import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.rflib.browser.UrlLauncher;
import normal.dk.progressivemedia.rflib.storage.GameStateSaver;
import normal.dk.progressivemedia.rflib.util.StringTable;

public final class RatePrompt {

  private static OptionMenu prompt;
  private static int[] thresholds = {10, 17, 28, 46, 100, 200};
  private static boolean showing = false;
  private static int[] buttons = {4980738, 4980739};

  public static void advanceLevel() {
  	FlagTable.turnCount++;
	  GameStateSaver.saveState();
	}

  public static boolean handleChoice() {
    boolean handled;
	  if (showing && prompt != null) {
      // Returns true while the prompt is shown even when no button is pressed, so callers can
      // treat the input as consumed.
      int choice = prompt.getSelectedChoice();
			if (choice == 4980738) {
        UrlLauncher.openUrl("market://details?id=com.quanenia.solarola");
		    // Accepting jumps turnCount past the last threshold, so no threshold matches again.
		    FlagTable.turnCount = thresholds[thresholds.length - 1] + 1;
		    GameStateSaver.saveState();
		    OptionMenu.hideOverlay();
		    showing = false;
			} else if (choice == 4980739) {
 	    	// Declining moves turnCount off the matched threshold, so checkTrigger won't reopen
 	    	// the prompt until the next threshold.
 	    	FlagTable.turnCount++;
		    GameStateSaver.saveState();
		    OptionMenu.hideOverlay();
		    showing = false;
			}
      handled = true;
		} else {
      handled = false;
		}
		return handled;
	}

  public static boolean isShowing() {
    return showing && prompt != null;
  }

  public static void dismiss() {
    if (showing && prompt != null) {
      prompt.draw();
    }
  }

  public static void checkTrigger() {
    int index = 0;
    showing = false;
    // turnCount must equal a threshold exactly; a value that skips past one never shows the
    // prompt.
    for (; index < thresholds.length; index++) {
      if (FlagTable.turnCount == thresholds[index]) {
        showing = true;
      }
    }
    if (showing) {
      prompt = new OptionMenu(StringTable.getString(4980737), buttons);
    }
  }
}
