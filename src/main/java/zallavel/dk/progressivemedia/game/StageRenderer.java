/*
 * Owns the current level's tiled background view and optional overlay map, loads them from
 * level-specific data, and draws them relative to the Camera. loadLevel must come before the draw
 * and scroll calls, which use backgroundLayer without a null check. update and getLayerValue
 * tolerate absent maps. Background layers 0 and 1 and layer 2 are drawn in separate passes, and
 * the overlay is drawn as offset parallax layers.
 */
package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.scene.Bounds;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.dk.progressivemedia.scene.TileMap;
import zallavel.dk.progressivemedia.scene.TileMapView;
import zallavel.dk.progressivemedia.ai.steering.LevelLoader;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;

public final class StageRenderer {
	private static TileMapView backgroundLayer;
	private static TileMap overlay;
	private static float scaleFactor = 1.0F;
	private static float tileSize = 64.0F;

	public static void drawTiles() {
		// Converts the camera position to pixels at 64 per unit. The culling rectangle uses 427 by
		// 240 half-extents, divided by Camera.scale and multiplied by TileMap.tileSize, so at
		// scale 2 the half-width is 213.5 tile sizes.
		float x = Camera.getX() * tileSize;
		float y = Camera.getY() * tileSize;
		float baseHalfW = 427.0F;
		float baseHalfH = 240.0F;
		float invScale = 1.0F / Camera.scale;
		Bounds wh = new Bounds();
		wh.left = x - invScale * baseHalfW * TileMap.tileSize;
		wh.right = x + invScale * baseHalfW * TileMap.tileSize;
		wh.top = y - invScale * baseHalfH * TileMap.tileSize;
		wh.bottom = y + invScale * baseHalfH * TileMap.tileSize;
		backgroundLayer.render(0, x, y, Camera.getZoomVelocity(), Camera.scale * scaleFactor, wh);
		backgroundLayer.render(1, x, y, Camera.getZoomVelocity(), Camera.scale * scaleFactor, wh);
	}

	public static void update(float dt) {
		if (backgroundLayer != null) {
			backgroundLayer.update(dt);
		}

		if (overlay != null) {
			overlay.update(dt);
		}
	}

	public static void loadLevel(int levelId) {
		// Releases the previous overlay and the texture range of 31 entries starting at 134 before
		// reloading; backgroundLayer is replaced only below.
		unloadLevel();
		TextureBank.ensureLoadedRange(134, 31);
		// Background data comes from the level's getSpeedStat entry and overlay data from
		// getRangeStat; a null background map leaves backgroundLayer null.
		TileMap bg = TileMap.load(BfcFile.readIntArray(UnitStats.getSpeedStat(levelId)));
		backgroundLayer = bg == null ? null : new TileMapView(bg);
		overlay = TileMap.load(BfcFile.readIntArray(UnitStats.getRangeStat(levelId)));
		backgroundLayer.show();
		if (overlay != null) {
			overlay.show();
		}
	}

	public static void scrollTo(int layer, int x, int y) {
		// 0.0009765625 is 1/1024, so an x of 2048 selects tile column 2.
		backgroundLayer.setTilePosition(layer, (int) (x * 0.0009765625F), (int) (y * 0.0009765625F));
	}

	public static int getLayerValue(int index) {
		// Returns -1 when no background is loaded.
		return backgroundLayer == null ? -1 : backgroundLayer.findTileIndex(index);
	}

	public static void drawTilesAlt() {
		float x = Camera.getX() * tileSize;
		float y = Camera.getY() * tileSize;
		float baseHalfW = 427.0F;
		float baseHalfH = 240.0F;
		float invScale = 1.0F / Camera.scale;
		Bounds wh = new Bounds();
		wh.left = x - invScale * baseHalfW * TileMap.tileSize;
		wh.right = x + invScale * baseHalfW * TileMap.tileSize;
		wh.top = y - invScale * baseHalfH * TileMap.tileSize;
		wh.bottom = y + invScale * baseHalfH * TileMap.tileSize;
		// Draws only layer 2, using the same culling rectangle as drawTiles.
		backgroundLayer.render(2, x, y, Camera.getZoomVelocity(), Camera.scale * scaleFactor, wh);
	}

	public static void unloadLevel() {
		if (overlay != null) {
			overlay.hide();
		}

		overlay = null;
		TextureBank.unloadRange(134, 31);
	}

	public static void drawOverlayItems() {
		if (overlay != null) {
			int layers = overlay.getLayerCount();
			// Shifting the 16.16 player offset right by 17 halves it in whole units. The camera
			// offset is then divided across the layer count.
			float x = (Camera.getX() - (LevelLoader.playerShiftX >> 17)) * tileSize / layers;
			float y = (Camera.getY() - (LevelLoader.playerShiftY >> 17)) * tileSize / layers;
			GameUtil.drawFitted(overlay.getFirstId());
			int i = 1;
			float parallaxY = 0.0F;

			// Layer i is drawn at ((i-1)·x, (i-1)·y/2), so later layers shift further and vertical
			// parallax is halved. The first id is drawn fitted, with no offset.
			for (float parallaxX = 0.0F; i < layers; parallaxY = y / 2.0F + parallaxY) {
				overlay.render(i, 427.0F, 240.0F, parallaxX, parallaxY, 0.0F, 1.0F, null);
				++i;
				parallaxX += x;
			}
		}
	}
}
