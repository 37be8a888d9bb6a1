/*
 * Loads a level's tile map and overlay and draws them around the camera. load first calls unload,
 * then loads sprite range 134, 31, wraps the map in a MapView and hides both maps; unload shows
 * the overlay again and releases the same sprite range. drawBackground draws map cells 0 and 1 and
 * drawForeground draws cell 2, each clipped to a view rectangle. drawScroll draws the overlay's
 * layers offset by the camera's distance from the level origin.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.effects2.LevelLoader;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.world.MapView;
import normal.dk.progressivemedia.world.Rect;
import normal.dk.progressivemedia.world.TileMap;
import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;

public final class Level
{
	public static void drawBackground()
	{
		float originX = Camera.getCameraX() * tileScale;
		float originY = Camera.getCameraY() * tileScale;
		float zoomC = 1.0f / Camera.zoom;
		Rect viewClip = new Rect();
		// The clip spans 240 by 160 on each side of the camera, scaled by the inverse zoom and the
		// tile size; at zoom 2 the half-width shrinks to 120 times tileSize.
		viewClip.left = originX - 240.0f * zoomC * TileMap.tileSize;
		viewClip.right = originX + 240.0f * zoomC * TileMap.tileSize;
		viewClip.top = originY - 160.0f * zoomC * TileMap.tileSize;
		viewClip.bottom = originY + 160.0f * zoomC * TileMap.tileSize;
		mapView.drawCell( 0, originX, originY, Camera.getRotation(), Camera.zoom * zoomFactor, viewClip );
		mapView.drawCell( 1, originX, originY, Camera.getRotation(), Camera.zoom * zoomFactor, viewClip );
	}
	public static void update( float deltaTime )
	{
		if( mapView != null )
		{
			mapView.update( deltaTime );
		}
		if( overlay != null )
		{
			overlay.update( deltaTime );
		}
	}
	public static void load( int level )
	{
		unload();
		SpriteStore.loadRange( 134, 31 );
		TileMap map = TileMap.load( AssetArchive.readIntArray( Stats.getMapId(level) ) );
		mapView = (map == null) ? null : new MapView( map );
		overlay = TileMap.load( AssetArchive.readIntArray( Stats.getOverlayId(level) ) );
		mapView.hide();
		if( overlay != null )
		{
			overlay.hide();
		}
	}
	public static int getTileAt( int i )
	{
		// Returns -1 when no map view was built.
		return (mapView == null) ? -1 : mapView.findCell( i );
	}
	public static void scrollTo( int depth, int x, int y )
	{
		// Multiplying by 1/1024 scales offsets down, so an x of 2048 becomes 2.
		mapView.setCellOffset( depth, (int)(x * 0.0009765625f), (int)(y * 0.0009765625f) );
	}
	public static void drawForeground()
	{
		float originX = Camera.getCameraX() * tileScale;
		float originY = Camera.getCameraY() * tileScale;
		float zoomC = 1.0f / Camera.zoom;
		Rect viewClip = new Rect();
		viewClip.left = originX - 240.0f * zoomC * TileMap.tileSize;
		viewClip.right = originX + 240.0f * zoomC * TileMap.tileSize;
		viewClip.top = originY - 160.0f * zoomC * TileMap.tileSize;
		viewClip.bottom = originY + 160.0f * zoomC * TileMap.tileSize;
		mapView.drawCell( 2, originX, originY, Camera.getRotation(), Camera.zoom * zoomFactor, viewClip );
	}
	public static void unload()
	{
		if( overlay != null )
		{
			overlay.show();
		}
		overlay = null;
		SpriteStore.releaseRange( 134, 31 );
	}
	public static void drawScroll()
	{
		if( overlay != null )
		{
			int count = overlay.getCellCount();
			// Each overlay layer shifts by an equal share of the camera offset: with 4 cells and a
			// one-unit x offset, dx is 64 / 4 = 16, so layers 1 to 3 draw at x 0, 16 and 32, while
			// y moves at half that rate.
			float dx = (Camera.getCameraX() - (LevelLoader.originX >> 17)) * tileScale / count;
			float dy = (Camera.getCameraY() - (LevelLoader.originY >> 17)) * tileScale / count;
			float x = 0;
			float y = 0;
			
			SceneDraw.drawFitScreen( overlay.getFirstCell() );
			
			for( int i = 1; i < count; ++i )
			{
				overlay.drawCells( i, 240.0f, 160.0f, x, y, 0.0f, 1.0f, null );
				x += dx;
				y += dy / 2.0f;
			}
		}
	}
	
	private static MapView mapView;
	private static TileMap overlay;
	private static float zoomFactor = 1.0f;
	private static float tileScale = 64.0f;
}
