/*
 * Thin wrapper that forwards each call to the TileMap given to its constructor. render passes x
 * and y as the map's camera position, with 427 and 240 as offsets.
 */
package zallavel.dk.progressivemedia.scene;

public final class TileMapView {
	private TileMap map;

	public TileMapView() {
	}

	public TileMapView(TileMap map) {
		this.map = map;
	}

	public final int findTileIndex(int id) {
		return this.map.findTileIndex(id);
	}

	public final int render(int pass, float x, float y, float rotation, float scale, Bounds bounds) {
		return this.map.render(pass, 427.0f, 240.0f, x, y, rotation, scale, bounds);
	}

	public final void show() {
		this.map.show();
	}

	public final void update(float dt) {
		this.map.update(dt);
	}

	public final void setTilePosition(int id, int x, int y) {
		this.map.setTilePosition(id, x, y);
	}
}
