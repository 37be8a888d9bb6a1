/*
 * Decodes a model from an int array and draws it. Pieces live in groups of flat 13-int records,
 * and each is drawn as a sprite, an emitter or one of the model's timelines. show and hide load or
 * release sprite and timeline textures, and advance moves the shared clock. findPiece returns a
 * packed location that setPiecePosition takes to move a piece.
 */
package large.dk.progressivemedia.scene;

import large.engine.MathUtil;
import large.engine.Sprite;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.timeline.Timeline;

/**
 * Groups of pieces (sprites or effect sequences) with ids, positions, rotation, alpha and scale.
 */
public final class SpriteModel {
	/**
	 * Multiplied by the render scale to turn stored piece coordinates into screen offsets.
	 */
	public static float positionScale = 0.023437498F;
	public static float depthScale = 42.66667F;
	/**
	 * Denominator for the fixed-point rotation and scale slots: 4096 means 1.0.
	 */
	private static final float FIXED_POINT_SCALE = 256.0F * 16.0F;
	private int originX;
	private int originY;
	private int zOrder;
	private int variant;
	/**
	 * Record slots: 4 is the sprite id or timeline index, 5 and 6 the position, 7 the rotation, 8
	 * and 9 the scale, 10 the flags (low byte alpha, 0x100 mirrored, 0x200 timeline), and 11 and
	 * 12 the kind and id that findPiece matches. render tests slots 0 to 3 against Bounds.
	 */
	private int[][] pieces;
	private Timeline[] effects;
	private float time;

	public static SpriteModel fromArray(int[] data) {
		int cursor = 0;
		// Returns null unless the first word is 18023; the second word is the format version.
		if (data[(cursor++)] != 18023) {
			return null;
		}
		SpriteModel board = new SpriteModel();
		int version = data[(cursor++)];
		// Only versions above 1 carry the origin, z-order and variant header.
		if (version > 1) {
			board.originX = data[(cursor++)];
			board.originY = data[(cursor++)];
			board.zOrder = data[(cursor++)];
			board.variant = data[(cursor++)];
		}
		board.effects = new Timeline[data[(cursor++)]];
		for (int e = 0; e < board.effects.length; e++) {
			board.effects[e] = Timeline.load((short) data[(cursor++)]);
		}
		board.pieces = new int[data[(cursor++)]][];
		for (int g = 0; g < board.pieces.length; g++) {
			int count = data[(cursor++)];
			board.pieces[g] = new int[count * 13];
			// Version 2 stores 11 ints per piece and takes slots 0 to 3 from the header, and
			// version 3 stores all 13. Other versions read no piece data and leave zeros.
			if (version == 2) {
				for (int p = 0; p < board.pieces[g].length; p += 13) {
					// the first two values of each stored piece are not used
					cursor++;
					cursor++;
					board.pieces[g][(p + 4)] = data[(cursor++)];
					board.pieces[g][(p + 5)] = data[(cursor++)];
					board.pieces[g][(p + 6)] = data[(cursor++)];
					board.pieces[g][(p + 7)] = data[(cursor++)];
					board.pieces[g][(p + 8)] = data[(cursor++)];
					board.pieces[g][(p + 9)] = data[(cursor++)];
					board.pieces[g][(p + 10)] = data[(cursor++)];
					board.pieces[g][(p + 11)] = data[(cursor++)];
					board.pieces[g][(p + 12)] = data[(cursor++)];
					board.pieces[g][p] = board.originX;
					board.pieces[g][(p + 1)] = board.originY;
					board.pieces[g][(p + 2)] = board.zOrder;
					board.pieces[g][(p + 3)] = board.variant;
				}
			} else if (version == 3) {
				for (int p = 0; p < board.pieces[g].length; p++) {
					board.pieces[g][p] = data[(cursor++)];
				}
			}
		}
		return board;
	}

	private void applyVisibility(boolean visible) {
		for (int pieceGroup = 0; pieceGroup < pieces.length; pieceGroup++) {
			int[] flatData = pieces[pieceGroup];
			for (int p = 0; p < flatData.length; p += 13) {
				// Timeline pieces are skipped because their id indexes effects, not the sprite
				// sheet.
				if ((flatData[(p + 10)] & 0x200) == 0) {
					if (visible) {
						SpriteSheet.ensureTexture(flatData[(p + 4)]);
					} else {
						SpriteSheet.releaseTexture(flatData[(p + 4)]);
					}
				}
			}
		}
	}

	public final int getGroupCount() {
		return pieces.length;
	}

	public final int findPiece(int spriteId) {
		for (int pieceGroup = 0; pieceGroup < pieces.length; pieceGroup++) {
			int[] flatData = pieces[pieceGroup];
			for (int p = 0; p < flatData.length; p += 13) {
				if (flatData[(p + 11)] == 1 && (flatData[(p + 12)] & 0xFFFF) == spriteId) {
					// Packs the group and the record offset: group 2, third piece (offset 26)
					// gives 131098.
					return pieceGroup << 16 | p;
				}
			}
		}
		return -1;
	}

	public final int render(int pieceGroup, float screenX, float screenY, float originX, float originY, float rotation, float scale, Bounds relative) {
		int numDrawn = 0;
		if (pieceGroup >= 0 && pieceGroup < pieces.length) {
			int[] flatData = pieces[pieceGroup];
			float posScale = scale * positionScale;
			// Rotations within 0.0001 of zero skip the point rotation.
			boolean nearZeroRotation = (rotation >= -0.0001F) && (rotation <= 0.0001F);
			float sin = MathUtil.sin(rotation);
			float cos = MathUtil.cos(rotation);
			float x;
			float y;
			for (int p = 0; p < flatData.length; p += 13) {
				if ((relative == null) || ((flatData[(p + 0)] <= relative.right) && (flatData[(p + 1)] >= relative.left) && (flatData[(p + 3)] >= relative.top) && (flatData[(p + 2)] <= relative.bottom))) {
					x = (flatData[(p + 5)] - originX) * posScale;
					y = (flatData[(p + 6)] - originY) * posScale;
					if (!nearZeroRotation) {
						float nX = x * cos - y * sin;
						float nY = x * sin + y * cos;
						x = nX;
						y = nY;
					}
					int spriteId = flatData[(p + 4)];
					float drawX = x + 400.0F;
					float drawY = y + 240.0F;
					boolean mirrored = (flatData[(p + 10)] & 0x100) > 0;
					// A slot 7 value of 2048 adds 0.5 to the model rotation; slots 8 and 9 are
					// multiplied by the render scale.
					float rot = flatData[(p + 7)] / FIXED_POINT_SCALE + rotation;
					float alpha = (flatData[(p + 10)] & 0xFF) / 255.0F;
					float scaleX = flatData[(p + 8)] / FIXED_POINT_SCALE * scale;
					float scaleY = flatData[(p + 9)] / FIXED_POINT_SCALE * scale;
					if ((flatData[(p + 10)] & 0x200) != 0) {
						effects[spriteId].draw(drawX, drawY, mirrored, rot, alpha, scaleX, scaleY);
					} else if (spriteId == 105) {
						Emitter.playScaled(0, time, drawX, drawY, rot, scale, scale);
					} else if (spriteId == 104) {
						Emitter.playScaled(1, time, drawX, drawY, rot, scale, scale);
					} else if (spriteId == 106) {
						Emitter.playScaled(13, time, drawX, drawY, rot, scale, scale);
					} else {
						Sprite.draw(spriteId, drawX, drawY, mirrored, rot, alpha, scaleX, scaleY);
					}
					numDrawn++;
				}
			}
		}
		return numDrawn;
	}

	public final void advance(float delta) {
		// time keeps fractions, but timelines get the truncated value: 16.7 advances them by 16.
		time += delta;
		for (int i = 0; i < effects.length; i++) {
			effects[i].advance((int) delta);
		}
	}

	public final void setPiecePosition(int pieceLocation, int x, int y) {
		// Negative locations, such as findPiece's -1, are ignored.
		if (pieceLocation >= 0) {
			int pi = pieceLocation & 0xFFFF;
			int[] flatData = pieces[pieceLocation >> 16];
			flatData[(pi + 5)] = x;
			flatData[(pi + 6)] = y;
		}
	}

	public final void show() {
		applyVisibility(true);
		for (int i = 0; i < effects.length; i++) {
			effects[i].ensureTextures();
		}
	}

	public final void hide() {
		applyVisibility(false);
		for (int i = 0; i < effects.length; i++) {
			effects[i].releaseTextures();
		}
	}

	public final int getFirstId() {
		// Requires group 0 to hold at least one piece.
		return pieces[0][4];
	}
}
