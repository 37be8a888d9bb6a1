/*
 * Menu text entry built from grid coordinates and a string id, drawn as wrapped text offset by the
 * caller's position. setVolume maps a 0-to-1 level onto master volume and music muting.
 */
package zallavel.dk.progressivemedia.script;

import zallavel.dk.progressivemedia.rflib.audio.SoundManager;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.render.TextDraw;

public final class MenuEntry {
	private int id;
	private String text;
	private float x;
	private float width;
	private float height;
	private float y;

	public MenuEntry() {
	}

	public MenuEntry(int id, int textId, int x, int y, int width, int height, float scale) {
		this.id = id;
		this.text = StringTable.getString(textId);
		// Multiplying by 32 / 64 halves the scaled value, so x 100 with scale 1.5 gives 75. width
		// and height arrive as right and bottom edges: x 100, width 300, scale 1 gives a width of
		// 100.
		this.x = (float) x * 32.0f * scale / 64.0f;
		this.y = (float) y * 32.0f * scale / 64.0f;
		this.width = (width - x) * 32.0f * scale / 64.0f;
		this.height = (height - y) * 32.0f * scale / 64.0f;
		// Text is centred vertically using 20 pixels per wrapped line plus 2. Height is then
		// doubled, giving the wrap call twice the box height.
		this.y += (this.height - (Font.breakLines((int) this.width, this.text, 3).length * 20 + 2)) / 2.0f;
		this.height *= 2.0f;
	}

	public static void setVolume(float value) {
		// A value of 1 gives 256. Below 0.01 the music mutes, the same threshold MusicPlayer.init
		// applies to master volume.
		SoundManager.setMasterVolume((int) (256.0f * value));
		MusicPlayer.setMuted(value < 0.01f);
	}

	public final int getId() {
		return this.id;
	}

	public final void draw(float x, float y) {
		TextDraw.drawWrappedText(this.x + x, this.y + y, this.width, this.height, this.text, 3, 9999, true);
	}
}
