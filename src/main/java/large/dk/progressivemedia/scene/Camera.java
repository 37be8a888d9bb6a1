/*
 * approach and moveTo step the 16.16 view centre toward a target each frame. The worldToScreen
 * methods subtract that centre, rotate by the cached cos and sin, multiply by maxScale * scale and
 * add the screen centre (400, 240). Every view change passes through resetView, which also sets
 * rotation to zero and scale back to 1.
 */
package large.dk.progressivemedia.scene;

import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.dk.progressivemedia.game.OverlayPainter;

/**
 * Static 2D game camera.
 *
 * <p>
 * Tracks position, rotation and zoom, and maps fixed-point world coordinates to screen coordinates.
 * </p>
 */
public final class Camera {
	private static int viewX;
	private static int viewY;
	private static float angle;
	private static float cosAngle;
	private static float sinAngle;
	private static boolean locked = false;
	public static float scale = 1.0F;
	public static float maxScale = 1.4999999F;

	public static float getAngle() {
		return angle;
	}

	/**
	 * Converts a 16.16 length to pixels, truncating: 2 << 16 at scale 1 gives 2.9999998, so 2.
	 */
	public static int scaleLength(int length) {
		return (int) (maxScale * scale * (length / 65536f));
	}

	public static void setView(int x, int y) {
		resetView(x, y, 0);
	}

	private static void resetView(int x, int y, float targetAngle) {
		viewX = x;
		viewY = y;
		angle = 0;
		cosAngle = MathUtil.cos(0);
		sinAngle = MathUtil.sin(0);
		scale = 1.0f;
	}

	public static void setLocked(boolean val) {
		locked = val;
	}

	public static boolean approach(int x, int y, boolean ignoreLock) {
		// moveTo passes false, so it moves even when locked.
		if (locked && ignoreLock) {
			return false;
		}

		// Each step is clamped to 28 whole units per axis, and tiny steps are then zeroed.
		int difX = OverlayPainter.clamp(OverlayPainter.lerpFixed(viewX, x, (int) FrameTimer.tick() * 500) - viewX, -28 << 16, 28 << 16);
		int difY = OverlayPainter.clamp(OverlayPainter.lerpFixed(viewY, y, (int) FrameTimer.tick() * 500) - viewY, -28 << 16, 28 << 16);

		if (OverlayPainter.isWithin(difX, 13107)) {
			difX = 0;
		}
		if (OverlayPainter.isWithin(difY, 13107)) {
			difY = 0;
		}

		resetView(viewX + difX, viewY + difY, 0);

		return OverlayPainter.isNear(viewX, x) && OverlayPainter.isNear(viewY, y);
	}

	public static float getX() {
		return viewX / 65536.0f;
	}

	public static boolean moveTo(int x, int y) {
		return approach(x, y, false);
	}

	public static float getY() {
		return viewY / 65536.0f;
	}

	public static int getFixedX() {
		return viewX;
	}

	public static int getFixedY() {
		return viewY;
	}

	public static int worldToScreenX(int worldX, int worldY) {
		// With angle 0 and scale 1, a point 10 units right of the view gives 14.999999, truncated
		// to 14, so x is 414.
		return (int) (maxScale * scale * (((worldX - viewX) / 65536.0f * cosAngle) - (worldY - viewY) / 65536.0f * sinAngle)) + 400;
	}

	public static float worldToScreenXExact(int worldX, int worldY) {
		return 400 + maxScale * scale * (((worldX - viewX) / 65536.0f * cosAngle) - (worldY - viewY) / 65536.0f * sinAngle);
	}

	public static int worldToScreenY(int worldX, int worldY) {
		return (int) (maxScale * scale * (((worldY - viewY) / 65536.0f * cosAngle) + ((worldX - viewX) / 65536.0f * sinAngle))) + 240;
	}

	public static float getScale() {
		return scale;
	}

	public static float worldToScreenYExact(int worldX, int worldY) {
		return 240 + maxScale * scale * (((worldY - viewY) / 65536.0f * cosAngle) + ((worldX - viewX) / 65536.0f * sinAngle));
	}

	public static int getZoomLimit() {
		// 1.572864E07 is 240 * 65536, so this is the 16.16 world distance that maps to 240 screen
		// pixels at the current zoom.
		return (int) (1.572864E07F / (maxScale * scale));
	}
}
