/*
 * Draws and animates the per-level background. loadLevel first unloads, then loads texture range
 * 134/31. It builds the backdrop handle and the overlay sprite from archive arrays chosen by
 * UnitStats for the level. drawBackdrop draws backdrop layers 0 and 1, and drawOverlay draws layer
 * 2, each clipped to a box centred on the camera. animateScroll draws the overlay frames spread
 * between the level origin and the camera. update advances both sprites. The draw and scroll
 * methods dereference backdrop directly, so loadLevel must run first.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.dk.progressivemedia.entity.LevelLoader;
import xlarge.dk.progressivemedia.effects.motion.Bounds;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.effects.motion.Sprite;
import xlarge.dk.progressivemedia.effects.motion.SpriteHandle;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

public final class SceneRenderer {
    private static SpriteHandle backdrop;
    private static Sprite overlay;
    private static float baseScale = 1.0F;
    private static float tileSize = 64.0F;

    public static void drawBackdrop() {
        // Camera coordinates are multiplied by tileSize (64) to reach the units that draw and
        // Bounds use.
        float cameraX = Camera.getX() * tileSize;
        float cameraY = Camera.getY() * tileSize;
        float scale = 1.0F / Camera.scale;
        Bounds bounds = new Bounds();
        // The clip box spans 640 by 376 either side of the camera, scaled by unitSize and the
        // inverse zoom. At Camera.scale 2 and unitSize 1 it reaches 320 horizontally and 188
        // vertically.
        bounds.left = cameraX - scale * 640.0F * Sprite.unitSize;
        bounds.right = scale * 640.0F * Sprite.unitSize + cameraX;
        bounds.top = cameraY - scale * 376.0F * Sprite.unitSize;
        bounds.bottom = scale * 376.0F * Sprite.unitSize + cameraY;
        backdrop.draw(0, cameraX, cameraY, Camera.getRotation(), Camera.scale * baseScale, bounds);
        backdrop.draw(1, cameraX, cameraY, Camera.getRotation(), Camera.scale * baseScale, bounds);
    }

    public static void update(float deltaTime) {
        if (backdrop != null) {
            backdrop.update(deltaTime);
        }
        if (overlay != null) {
            overlay.update(deltaTime);
        }
    }

    public static void loadLevel(int level) {
        // Unloading first hides the previous overlay and frees the texture range before the same
        // range is loaded again.
        unloadLevel();
        TextureManager.loadRange(134, 31);
        Sprite s = Sprite.load(AssetArchive.readIntArray(UnitStats.getSpeed(level)));
        // backdrop is replaced here and not in unloadLevel, so it keeps the previous level's
        // handle until the next load.
        backdrop = s == null ? null : new SpriteHandle(s);
        overlay = Sprite.load(AssetArchive.readIntArray(UnitStats.getRange(level)));
        backdrop.show();
        if (overlay != null) {
            overlay.show();
        }
    }

    // Coordinates are scaled down by 1/1024.
    public static void scrollTo(int layer, int x, int y) {
        // Truncation drops the remainder, so 5000 becomes 4.
        backdrop.setFrameOffset(layer, (int)(x * 9.765625E-4F), (int)(y * 9.765625E-4F));
    }

    public static int getFrameFor(int layer) {
        // Returns -1 when no backdrop has been built.
        return backdrop == null ? -1 : backdrop.findFrame(layer);
    }

    public static void drawOverlay() {
        float cameraX = Camera.getX() * tileSize;
        float cameraY = Camera.getY() * tileSize;
        float scale = 1.0F / Camera.scale;
        Bounds clipRect = new Bounds();
        clipRect.left = cameraX - scale * 640.0F * Sprite.unitSize;
        clipRect.right = scale * 640.0F * Sprite.unitSize + cameraX;
        clipRect.top = cameraY - scale * 376.0F * Sprite.unitSize;
        clipRect.bottom = scale * 376.0F * Sprite.unitSize + cameraY;
        backdrop.draw(2, cameraX, cameraY, Camera.getRotation(), Camera.scale * baseScale, clipRect);
    }

    public static void unloadLevel() {
        if (overlay != null) {
            overlay.hide();
        }
        overlay = null;
        // The texture range matches the one loaded in loadLevel, and the backdrop handle is left
        // in place.
        TextureManager.unloadRange(134, 31);
    }

    public static void animateScroll() {
        if (overlay != null) {
            int frameCount = overlay.getFrameCount();
            // Each step is the camera's distance from the level origin (origin shifted right by
            // 17), in tile units, divided by the frame count.
            float stepX = (Camera.getX() - (LevelLoader.originX >> 17)) * tileSize / frameCount;
            float stepY = (Camera.getY() - (LevelLoader.originY >> 17)) * tileSize / frameCount;
            // Frame 0 is drawn fitted through BackgroundTiler, and the loop starts at frame 1.
            BackgroundTiler.drawFitted(overlay.getFirstId());
            int frame = 1;
            float y = 0f;
            float x = 0f;
            while (frame < frameCount) {
                overlay.draw(frame, 640.0F, 376.0F, x, y, 0.0F, 1.0F, null);
                frame++;
                // Frame k lands at (k-1)·stepX horizontally and (k-1)·stepY/2 vertically, so
                // vertical spread is half the horizontal.
                y = stepY / 2.0F + y;
                x += stepX;
            }
        }
    }
}
