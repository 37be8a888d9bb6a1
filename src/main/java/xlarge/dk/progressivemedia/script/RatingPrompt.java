/*
 * Shows a two-option prompt when the saved turnCount equals one of levelThresholds exactly. begin
 * must run first to build the dialog; afterwards draw renders it and handleResult reads input.
 * handleResult returns true on every call while showing, even before a choice. Each choice saves
 * state and unloads the dialog textures.
 */
package xlarge.dk.progressivemedia.script;

import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.rflib.browser.Browser;
import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.storage.SaveStateSerializer;

public final class RatingPrompt
{
	private static ChoiceDialog prompt;
	private static int[] levelThresholds = { 10, 17, 28, 46, 100, 200 };
	private static boolean showing = false;
	private static int[] options = { 4980738, 4980739 };

	public static void advanceLevel() {
		UnitFlags.turnCount += 1;
		SaveStateSerializer.serialize();
	}

	public static boolean handleResult() {
		boolean handled;
		if ((showing) && (prompt != null)) {
			int option = prompt.getSelected();
			if (option == 4980738) {
				Browser.openUrl("market://details?id=com.quanenia.solarola");

				// Sets turnCount past the last threshold, so no threshold matches again.
				UnitFlags.turnCount = levelThresholds[(levelThresholds.length - 1)] + 1;

				SaveStateSerializer.serialize();
				ChoiceDialog.playOpen();
				showing = false;
			} else if (option == 4980739) {
				// Declining moves past the current threshold, so the prompt comes back only at the
				// next one, e.g. 17 becomes 18 and it shows again at 28.
				UnitFlags.turnCount += 1;

				SaveStateSerializer.serialize();
				ChoiceDialog.playOpen();
				showing = false;
			}
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	public static boolean isShowing() {
		return (showing) && (prompt != null);
	}

	public static void draw() {
		if ((showing) && (prompt != null)) {
			prompt.draw();
		}
	}

	public static void begin() {
		showing = false;
		for (int i = 0; i < levelThresholds.length; i++) {
			if (UnitFlags.turnCount == levelThresholds[i]) {
				showing = true;
			}
		}
		if (showing) {
			prompt = new ChoiceDialog(StringTable.getString(4980737), options);
		}
	}
}
