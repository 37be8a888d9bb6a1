/*
 * Builds a wrapped text box from a string-table id and a rectangle, scaled by _scale / 2 and
 * centred vertically for its line count. It is drawn offset by the camera position it is given.
 */
package qhd.dk.progressivemedia.script;

import qhd.dk.progressivemedia.rflib.util.StringTable;
import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.game.Text;

public final class TextLabel {
	private String text;

	private float x;
	private float y;
	private float width;
	private float height;
	private int id;

	public TextLabel() {

	}

	public TextLabel(int _id, int _textId, int _x, int _y, int _x2, int _y2,
			float _scale) {
		id = _id;
		text = StringTable.getString(_textId);

		// 32 / 64 halves the scale, so _x 100 at scale 1 gives 50.
		x = (float) _x * 32.0f * _scale / 64.0f;
		y = (float) _y * 32.0f * _scale / 64.0f;
		width = (float) (_x2 - _x) * 32.0f * _scale / 64.0f;
		height = (float) (_y2 - _y) * 32.0f * _scale / 64.0f;

		y += (height -
				(Font.wrapText((int) width, text, 3).length * 20 - -2)) / 2.0f;

		height *= 2.0f;

	}

	public int getId() {
		return id;
	}

	public void draw(float _cameraX, float _cameraY) {
		Text.drawWrappedText(x + _cameraX, y + _cameraY, width, height,
				text, 3, 9999, true);
	}

}
