/*
 * Loads a tile map from an int array and draws one layer at a time. Each layer is a flat array of
 * 13-int records: stored extent (0-3), sprite or timeline index (4), position (5-6), rotation and
 * x/y scale in 4096-based fixed point (7-9), flags (10), and a tag pair (11-12) that findTileIndex
 * searches. In the flags, the low byte is alpha, 256 means mirrored and 512 marks a timeline
 * object. Tile indices pack the layer into the high 16 bits and the record offset into the low 16,
 * and setTilePosition unpacks them. show and hide load and unload textures, and update advances
 * the map time and each timeline.
 */
package zallavel.dk.progressivemedia.scene;

import zallavel.dk.progressivemedia.animation.Timeline;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;

public final class TileMap {
	/**
	 * Reciprocal of tileSize (42.66667 * 0.0234375 is 1), so render turns map units into pixels at
	 * this rate times the scale.
	 */
	public static float invTileSize = 0.023437498f;
	public static float tileSize = 42.66667f;
	private static float fixedOne = 4096.0f;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private int[][] layers;
	private Timeline[] objects;
	private float time;

	public static TileMap load(int[] src) {
		int pos = 0;
		int magic = src[pos++];
		// Any first value other than 18023 rejects the whole array with null.
		if (magic != 18023) {
			return null;
		}
		TileMap map = new TileMap();
		int version = src[pos++];
		// Only versions above 1 carry the map extent; otherwise the four bounds stay 0.
		if (version > 1) {
			map.minX = src[pos++];
			map.minY = src[pos++];
			map.maxX = src[pos++];
			map.maxY = src[pos++];
		}
		int timelineCount = src[pos++];
		map.objects = new Timeline[timelineCount];
		for (int i = 0; i < map.objects.length; i++) {
			map.objects[i] = Timeline.load((short) src[pos++]);
		}
		int layerCount = src[pos++];
		map.layers = new int[layerCount][];
		for (int j = 0; j < map.layers.length; j++) {
			int tileCount = src[pos++];
			map.layers[j] = new int[tileCount * 13];
			// Version 2 records take their extent from the map-wide bounds, and version 3 stores
			// all 13 values per record. Any other version leaves each record zero-filled and
			// consumes no tile data.
			if (version == 2) {
				// each stored record holds 11 values, the first two of which are not used
				for (int k = 0; k < map.layers[j].length; k += 13) {
					map.layers[j][k + 4] = src[pos + 2];
					map.layers[j][k + 5] = src[pos + 3];
					map.layers[j][k + 6] = src[pos + 4];
					map.layers[j][k + 7] = src[pos + 5];
					map.layers[j][k + 8] = src[pos + 6];
					map.layers[j][k + 9] = src[pos + 7];
					map.layers[j][k + 10] = src[pos + 8];
					map.layers[j][k + 11] = src[pos + 9];
					map.layers[j][k + 12] = src[pos + 10];
					map.layers[j][k + 0] = map.minX;
					map.layers[j][k + 1] = map.minY;
					map.layers[j][k + 2] = map.maxX;
					map.layers[j][k + 3] = map.maxY;
					pos += 11;
				}
				continue;
			}
			if (version == 3) {
				for (int k = 0; k < map.layers[j].length; k++) {
					map.layers[j][k] = src[pos++];
				}
			}
		}
		return map;
	}

	private void setSpritesActive(boolean active) {
		for (int i = 0; i < this.layers.length; i++) {
			int[] layer = this.layers[i];
			for (int j = 0; j < layer.length; j += 13) {
				// Timeline records are skipped because show and hide handle the objects array
				// separately. Particle ids have no 512 flag, so they still pass through the
				// texture bank.
				if ((layer[j + 10] & 512) != 0) continue;
				if (active) {
					TextureBank.ensureLoaded(layer[j + 4]);
					continue;
				}
				TextureBank.unloadTexture(layer[j + 4]);
			}
		}
	}

	public final int getLayerCount() {
		return this.layers.length;
	}

	public final int findTileIndex(int tileId) {
		for (int i = 0; i < this.layers.length; i++) {
			int[] layer = this.layers[i];
			for (int j = 0; j < layer.length; j += 13) {
				if (layer[j + 11] != 1 || (layer[j + 12] & 65535) != tileId) continue;
				// Example: layer 2, record 3 (offset 39) packs to 2 << 16 | 39 = 131111. Offsets
				// must stay below 65536, which limits a layer to 5041 records.
				return (i << 16 | j);
			}
		}
		return -1;
	}

	public final int render(int layerIndex, float offsetX, float offsetY, float cameraX, float cameraY, float rotation, float scale, Bounds bounds) {
		int count = 0;
		if (layerIndex >= 0 && layerIndex < this.layers.length) {
			int[] layer = this.layers[layerIndex];
			float invCameraScale = scale * invTileSize;
			int nearZero = rotation >= -0.0001f && rotation <= 0.0001f ? 1 : 0;
			float cosRot = MathUtil.cosFraction(rotation);
			float sinRot = MathUtil.sinFraction(rotation);
			int i = 0;
			while (i < layer.length) {
				// A record whose stored extent fails any of these comparisons is skipped and not
				// counted. A null bounds draws every record.
				if (bounds != null && (layer[i + 0] > bounds.right || layer[i + 1] < bounds.left || layer[i + 3] < bounds.top || layer[i + 2] > bounds.bottom)) {
					i += 13;
					continue;
				}

				// With scale 1 and cameraX 0, a record at x 4096 lands 96 pixels right of 427, at
				// 523.
				float worldX = (layer[i + 5] - cameraX) * invCameraScale;
				float worldY = (layer[i + 6] - cameraY) * invCameraScale;
				float px = worldX;
				float py = worldY;
				// positions are only rotated when the rotation is not close to zero
				if (nearZero == 0) {
					float rx = worldX * cosRot - worldY * sinRot;
					float ry = worldX * sinRot + worldY * cosRot;
					px = rx;
					py = ry;
				}

				int spriteId = layer[i + 4];
				float centerX = px + 427.0f;
				float centerY = py + 240.0f;
				boolean mirrored = (layer[i + 10] & 256) > 0;
				// Record rotation and scales are 4096-based, so 4096 means 1.0 before the layer's
				// rotation and scale are applied. Alpha 255 maps to 1.0.
				float rot = (float) layer[i + 7] / fixedOne + rotation;
				float alpha = (layer[i + 10] & 255) / 255.0f;
				float scaleX = ((float) layer[i + 8] / fixedOne) * scale;
				float scaleY = ((float) layer[i + 9] / fixedOne) * scale;

				// Flag 512 makes spriteId an index into objects. Three fixed ids draw particle
				// emitters driven by the map's time and the uniform scale, ignoring the record's
				// alpha, mirroring and scales.
				if ((layer[i + 10] & 512) != 0) {
					this.objects[spriteId].drawTransformed(centerX, centerY, mirrored, rot, alpha, scaleX, scaleY);
				} else if (spriteId == 105) {
					ParticleEmitter.drawEmitterScaled(0, this.time, centerX, centerY, rot, scale, scale);
				} else if (spriteId == 104) {
					ParticleEmitter.drawEmitterScaled(1, this.time, centerX, centerY, rot, scale, scale);
				} else if (spriteId == 106) {
					ParticleEmitter.drawEmitterScaled(13, this.time, centerX, centerY, rot, scale, scale);
				} else {
					SpriteDraw.drawSpriteFull(spriteId, centerX, centerY, mirrored, rot, alpha, scaleX, scaleY);
				}
				++count;
				i += 13;
			}
		}
		return count;
	}

	public final void update(float dt) {
		this.time += dt;
		for (int i = 0; i < this.objects.length; i++) {
			// dt is truncated for timelines: a dt of 16.7 adds 16.7 to time but advances each
			// timeline by 16.
			this.objects[i].advance((int) dt);
		}
	}

	public final void setTilePosition(int tileIndex, int x, int y) {
		// A negative index, such as -1 from a failed findTileIndex, is ignored.
		if (tileIndex >= 0) {
			int i = 65535 & tileIndex;
			int[] layer = this.layers[tileIndex >> 16];
			layer[i + 5] = x;
			layer[i + 6] = y;
		}
	}

	public final void show() {
		this.setSpritesActive(true);
		for (int i = 0; i < this.objects.length; ++i) {
			this.objects[i].loadTextures();
		}
	}

	public final void hide() {
		this.setSpritesActive(false);
		for (int i = 0; i < this.objects.length; ++i) {
			this.objects[i].unloadTextures();
		}
	}

	public final int getFirstId() {
		// Requires at least one layer with at least one record; otherwise the array access throws.
		return this.layers[0][4];
	}
}
