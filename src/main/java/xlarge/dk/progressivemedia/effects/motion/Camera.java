/*
 * Keeps one shared static view for every caller: an origin, a rotation held as a cached cosine and
 * sine, and a zoom of baseScale times scale. The toScreen methods subtract the origin, rotate by
 * the cached pair, multiply by the zoom and add the centre offset. The int forms truncate before
 * adding the centre, while the float forms keep fractions. scrollTowards moves the origin toward a
 * target by a capped step per call and reports arrival, while setOrigin jumps at once; both go
 * through resetView.
 */
package xlarge.dk.progressivemedia.effects.motion;

import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.dk.progressivemedia.game.BackgroundTiler;

// World coordinates are 16.16 fixed point; the screen centre is (640, 376).
public final class Camera
{
	private static int originX;
	private static int originY;
	private static float rotation;
	private static float cosine;
	private static float sine;
	/**
	 * When true, scrollTowards called with moving set leaves the origin untouched and reports not
	 * settled.
	 */
	private static boolean locked = false;
	/**
	 * Zoom multiplier on top of baseScale; resetView puts it back to 1.0 on every origin change.
	 */
	public static float scale = 1.0F;
	public static float baseScale = 2.0F;

	public static float getRotation() {
		return rotation;
	}

	/**
	 * Converts a 16.16 length to screen pixels with the current zoom but no origin or rotation,
	 * e.g. 5*65536 at zoom 2 gives 10.
	 */
	public static int scaleToScreen(int factor) {
		return (int) (baseScale * scale * (factor / 65536.0F));
	}

	public static void setOrigin(int x, int y) {
		resetView(x, y, 0.0F);
	}

	/**
	 * Every origin change, including each scroll step, also sets rotation to 0 and scale to 1.0
	 * here.
	 */
	private static void resetView(int x, int y, float rot) {
		originX = x;
		originY = y;
		rotation = 0.0F;
		cosine = MathUtil.cosTurns(0.0F);
		sine = MathUtil.sinTurns(0.0F);
		scale = 1.0F;
	}

	public static void setLocked(boolean l) {
		locked = l;
	}

	public static boolean scrollTowards(int targetX, int targetY, boolean moving) {
		boolean settled;
		if ((!locked) || (!moving)) {
			int dx = originX;
			int delta = BackgroundTiler.interpolate(originX, targetX, (int) FrameSpeed.getFrameSpeed() * 500);
			delta -= dx;
			// Caps each step at ±1835008, which is 28 world units in 16.16.
			delta = BackgroundTiler.clamp(delta, -1835008, 1835008);
			// A step that isWithin reports inside 13107 (about 0.2 units) is dropped, so the
			// origin does not creep by tiny amounts.
			dx += (BackgroundTiler.isWithin(delta, 13107) ? 0 : delta);
			int dy = originY;
			delta = BackgroundTiler.interpolate(originY, targetY, (int) FrameSpeed.getFrameSpeed() * 500);
			delta -= dy;
			delta = BackgroundTiler.clamp(delta, -1835008, 1835008);
			dy += (BackgroundTiler.isWithin(delta, 13107) ? 0 : delta);
			resetView(dx, dy, 0.0F);
			// Arrival is judged on the new origin, so the call that makes the last step can
			// already return true.
			settled = (BackgroundTiler.isNear(originX, targetX)) && (BackgroundTiler.isNear(originY, targetY));
		} else {
			settled = false;
		}
		return settled;
	}

	public static float getX() {
		return originX / 65536.0F;
	}

	public static boolean scrollTo(int x, int y) {
		return scrollTowards(x, y, false);
	}

	public static float getY() {
		return originY / 65536.0F;
	}

	/**
	 * Example at zoom 2 with cosine 1 and sine 0: a point ten units right of the origin gives 20 +
	 * 640 = 660; the cast truncates before the centre is added.
	 */
	public static int toScreenX(int wx, int wy) {
		int sx = (int) (baseScale * scale * ((wx - originX) / 65536.0F * cosine - (wy - originY) / 65536.0F * sine));
		sx += 640;
		return sx;
	}

	public static float toScreenXf(int wx, int wy) {
		float sx = baseScale * scale * ((wx - originX) / 65536.0F * cosine - (wy - originY) / 65536.0F * sine);
		sx += 640.0F;
		return sx;
	}

	public static int getOriginX() {
		return originX;
	}

	public static int getOriginY() {
		return originY;
	}

	public static int toScreenY(int wx, int wy) {
		int sy = (int) (baseScale * scale * ((wy - originY) / 65536.0F * cosine + (wx - originX) / 65536.0F * sine));
		sy += 376;
		return sy;
	}

	public static float getScale() {
		return scale;
	}

	public static float toScreenYf(int wx, int wy) {
		float sy = baseScale * scale * ((wy - originY) / 65536.0F * cosine + (wx - originX) / 65536.0F * sine);
		sy += 376.0F;
		return sy;
	}

	/**
	 * Inversely proportional to the zoom: doubling baseScale*scale halves the result.
	 */
	public static int getPixelsPerUnit() {
		return (int) (2.4641536E07F / (baseScale * scale));
	}
}
