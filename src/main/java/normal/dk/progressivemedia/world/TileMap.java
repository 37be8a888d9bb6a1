/*
 * Holds rows of placed sprites and effects read from a flat int array, and draws one row at a time
 * relative to a camera position, angle and scale. load builds the sprites array of animations and
 * the rows of cells. drawCells reads each 13-int cell, and findCell with setCellOffset locates a
 * cell and moves it. update advances the animations and the elapsed time used by particle effects,
 * while hide and show switch cell textures and animation state together.
 */
package normal.dk.progressivemedia.world;

import normal.dk.progressivemedia.animation.SpriteAnimation;
import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.util.MathUtil;
import normal.util.Sprite;

public final class TileMap {

  public static float invScale = 0.015625F;
  public static float tileSize = 64.0F;
  /**
   * Rotation and scale slots are fixed point over 4096, so 8192 reads as 2.0.
   */
  private static float fixedOne = 4096.0F;
  private int originX;
  private int originY;
  private int tileWidth;
  private int tileHeight;
  // Each cell takes 13 ints: bounds, sprite id, position, rotation, scale, flags, type and tag.
  private int[][] cells;
  private SpriteAnimation[] sprites;
  private float elapsed;

  public static TileMap load(int[] data) {
    int pos = 0 + 1;
    TileMap map;
    // Returns null when the first int is not 18023, so callers must check the result.
    if (data[0] != 18023) {
		  map = null;
		} else {
  		map = new TileMap();
		  pos++;
		  int version = data[1];
		  // Versions above 1 carry a header in data[2] to data[5], which moves the sprite count
		  // from data[2] to data[6].
		  if (version > 1) {
			  pos++;
			  map.originX = data[2];
			  map.originY = data[3];
			  map.tileWidth = data[4];
			  pos = pos + 1 + 1 + 1;
			  map.tileHeight = data[5];
		  }
		  int spriteStart = pos + 1;
	 	  map.sprites = new SpriteAnimation[data[pos]];
	    int s = 0;
	    while (s < map.sprites.length) {
        map.sprites[s] = SpriteAnimation.create((short)data[spriteStart]);
        s++;
        spriteStart++;
      }
		  map.cells = new int[data[spriteStart]][];
	    int cellPos = spriteStart + 1;
	    for (int row = 0; row < map.cells.length; row++) {
	      int p = cellPos + 1;
		    int cellCount = data[cellPos];
		    map.cells[row] = new int[cellCount * 13];
		    // Version 2 stores 11 ints per cell, and the third to eleventh fill slots 4 to 12.
		    // Slots 0 to 3 take the map header values, so every cell shares the same bounds.
		    // Version 3 copies all 13 ints as stored.
		    if (version == 2) {
          for (int k = 0; k < map.cells[row].length; k += 13, p = p + 11) {
            map.cells[row][k + 4] = data[p + 2];
            map.cells[row][k + 5] = data[p + 3];
            map.cells[row][k + 6] = data[p + 4];
            map.cells[row][k + 7] = data[p + 5];
            map.cells[row][k + 8] = data[p + 6];
            map.cells[row][k + 9] = data[p + 7];
            map.cells[row][k + 10] = data[p + 8];
            map.cells[row][k + 11] = data[p + 9];
            map.cells[row][k + 12] = data[p + 10];
          	map.cells[row][k + 0] = map.originX;
			      map.cells[row][k + 1] = map.originY;
			      map.cells[row][k + 2] = map.tileWidth;
			      map.cells[row][k + 3] = map.tileHeight;
          }
          cellPos = p;
        } else {
		      if (version == 3) {
		        int k = 0;
		        while (k < map.cells[row].length) {
	            map.cells[row][k] = data[p];
		          k++;
			        p++;
		        }
          }
          cellPos = p;
		    }
	    }
		}
    return map;
  }

	private void setCellsVisible(boolean visible) {
	  for (int i = 0; i < cells.length; i++) {
      int[] cellData = cells[i];
		  for (int k = 0; k < cellData.length; k += 13) {
	      // Cells flagged 512 hold an index into sprites, not a texture id, so they are skipped
	      // here.
	      if ((cellData[k + 10] & 512) == 0) {
				  if (visible) {
		        SpriteStore.ensureLoaded(cellData[k + 4]);
				  } else {
					  SpriteStore.releaseTexture(cellData[k + 4]);
				  }
			  }
		  }
	  }
  }

  public final int getCellCount() {
    return cells.length;
  }

  public final int findCell(int spriteId) {
	  for (int r = 0; r < cells.length; r++) {
      int[] cellData = cells[r];
      for (int k = 0; k < cellData.length; k += 13) {
        if (cellData[k + 11] == 1 && (cellData[k + 12] & 0xffff) == spriteId) {
          // Packs the row into the high 16 bits and the int offset into the low 16. Row 2, third
          // cell (offset 26) gives 131098.
          return r << 16 | k;
        }
      }
    }
    return -1;
  }

  public final int drawCells(int index, float centerX, float centerY, float camX, float camY, float angle, float scale, Rect clip) {
    int drawn;
    // An index outside the rows draws nothing and returns 0.
    if (index < 0 || index >= cells.length) {
      drawn = 0;
    } else {
      int[] cellData = cells[index];
		  // invScale is 1/64, so a scale of 64 leaves map offsets unscaled.
		  float zoom = scale * invScale;
		  boolean nearZero = angle >= -0.0001F && angle <= 0.0001F;
		  float cosA = MathUtil.cos(angle);
		  float sinA = MathUtil.sin(angle);
		  drawn = 0;
		  int off = 0;
      while (off < cellData.length) {
        // Clipped cells are skipped without being counted, so the return value counts only the
        // cells drawn.
        if (clip != null && (cellData[off + 0] > clip.right || cellData[off + 1] < clip.left || cellData[off + 3] < clip.top || cellData[off + 2] > clip.bottom)) {
				  off += 13;
				  continue;
			  }
        float dx = (cellData[off + 5] - camX) * zoom;
			  float dy = (cellData[off + 6] - camY) * zoom;
			  float rx;
			  if (!nearZero) {
			    rx = cosA * dx - sinA * dy;
			    dy = dx * sinA + dy * cosA;
				} else {
          rx = dx;
				}
			  int spriteId = cellData[off + 4];
			  float screenX = rx + 240;
			  float screenY = dy + 160;
			  boolean flip;
			  if ((cellData[off + 10] & 256) > 0) {
				  flip = true;
        } else {
				  flip = false;
			  }
				float rot = cellData[off + 7] / fixedOne + angle;
				// Slot 10 packs alpha in its low 8 bits (255 is opaque, 1.0), flip in bit 256, and
				// the animated-sprite case in bit 512.
				float alpha = (cellData[off + 10] & 255) / 255.0F;
				float sx = cellData[off + 8] / fixedOne * scale;
				float sy = cellData[off + 9] / fixedOne * scale;
      	if ((cellData[off + 10] & 512) != 0) {
			    sprites[spriteId].drawWith(screenX, screenY, flip, rot, alpha, sx, sy);
        } else if (spriteId == 105) {
					ParticleEmitter.playScaled(0, elapsed, screenX, screenY, rot, scale, scale);
        } else if (spriteId == 104) {
					ParticleEmitter.playScaled(1, elapsed, screenX, screenY, rot, scale, scale);
        } else if (spriteId == 106) {
					ParticleEmitter.playScaled(13, elapsed, screenX, screenY, rot, scale, scale);
				} else {
			    Sprite.drawSpriteFull(spriteId, screenX, screenY, flip, rot, alpha, sx, sy);
        }
      	drawn++;
		    off += 13;
      }
    }
    return drawn;
  }

  public final void update(float delta) {
    elapsed += delta;
    int i = 0; while (i < sprites.length) {
      // Animations get delta truncated to an int, while elapsed keeps the fractional part.
      sprites[i].update((int)delta);
	    i++;
	  }
  }

  public final void setCellOffset(int cell, int x, int y) {
    if (cell >= 0) {
			int idx = 65535 & cell;
			// Decodes the value findCell returns; the check above ignores -1.
			int[] cellData = cells[cell >> 16];
      cellData[idx + 5] = x;
	    cellData[idx + 6] = y;
	  }
  }

  public final void hide() {
	  // Passing true loads each cell's texture before the animations are applied backward; show
	  // does the reverse.
	  setCellsVisible(true);
    int i = 0; while (i < sprites.length) {
      sprites[i].applyBackward();
	    i++;
	  }
  }

  public final void show() {
	  setCellsVisible(false);
    int i = 0; while (i < sprites.length) {
      sprites[i].applyForward();
	    i++;
	  }
  }
	public final int getFirstCell() {
		// Slot 4 of the first cell in row 0; an empty first row throws.
		return cells[0][4];
	}
}
