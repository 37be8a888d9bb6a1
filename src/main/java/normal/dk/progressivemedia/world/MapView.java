/*
 * Thin wrapper over a TileMap that passes the screen centre 240, 160 when drawing a row of cells.
 * Its static text helpers truncate float coordinates to ints before calling Renderer, and wrapText
 * also receives a fixed 0 argument.
 */
package normal.dk.progressivemedia.world;

import normal.dk.progressivemedia.rflib.texture.Renderer;

public final class MapView {

  private TileMap map;

  public MapView() {
  }

  public MapView(TileMap map) {
    this.map = map;
  }

  public static int drawWrappedText(float x, float y, float width, float height, String text, int fontId, int lineGap, boolean wrap) {
    return Renderer.wrapText((int)x, (int)y, (int)width, (int)height, text, fontId, 0, lineGap, wrap);
  }

  public static void drawText(float x, float y, String text, int fontId) {
    Renderer.drawText((int)x, (int)y, text, fontId);
  }
	public final int findCell(int spriteId) {
    // Returns TileMap.findCell's packed row and offset, or -1; pass the value unchanged to
    // setCellOffset.
    return map.findCell(spriteId);
  }

  public final int drawCell(int index, float camX, float camY, float angle, float scale, Rect clip) {
    return map.drawCells(index, 240, 160, camX, camY, angle, scale, clip);
  }

  public final void hide() {
    map.hide();
  }

  public final void update(float delta) {
    map.update(delta);
  }

  public final void setCellOffset(int cell, int x, int y) {
    map.setCellOffset(cell, x, y);
  }
}
