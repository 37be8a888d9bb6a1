/*
 * Loads, updates and draws the scene's sprite layers around the camera. load clears the old
 * overlay, loads the texture range and builds the background handle and overlay group from the
 * scene's bundle files. drawBackground then draws layers 0 and 1 of the background handle and
 * drawOverlayFrame draws its layer 2, each culled to a box around the camera. drawScroll draws the
 * overlay frames as parallax strips. All state is static, so one scene exists at a time, and the
 * methods that use background need load to have run.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.camera.Bounds;
import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.camera.SpriteGroup;
import qhd.dk.progressivemedia.camera.SpriteHandle;
import qhd.dk.progressivemedia.game2.LevelLoader;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;

public final class SceneRenderer {

    private static SpriteHandle background;
    private static SpriteGroup overlay;
    private static float scale = 1.0f;
    /**
     * Converts camera coordinates to pixels; a camera x of 2.5 gives a draw position of 160.
     */
    private static float tileSize = 64.0f;

    /**
     * Draws background layers 0 and 1.
     */
    public static void drawBackground() {
        float px = Camera.getCameraXf() * tileSize;
        float py = Camera.getCameraYf() * tileSize;
        float invZoom = 1.0f / Camera.zoom;
        
        // View area around the camera
        Bounds cull = new Bounds(); 
        // Half-extents are 480 by 270 divided by zoom, times lineHeight; at zoom 2 that is 240 by
        // 135 before the lineHeight factor.
        cull.left   = px - (invZoom * 480) * SpriteGroup.lineHeight;
        cull.right  = px + (invZoom * 480) * SpriteGroup.lineHeight;
        cull.top    = py - (invZoom * 270) * SpriteGroup.lineHeight;
        cull.bottom = py + (invZoom * 270) * SpriteGroup.lineHeight;
        
        background.drawAt(0, px, py, Camera.getAngle(), Camera.zoom * scale, cull);
        background.drawAt(1, px, py, Camera.getAngle(), Camera.zoom * scale, cull);
    }

    public static void update(float elapsed) {
        if (background != null) {
            background.update(elapsed);
        }
        if (overlay != null) {
            overlay.update(elapsed);
        }
    }

    public static void load(int sceneIndex) {
        // Hides and clears the previous overlay and releases the texture range before loading it
        // again.
        unload();
        TextureManager.loadRange(134, 31);
        SpriteGroup group = SpriteGroup.load(BundleFile.loadIntArray(StatTable.getSceneFile(sceneIndex)));
        // The group is wrapped in a handle only when it loaded; otherwise background is null,
        // which sampleLayer reports as -1.
        background = (group == null) ? null : new SpriteHandle(group);
        overlay = SpriteGroup.load(BundleFile.loadIntArray(StatTable.getOverlayFile(sceneIndex)));
        background.show();
        if (overlay != null) {
            overlay.show();
        }
    }

    public static void setOffset(int spriteId, int dx, int dy) {
        // 0.0009765625 is 1/1024, so dx 2048 becomes an offset of 2, and the int cast truncates
        // toward zero.
        float scale = 0.0009765625f;
        background.setOffset(spriteId, (int) (dx * scale), (int) (dy * scale));
    }

    // Find the sprite instance for a given id in the scene sprite set
    public static int sampleLayer(int spriteId) {
        if (background == null) {
            return -1;
        }
        int result = background.findSprite(spriteId);
        return result;
    }

    public static void drawOverlayFrame() {
        float px = Camera.getCameraXf() * tileSize;
        float py = Camera.getCameraYf() * tileSize;
        float invZoom = 1.0f / Camera.zoom;
        
        // View area around the camera
        Bounds cull = new Bounds();
        cull.left   = px - (invZoom * 480) * SpriteGroup.lineHeight;
        cull.right  = px + (invZoom * 480) * SpriteGroup.lineHeight;
        cull.top    = py - (invZoom * 270) * SpriteGroup.lineHeight;
        cull.bottom = py + (invZoom * 270) * SpriteGroup.lineHeight;
        
        background.drawAt(2, px, py, Camera.getAngle(), Camera.zoom * scale, cull);
    }

    public static void unload() {
        // Only the overlay is hidden and cleared; background keeps its handle until the next load
        // replaces it.
        if (overlay != null) {
            overlay.hide();
        }
        overlay = null;
        TextureManager.unloadRange(134, 31);
    }

    public static void drawScroll() {
        if (overlay == null) {
            return;
        }
        int count = overlay.getFrameCount();
        // extentX >> 17 is half the extent with the 16 fraction bits dropped. The camera's
        // distance from that point, in pixels, is split evenly across the frames.
        float xOffset = ((Camera.getCameraXf() - (LevelLoader.extentX >> 17)) * tileSize) / count;
        float yOffset = ((Camera.getCameraYf() - (LevelLoader.extentY >> 17)) * tileSize) / count;
        GameMath.drawFitted(overlay.getFirstId());
        float yPos = 0.0f;
        float xPos = 0.0f;
        // Frame 0 is drawn fitted as the backdrop. Each later frame moves by one more xOffset and
        // half a yOffset, so with count 4 and xOffset 10, frames 1 to 3 sit at x 0, 10 and 20.
        for (int i = 1; i < count; i++) {
            overlay.draw(i, 480.0f, 270.0f, xPos, yPos, 0.0f, 1.0f, null);
            yPos += yOffset / 2.0f;
            xPos += xOffset;
        }
    }
}
