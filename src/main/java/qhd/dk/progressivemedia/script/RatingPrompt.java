/*
 * Shows a rating menu when the saved phase counter equals a milestone. checkMilestone builds the
 * OptionMenu, update draws it, and handleResponse reads the choice. Every change to phase is saved
 * through StateSerializer.
 */
package qhd.dk.progressivemedia.script;

import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.rflib.web.UrlLauncher;
import qhd.dk.progressivemedia.rflib.storage.StateSerializer;
import qhd.dk.progressivemedia.rflib.util.StringTable;

public final class RatingPrompt {

	/** Tracks rating prompt milestones and shows a dialog encouraging app store ratings. */

	private static int[] milestones = new int[] { 10, 17, 28, 46, 100, 200 };
	private static boolean active = false;
	private static OptionMenu prompt;

	private static int[] promptIds = new int[] {
		0x4c0002,
		0x4c0003
	};

	public static void onLevelAdvance() {
		ObjectFlags.phase++;
		StateSerializer.save();
	}

	public static boolean handleResponse() {
		// Returns true whenever a prompt is showing, even if no key is pressed, and false
		// otherwise.
		if (!active || prompt == null) {
			return false;
		}

		int selected = prompt.getSelectedItem();

		if (selected == 0x4c0002) {
			//Go to the market
			UrlLauncher.openUrl("market://details?id=com.quanenia.solarola");
			// Setting phase past the last milestone (200) means no milestone matches again.
			ObjectFlags.phase = milestones[milestones.length - 1] + 1;
			StateSerializer.save();
			OptionMenu.hide();
			active = false;
		} else if (selected == 0x4c0003) {
			// Declining moves phase one past the current milestone, so the prompt returns at the
			// next milestone, for example 17 after 10.
			ObjectFlags.phase++;
			StateSerializer.save();
			OptionMenu.hide();
			active = false;
		}
		return true;
	}

	public static boolean isActive() {
		return active && prompt != null;
	}

	public static void update() {
		if (active && prompt != null)
		{
			prompt.draw();
		}

	}

	public static void checkMilestone() {
		// Active only when phase exactly equals a milestone; a phase of 11 shows nothing.
		active = false;
		int milestone = 0;
		for (int i = 0; i < milestones.length; i++) {
			milestone = milestones[i];
			if (ObjectFlags.phase == milestone) {
				active = true;
			}
		}

		if (active) {
			prompt = new OptionMenu(StringTable.getString(0x4c0001), promptIds);
		}
	}

}
