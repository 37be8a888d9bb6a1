/*
 * Keeps one shared static camera in 16.16 fixed-point world coordinates, 65536 per unit. It maps
 * world points to a screen centred at 480,270, rotating by the cached cosine and sine and scaling
 * by maxZoom * zoom. moveTowards and pan step the position toward a target through reset, which
 * also sets the angle back to zero and zoom back to 1.
 */
package qhd.dk.progressivemedia.camera;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.game.FrameTimeClamp;
import qhd.game.MathUtil;

public final class Camera {
    /** Quản lý vùng thu phóng, xoay, và tham số hiển thị của camera. */

    private static int cameraX;
    private static int cameraY;
    private static float angle;
    private static float cosAngle;
    private static float sinAngle;
    private static boolean locked = false;
    public static float zoom = 1.0F;
    public static float maxZoom = 1.4999999F;

    public static float getAngle() {
        return angle;
    }

    /**
     * Converts a fixed-point length to pixels with no translation or rotation; for example, 65536
     * at zoom 1 gives (int)1.4999999 = 1.
     */
    public static int toScreenScale(int value) {
        return (int)(maxZoom * zoom * ((float)value / 65536.0F));
    }

    public static void setTarget(int x, int y) {
        reset(x, y, 0.0F);
    }

    private static void reset(int mx, int my, float angle) {
        cameraX = mx;
        cameraY = my;
        Camera.angle = 0.0F;
        cosAngle = MathUtil.cosTurns(0.0F);
        sinAngle = MathUtil.sinTurns(0.0F);
        zoom = 1.0F;
    }

    public static void setLocked(boolean targetLocked) {
        locked = targetLocked;
    }

    public static boolean moveTowards(int targetX, int targetY, boolean respectLock) {
        if (locked && respectLock) {
            return false;
        } else {
            // The cast applies to the frame time before the multiply, so 16.7 gives 16 * 500 =
            // 8000.
            int scroll = (int) FrameTimeClamp.get() * 500;
            int dx = GameMath.interpolateByRatio(cameraX, targetX, scroll) - cameraX;
            // Each axis step is capped at ±1835008, which is 28 world units per call.
            dx = GameMath.clamp(dx, -1835008, 1835008);
            int dy = GameMath.interpolateByRatio(cameraY, targetY, scroll) - cameraY;
            dy = GameMath.clamp(dy, -1835008, 1835008);
            // A step within 13107 (about 0.2 units) becomes zero on that axis.
            if (GameMath.isWithin(dx, 13107)) {
                dx = 0;
            }

            if (GameMath.isWithin(dy, 13107)) {
                dy = 0;
            }

            reset(dx + cameraX, dy + cameraY, 0.0F);
            return GameMath.isNear(cameraX, targetX) && GameMath.isNear(cameraY, targetY);
        }
    }

    public static float getCameraXf() {
        return (float)cameraX / 65536.0F;
    }

    public static boolean pan(int targetX, int targetY) {
        return moveTowards(targetX, targetY, false);
    }

    public static float getCameraYf() {
        return (float)cameraY / 65536.0F;
    }

    public static int worldToScreenX(int _worldX, int _worldY) {
        // At zoom 1 and angle 0, a point 655360 (10 units) right of the camera gives
        // (int)14.999999 = 14, plus 480 = 494; the float variant gives 494.999999.
        return (int)(maxZoom * zoom * ((float)(_worldX - cameraX) / 65536.0F * cosAngle - (float)(_worldY - cameraY) / 65536.0F * sinAngle)) + 480;
    }

    public static float worldToScreenXf(int _worldX, int _worldY) {
        return 480.0F + maxZoom * zoom * ((float)(_worldX - cameraX) / 65536.0F * cosAngle - (float)(_worldY - cameraY) / 65536.0F * sinAngle);
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    public static int worldToScreenY(int _worldX, int _worldY) {
        return (int)(maxZoom * zoom * ((float)(_worldY - cameraY) / 65536.0F * cosAngle + (float)(_worldX - cameraX) / 65536.0F * sinAngle)) + 270;
    }

    public static float getZoom() {
        return zoom;
    }

    public static float worldToScreenYf(int _worldX, int _worldY) {
        return 270.0F + maxZoom * zoom * ((float)(_worldY - cameraY) / 65536.0F * cosAngle + (float)(_worldX - cameraX) / 65536.0F * sinAngle);
    }

    public static int getScale() {
        // 17694720 is 270 * 65536, so this is the fixed-point world distance from the screen
        // centre to its top edge at the current zoom.
        return (int)(17694720.0F / (maxZoom * zoom));
    }
}
