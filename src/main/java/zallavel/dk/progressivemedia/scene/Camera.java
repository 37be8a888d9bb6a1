/*
 * Static camera that keeps a 16.16 fixed-point position (65536 per world unit) and maps world
 * points to screen pixels, so that the camera's own position lands on (427, 240). jumpTo and
 * moveToward both go through setPosition. Each move resets the angle and the scale.
 */
package zallavel.dk.progressivemedia.scene;

import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.render.MathUtil;
import zallavel.render.FrameSpeed;

public final class Camera {
    private static int fixedX;
    private static int fixedY;
    private static float zoomVelocity;
    private static float cosAngle;
    private static float sinAngle;
    private static boolean locked = false;
    public static float scale = 1.0f;
    public static float zoomFactor = 1.4999999f;

    public static float getZoomVelocity() {
        return zoomVelocity;
    }

    /**
     * Converts a fixed-point length to pixels. With the default zoom, 65536 gives 1.4999999, which
     * truncates to 1.
     */
    public static int scaleToPixels(int length) {
        return (int) (Camera.zoomFactor * Camera.scale * (length / 65536.0f));
    }

    public static void setLocked(boolean locked) {
        Camera.locked = locked;
    }

    public static void jumpTo(int x, int y) {
        setPosition(x, y, 0.0f);
    }

    /**
     * Moves part way toward (x, y) and returns true once both axes are near the target. When
     * locked and obeyLock is true, it neither moves nor reports arrival.
     */
    public static boolean moveToward(int x, int y, boolean obeyLock) {
        boolean arrived;
        if (locked && obeyLock) {
            arrived = false;
        } else {
            // The cast applies to FrameSpeed.get() alone, so a speed of 16.7 passes 16 * 500 =
            // 8000. The step is then clamped to 1835008, which is 28 world units, in either
            // direction.
            int stepX = GameUtil.clamp(GameUtil.interpolateInt(Camera.fixedX, x, (int) FrameSpeed.get() * 500) - Camera.fixedX, -1835008, 1835008);
            int stepY = GameUtil.clamp(GameUtil.interpolateInt(Camera.fixedY, y, (int) FrameSpeed.get() * 500) - Camera.fixedY, -1835008, 1835008);
            // Steps within 13107, about 0.2 units, are dropped so the camera stops creeping once
            // it is close.
            if (GameUtil.isWithin(stepX, 13107)) {
                stepX = 0;
            }
            if (GameUtil.isWithin(stepY, 13107)) {
                stepY = 0;
            }
            setPosition(stepX + Camera.fixedX, stepY + Camera.fixedY, 0.0f);
            arrived = (GameUtil.isNear(Camera.fixedX, x) && GameUtil.isNear(Camera.fixedY, y));
        }
        return arrived;
    }

    /**
     * This ignores the lock, because it passes obeyLock = false.
     */
    public static boolean tryMoveTo(int x, int y) {
        return moveToward(x, y, false);
    }

    public static float getX() {
        return Camera.fixedX / 65536.0f;
    }

    public static float getY() {
        return Camera.fixedY / 65536.0f;
    }

    public static int getFixedX() {
        return Camera.fixedX;
    }

    public static int getFixedY() {
        return Camera.fixedY;
    }

    public static float getScale() {
        return Camera.scale;
    }

    /**
     * Fixed-point world length that covers 240 pixels at the current zoom. At zoom 1.4999999 and
     * scale 1 this is 10485760, about 160 units.
     */
    public static int getTileSpan() {
        return (int) (15728640.0f / (Camera.zoomFactor * Camera.scale));
    }

    /**
     * The result is truncated toward zero before 427 is added. A point one unit right of the
     * camera at zero angle gives 428, while worldToScreenXFloat gives about 428.5.
     */
    public static int worldToScreenX(int x, int y) {
        return (int) (Camera.zoomFactor * Camera.scale * ((x - Camera.fixedX) / 65536.0f * Camera.cosAngle - (y - Camera.fixedY) / 65536.0f * Camera.sinAngle)) + 427;
    }

    public static float worldToScreenXFloat(int x, int y) {
        return 427.0f + Camera.zoomFactor * Camera.scale * ((x - Camera.fixedX) / 65536.0f * Camera.cosAngle - (y - Camera.fixedY) / 65536.0f * Camera.sinAngle);
    }

    public static int worldToScreenY(int x, int y) {
        return (int) (Camera.zoomFactor * Camera.scale * ((y - Camera.fixedY) / 65536.0f * Camera.cosAngle + (x - Camera.fixedX) / 65536.0f * Camera.sinAngle)) + 240;
    }

    public static float worldToScreenYFloat(int x, int y) {
        return 240.0f + Camera.zoomFactor * Camera.scale * ((y - Camera.fixedY) / 65536.0f * Camera.cosAngle + (x - Camera.fixedX) / 65536.0f * Camera.sinAngle);
    }

    /**
     * Velocity is set to 0, the angle to the 0.0 fraction and scale to 1 on every call. A scale
     * written to the public field therefore lasts only until the next jumpTo or moveToward.
     */
    private static void setPosition(int fixedX, int fixedY, float zoomVelocity) {
        Camera.fixedX = fixedX;
        Camera.fixedY = fixedY;
        Camera.zoomVelocity = 0.0f;
        Camera.cosAngle = MathUtil.cosFraction(0.0f);
        Camera.sinAngle = MathUtil.sinFraction(0.0f);
        Camera.scale = 1.0f;
    }
}
