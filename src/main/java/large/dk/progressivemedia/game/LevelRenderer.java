/*
 * Draws the current level's sprite instance and a layered backdrop around the camera. load
 * replaces both from model ids given by Stats and calls SpriteSheet.loadRange(134, 31). unload
 * hides the backdrop and releases that same range. drawFrame renders layers 0 and 1 and
 * drawOverlay renders layer 2, each culled to a box around the camera, while drawScroll paints the
 * backdrop groups with parallax offsets. update advances both animations each frame.
 */
package large.dk.progressivemedia.game;

import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.scene.Bounds;
import large.dk.progressivemedia.scene.Camera;
import large.dk.progressivemedia.scene.SpriteInstance;
import large.dk.progressivemedia.scene.SpriteModel;

public final class LevelRenderer {
    private static SpriteInstance currentLevel;
    private static SpriteModel backdrop;
    private static float baseScale = 1.0f;
    private static float cellSize = 64.0f;

    public static void drawFrame() {
        // Camera cells are scaled by cellSize 64 into world units. The cull box reaches 400 across
        // and 240 up and down from the centre, widened as Camera.scale shrinks and multiplied by
        // depthScale. At scale 0.5 with depthScale 1, left is wx - 800.
        float wx = Camera.getX() * cellSize;
        float wy = Camera.getY() * cellSize;
        float invScale = 1.0f / Camera.scale;
        Bounds bounds = new Bounds();
        bounds.left = wx - ((400.0f * invScale) * SpriteModel.depthScale);
        bounds.right = wx + (400.0f * invScale * SpriteModel.depthScale);
        bounds.top = wy - ((240.0f * invScale) * SpriteModel.depthScale);
        bounds.bottom = wy + (240.0f * invScale * SpriteModel.depthScale);
        currentLevel.render(0, wx, wy, Camera.getAngle(), Camera.scale * baseScale, bounds);
        currentLevel.render(1, wx, wy, Camera.getAngle(), Camera.scale * baseScale, bounds);
    }

    public static void update(float dt) {
        if (currentLevel != null) currentLevel.advance(dt);
        if (backdrop != null) backdrop.advance(dt);
    }

    public static void load(int entityIndex) {
        // Releases the previous backdrop and sheet range before loading again, so repeated loads
        // do not stack sheets.
        unload();
        large.dk.progressivemedia.rflib.texture.SpriteSheet.loadRange(134, 31);
        SpriteModel spriteModel = SpriteModel.fromArray(large.dk.progressivemedia.rflib.storage.BfcFile.readIntArray(Stats.getLevelModelId(entityIndex)));
        // A missing level model leaves currentLevel null, so getState returns -1 and update skips
        // the level.
        currentLevel = spriteModel == null ? null : new SpriteInstance(spriteModel);
        backdrop = SpriteModel.fromArray(large.dk.progressivemedia.rflib.storage.BfcFile.readIntArray(Stats.getBackdropModelId(entityIndex)));
        currentLevel.show();
        if (backdrop != null) backdrop.show();
    }

    public static void setOffset(int animIndex, int x, int y) {
        // Coordinates are divided by 1024 (0.0009765625) and truncated; an x of 5000 gives 4.
        currentLevel.setPiecePosition(animIndex, (int) (x * 0.0009765625f), (int) (y * 0.0009765625f));
    }

    public static int getState(int animIndex) {
        return currentLevel == null ? -1 : currentLevel.findPiece(animIndex);
    }

    public static void drawOverlay() {
        float wx = Camera.getX() * cellSize;
        float wy = Camera.getY() * cellSize;
        float invScale = 1.0f / Camera.scale;
        Bounds bounds = new Bounds();
        bounds.left = wx - ((400.0f * invScale) * SpriteModel.depthScale);
        bounds.right = wx + (400.0f * invScale * SpriteModel.depthScale);
        bounds.top = wy - ((240.0f * invScale) * SpriteModel.depthScale);
        bounds.bottom = wy + (240.0f * invScale * SpriteModel.depthScale);
        currentLevel.render(2, wx, wy, Camera.getAngle(), Camera.scale * baseScale, bounds);
    }

    public static void unload() {
        if (backdrop != null) backdrop.hide();
        backdrop = null;
        large.dk.progressivemedia.rflib.texture.SpriteSheet.unloadRange(134, 31);
    }

    public static void drawScroll() {
        if (backdrop == null) return;
        float deltaX;
        float deltaY;
        int groupCount = backdrop.getGroupCount();
        // Each offset is the camera's distance from the start point (Config.startX shifted right
        // by 17), in world units, divided by the group count. With 4 groups and the camera 2 cells
        // right, offsetX is 128 / 4 = 32.
        float offsetX = ((Camera.getX() - (Config.startX >> 17)) * cellSize) / groupCount;
        float offsetY = ((Camera.getY() - (Config.startY >> 17)) * cellSize) / groupCount;
        // Group 0 is drawn fitted to the screen. Group i then receives (i - 1) times offsetX and
        // (i - 1) times half of offsetY as its fourth and fifth render arguments.
        OverlayPainter.drawFitted(backdrop.getFirstId());
        deltaX = 0.0f;
        deltaY = 0.0f;
        int i = 1;
        while (i < groupCount) {
            backdrop.render(i, 400.0f, 240.0f, deltaY, deltaX, 0.0f, 1.0f, null);
            i++;
            deltaX += offsetY / 2.0f;
            deltaY += offsetX;
        }
    }
}
