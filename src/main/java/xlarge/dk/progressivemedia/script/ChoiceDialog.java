/*
 * Draws a vertical list of string-table options, optionally under a wrapped title, and maps key
 * presses to the chosen option. The i-th option is picked by the i-th entry of keyMasks, which
 * also selects that row's graphic.
 */
package xlarge.dk.progressivemedia.script;

import xlarge.api.SpriteRenderer;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

public final class ChoiceDialog
{
	/**
	 * At most eight options can be used, since getSelected and draw index this array by option
	 * position.
	 */
	private static int[] keyMasks = { -2147483647, -2147483646, -2147483644, -2147483640, -2147483632, -2147483616, -2147483584, -2147483520 };
	private String title;
	private int[] options;

	public ChoiceDialog(String t, int[] opts) {
		SpriteTable.loadLayout(10);
		title = t;
		options = opts;
	}

	/**
	 * Unloads a run of 3 textures starting at 628, the lowest sprite id draw uses; RatingPrompt
	 * calls it once a choice is made.
	 */
	public static void playOpen() {
		TextureManager.unloadRange(628, 3);
	}

	public final int getSelected() {
		int answer = -1;
		for (int i = 0; i < options.length; i++) {
			if (KeyState.isPressed(keyMasks[i])) {
				answer = options[i];
				break;
			}
		}
		return answer;
	}

	public final void draw() {
		SpriteRenderer.drawSpriteMirrored(421, 0.0F, 0.0F, false, 0.0F, 0.8F, 20.0F);

		// Example with two options and a title: height is 159, and with the 291-high title block
		// the column starts at (752-450)/2 = 151.
		int height = 68 * options.length + 23;
		float yOffset = (752 - (height + 291)) / 2.0F;
		if (title != null) {
			SpriteRenderer.drawSprite(630, 640.0F, yOffset);
			int lines = BitmapFont.wrapText(491, title, 3).length;
			// Centres the wrapped title vertically in an 87.3-high box using 27 pixels per line.
			TextRenderer.drawText(394.3F, 189.15F + yOffset + (87.3F - lines * 27 + 2.0F) / 2.0F, 491.4F, 87.3F, title, 3, 99999, true);
			yOffset += 291.0F;
		} else {
			// Without a title the rows plus 46 are centred instead, e.g. two options start at 285.
			yOffset = (752 - (68 * options.length + 46)) / 2.0F;
			SpriteRenderer.drawSpriteRotated(628, 640.0F, yOffset, 0.5F);
		}
		for (int i = 0; i < options.length; i++) {
			BackgroundTiler.drawSprite(629, 10, keyMasks[i], 640.0F, yOffset);
			String text = StringTable.getString(options[i]);
			TextRenderer.drawTextAt(640.0F - BitmapFont.textWidth(text, 2) / 2.0F, 45.0F + yOffset - 34.0F, text, 2);
			yOffset += 68.0F;
		}
		SpriteRenderer.drawSprite(628, 640.0F, yOffset);
	}
}
