/*
 * Holds one string-table text in a box computed once at construction and draws it at a given
 * offset.
 */
package xlarge.dk.progressivemedia.script;

import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;

public final class Label
{
	private int id;
	private String text;
	private float x;
	private float y;
	private float width;
	private float height;

	public Label() {
	}

	public Label(int id, int textId, int x1, int y1, int x2, int y2, float scale) {
		this.id = id;
		text = StringTable.getString(textId);
		// Each coordinate becomes value*scale/2, e.g. x1 = 100 at scale 1.5 gives 75.
		x = (x1 * 32.0F * scale / 64.0F);
		y = (y1 * 32.0F * scale / 64.0F);
		width = ((x2 - x1) * 32.0F * scale / 64.0F);
		height = ((y2 - y1) * 32.0F * scale / 64.0F);

		// Centre the wrapped text vertically in the box
		int textHeight = BitmapFont.wrapText((int) width, text, 3).length * 27 + 2;

		y += (height - textHeight) / 2.0F;
		// Doubled only after the centring offset is applied, so the larger height reaches the
		// drawText box but not the text position.
		height *= 2.0F;
	}

	public final int getId() {
		return id;
	}

	public final void draw(float dx, float dy) {
		TextRenderer.drawText(x + dx, y + dy, width, height, text, 3, 9999, true);
	}
}
