/*
 * Decodes a packed int array into per-frame lists of 13-int entries plus a set of part timelines,
 * then draws one frame at a time. Each entry is moved around a pivot, optionally rotated, and sent
 * to the sprite renderer, a particle emitter or a part timeline. findFrame returns a packed
 * frame/entry handle that setFrameOffset accepts to move one entry. update advances elapsed time
 * and every part; show and hide load or unload the textures of plain entries and fire every part's
 * timeline.
 */
package xlarge.dk.progressivemedia.effects.motion;

import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.timeline.Timeline;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

public final class Sprite
{
	/**
	 * Draw scale is multiplied by this, so at scale 1 thirty-two stored position units span one
	 * pixel; it equals 1/unitSize.
	 */
	public static float unitScale = 0.03125F;
	public static float unitSize = 32.0F;
	/**
	 * Fixed-point one for stored angles and scales: a stored 4096 reads as 1.0 and 2048 as 0.5.
	 */
	private static float fixedOne = 4096.0F;
	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	// Each frame entry is 13 ints: bounds (0-3), id (4), position (5-6), angle (7),
	// scale (8-9), flags (10), tag type (11) and tag id (12).
	private int[][] frames;
	/**
	 * Timelines referenced by entries with flag 0x200, indexed by the entry's id.
	 */
	private Timeline[] parts;
	/**
	 * Float sum of the frame speeds passed to update, handed to particle emissions.
	 */
	private float elapsed;

	/**
	 * Reads the header, parts and frames in that order with one running index, and returns null
	 * when the first int is not 18023. Version 1 data carries no bounds, so they stay zero.
	 */
	public static Sprite load(int[] frameData) {
		int dataIndex = 0;
		if (frameData[(dataIndex++)] != 18023) {
			return null;
		}
		Sprite sprite = new Sprite();
		int version = frameData[(dataIndex++)];
		if (version > 1) {
			sprite.offsetX = frameData[(dataIndex++)];
			sprite.offsetY = frameData[(dataIndex++)];
			sprite.width = frameData[(dataIndex++)];
			sprite.height = frameData[(dataIndex++)];
		}
		// Part count, then one int per part, narrowed to short before Timeline.parse.
		sprite.parts = new Timeline[frameData[(dataIndex++)]];
		for (int p = 0; p < sprite.parts.length; dataIndex++) {
			sprite.parts[p] = Timeline.parse((short) frameData[dataIndex]);p++;
		}
		// Frame count, then for each frame an entry count and its entries; each entry is widened
		// to 13 ints in memory.
		sprite.frames = new int[frameData[(dataIndex++)]][];
		for (int f = 0; f < sprite.frames.length; f++) {
			int entryCount = frameData[(dataIndex++)];
			sprite.frames[f] = new int[entryCount * 13];
			int k;
			if (version == 2) {
				// Version 2 stores 11 ints per entry and shares the sprite's bounds
				for (k = 0; k < sprite.frames[f].length; k += 13) {
					// Offsets 2-10 of each 11-int record fill slots 4-12; offsets 0 and 1 are
					// skipped.
					sprite.frames[f][(k + 4)] = frameData[(dataIndex + 2)];
					sprite.frames[f][(k + 5)] = frameData[(dataIndex + 3)];
					sprite.frames[f][(k + 6)] = frameData[(dataIndex + 4)];
					sprite.frames[f][(k + 7)] = frameData[(dataIndex + 5)];
					sprite.frames[f][(k + 8)] = frameData[(dataIndex + 6)];
					sprite.frames[f][(k + 9)] = frameData[(dataIndex + 7)];
					sprite.frames[f][(k + 10)] = frameData[(dataIndex + 8)];
					sprite.frames[f][(k + 11)] = frameData[(dataIndex + 9)];
					sprite.frames[f][(k + 12)] = frameData[(dataIndex + 10)];

					sprite.frames[f][(k + 0)] = sprite.offsetX;
					sprite.frames[f][(k + 1)] = sprite.offsetY;
					sprite.frames[f][(k + 2)] = sprite.width;
					sprite.frames[f][(k + 3)] = sprite.height;

					dataIndex += 11;
				}
			} else if (version == 3) {
				// Version 3 records already hold all 13 ints and are copied in order.
				for (k = 0; k < sprite.frames[f].length; dataIndex++) {
					sprite.frames[f][k] = frameData[dataIndex];k++;
				}
			}
		}
		return sprite;
	}

	/**
	 * Walks every entry of every frame, not just one, and loads or unloads the texture of each id
	 * whose 0x200 flag is clear; part references are skipped.
	 */
	private void setPartsVisible(boolean visible) {
		for (int p = 0; p < frames.length; p++) {
			int[] f = frames[p];
			for (int i = 0; i < f.length; i += 13) {
				if ((f[(i + 10)] & 0x200) == 0) {
					if (visible) {
						TextureManager.loadSprite(f[(i + 4)]);
					} else {
						TextureManager.unloadSprite(f[(i + 4)]);
					}
				}
			}
		}
	}

	public final int getFrameCount() {
		return frames.length;
	}

	/**
	 * Scans frames in order for the first entry with tag type 1 whose tag id matches in its low 16
	 * bits. The frame index is packed in the high half and the entry's int offset, a multiple of
	 * 13, in the low half; e.g. frame 2, third entry gives 2<<16 | 26 = 131098. Returns -1 when
	 * nothing matches.
	 */
	public final int findFrame(int frameId) {
		for (int f = 0; f < frames.length; f++) {
			int[] d = frames[f];
			for (int p = 0; p < d.length; p += 13) {
				if ((d[(p + 11)] == 1) && ((d[(p + 12)] & 0xFFFF) == frameId)) {
					return f << 16 | p;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns how many entries passed the clip test and were drawn; an out-of-range f draws
	 * nothing and returns 0.
	 */
	public final int draw(int f, float x, float y, float originX, float originY, float angle, float scale, Bounds clip) {
		int numSprites = 0;
		if ((f >= 0) && (f < frames.length)) {
			int[] d = frames[f];
			// Example: an entry at 96 with origin 64 and scale 2 lands (96-64)*2/32 = 2 pixels
			// right of centre.
			float s = scale * unitScale;

			boolean unrotated = (angle >= -1.0E-4F) && (angle <= 1.0E-4F);

			float cosA = MathUtil.cosTurns(angle);
			float sinA = MathUtil.sinTurns(angle);
			for (int i = 0; i < d.length; i += 13) {
				// A null clip keeps every entry; otherwise slots 0 and 1 are checked against
				// clip.right and clip.left, and slots 3 and 2 against clip.top and clip.bottom.
				if ((clip == null) || ((d[(i + 0)] <= clip.right) && (d[(i + 1)] >= clip.left) && (d[(i + 3)] >= clip.top) && (d[(i + 2)] <= clip.bottom))) {
					float px = (d[(i + 5)] - originX) * s;
					float py = (d[(i + 6)] - originY) * s;
					float rx;
					if (!unrotated) {
						rx = cosA * px - sinA * py;
						py = px * sinA + py * cosA;
					} else {
						rx = px;
					}
					int id = d[(i + 4)];

					float x2 = rx + 640.0F;
					float y2 = py + 376.0F;

					// Flag bits: 0x100 mirrors, 0x200 marks a part reference, and the low 8 bits
					// are alpha, so 0x1FF is mirrored and fully opaque.
					boolean flipX = (d[(i + 10)] & 0x100) > 0;
					// The entry's own 4096-based angle and scales combine with the frame-wide
					// angle and scale.
					float offsetAngle = d[(i + 7)] / fixedOne + angle;
					float alpha = (d[(i + 10)] & 0xFF) / 255.0F;
					float scaleX = d[(i + 8)] / fixedOne * scale;
					float scaleY = d[(i + 9)] / fixedOne * scale;
					// Part references index parts by id; ids 104 to 106 emit particles of fixed
					// types at the transformed point; any other id is drawn as a sprite.
					if ((d[(i + 10)] & 0x200) != 0) {
						parts[id].drawWith(x2, y2, flipX, offsetAngle, alpha, scaleX, scaleY);
					} else if (id == 105) {
						ParticleEmitter.emitTransformed(0, elapsed, x2, y2, offsetAngle, scale, scale);
					} else if (id == 104) {
						ParticleEmitter.emitTransformed(1, elapsed, x2, y2, offsetAngle, scale, scale);
					} else if (id == 106) {
						ParticleEmitter.emitTransformed(13, elapsed, x2, y2, offsetAngle, scale, scale);
					} else {
						SpriteRenderer.drawSpriteFull(id, x2, y2, flipX, offsetAngle, alpha, scaleX, scaleY);
					}
					numSprites++;
				}
			}
		}
		return numSprites;
	}

	/**
	 * Takes the packed handle from findFrame; a negative handle such as -1 is ignored. Only
	 * position slots 5 and 6 change.
	 */
	public final void setFrameOffset(int frameTag, int newOffsetX, int newOffsetY) {
		if (frameTag >= 0) {
			int entry = frameTag & 0xFFFF;
			int[] d = frames[(frameTag >> 16)];
			d[(entry + 5)] = newOffsetX;
			d[(entry + 6)] = newOffsetY;
		}
	}

	/**
	 * elapsed keeps fractional frame speed while each part advances by the integer part, e.g. 1.7
	 * advances parts by 1.
	 */
	public final void update(float frameSpeed) {
		elapsed += frameSpeed;
		for (int i = 0; i < parts.length; i++) {
			parts[i].advance((int) frameSpeed);
		}
	}

	public final void show() {
		setPartsVisible(true);
		for (int i = 0; i < parts.length; i++) {
			parts[i].fireBackward();
		}
	}

	public final void hide() {
		setPartsVisible(false);
		for (int i = 0; i < parts.length; i++) {
			parts[i].fireForward();
		}
	}

	/**
	 * Id of the first entry of frame 0; throws if there are no frames or that frame is empty.
	 */
	public final int getFirstId() {
		return frames[0][4];
	}
}
