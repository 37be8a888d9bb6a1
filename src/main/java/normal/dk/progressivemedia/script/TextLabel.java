/*
 * Holds a string-table text in a scaled box and draws it wrapped and vertically centred, offset by
 * the caller's dx and dy.
 */
package normal.dk.progressivemedia.script;

import normal.dk.progressivemedia.rflib.texture.Renderer;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.util.TextDraw;

public final class TextLabel {

  private int id;
  private String text;
  private float x;
  private float y;
  private float width;
  private float height;

  public TextLabel() {
  }

  public TextLabel(int id, int textKey, int x1, int y1, int x2, int y2, float scale) {
    this.id = id;
    this.text = StringTable.getString(textKey);
    // Grid units scale by 32 * scale / 64, so x1 of 100 at scale 1 becomes 50.
    x = x1 * 32.0F * scale / 64.0F;
    y = y1 * 32.0F * scale / 64.0F;
    width = (x2 - x1) * 32.0F * scale / 64.0F;
    height = (y2 - y1) * 32.0F * scale / 64.0F;
    y = (height - (FontData.wrapLines((int)width, this.text, 3).length * 15 - -2)) / 2.0F + y;
    // Doubled only after y is centred, so the centring uses the original height.
    height *= 2.0F;
  }

  public static void setColor(float red, float green, float blue) {
    // Components run from 0 to 1; 1.0 becomes 255.
    Renderer.setTint((int)(255.0F * red), (int)(255.0F * green), (int)(255.0F * blue));
  }

  public final int getId() {
    return id;
  }

  public final void draw(float dx, float dy) {
    TextDraw.drawText(this.x + dx, y + dy, width, height, text, 3, 9999, true);
  }
}
