package qhd.dk.progressivemedia.script;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.SpriteTable;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.util.StringTable;
import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.Renderer;
import qhd.game.Text;

/**
 * Draws a vertically centred menu of up to eight items, each tied by position to a key code in
 * itemCodes. getSelectedItem returns the label id of the first item whose key is pressed, or -1 if
 * none is.
 */
public final class OptionMenu {
	private static int[] itemCodes = new int[] {
		0x80000001,
		0x80000002,
		0x80000004,
		0x80000008,
		0x80000010,
		0x80000020,
		0x80000040,
		0x80000080,
	};
	private String title;
	private int[] itemLabels;

	public OptionMenu(String _title, int[] _itemLabels)
	{
		SpriteTable.loadSprite(10);
		title = _title;
		itemLabels = _itemLabels;
	}

	public static void hide()
	{
		TextureManager.unloadRange(0x274, 3);
	}

	public int getSelectedItem() {
		for (int i = 0; i < itemLabels.length; i++) {
			if (KeyState.isPressed(itemCodes[i])) {
				return itemLabels[i];
			}
		}
		return -1;
	}

	public void draw()
	{
		//background
		Renderer.drawSprite(0x1a5, 0.0f, 0.0f, false, 0.0f, 0.8f, 20.0f);

		// With a title the block is the 218 header, plus 51 per item, plus 17; two items give (540
		// - 337) / 2 = 101.5.
		float menuStart = (540 - (itemLabels.length * 51 + 218 + 17)) / 2.0f;
		if (title != null) {
			Renderer.drawSprite(0x276, 480.0f, menuStart);

			int lines = Font.wrapText(369, title, 3).length;

			// Centres the wrapped title in a 65.4-tall box, counting 20 per line plus 2.
			Text.drawWrappedText(295.5f,
					141.7f + menuStart + (65.4f - lines * 20 - -2.0f) / 2.0f,
					369.0f, 65.4f, title, 3, 99999, true);
			menuStart += 218.0f;
		} else {
			// Without a title the block is 51 per item plus 34.
			menuStart = (540 - (itemLabels.length * 51 + 34)) / 2.0f;
			Renderer.drawSprite(0x274, 480.0f, menuStart, 0.5f);
		}
		for (int i = 0; i < itemLabels.length; i++) {

			GameMath.drawSprite(0x275, 10, itemCodes[i], 480.0f, menuStart);
			String label = StringTable.getString(itemLabels[i]);
			float w = Font.measureWidth(label, 2);
			Text.drawText(480.0f - w / 2.0f, 31.0f + menuStart - 18.0f,
					label, 2);

			menuStart += 51.0f;

		}

		Renderer.drawSprite(0x274, 480.0f, menuStart);
	}

}
