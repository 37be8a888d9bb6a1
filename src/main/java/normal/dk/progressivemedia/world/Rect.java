/*
 * Clip bounds that TileMap.drawCells compares with each cell's stored bounds.
 */
package normal.dk.progressivemedia.world;

public final class Rect {
  public float left;
  public float top;
  public float right;
  public float bottom;
}
