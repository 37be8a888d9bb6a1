/*
 * Holds a 2D camera origin in 16.16 fixed point, where 65536 is one world unit, and maps world
 * points to screen positions centred at 240, 160. follow steps the origin toward a target each
 * frame and reports when it is close. Every origin change goes through resetView, which sets
 * rotation to zero and zoom to 1, so the toScreen methods reduce to offset times scale.
 */
package normal.dk.progressivemedia.world;

import normal.dk.progressivemedia.game.SceneDraw;
import normal.util.Gauge;
import normal.util.MathUtil;

public final class Camera {

  private static int originX;
  private static int originY;
  private static float rotation;
  private static float cosine;
  private static float sine;
  private static boolean locked = false;
  public static float zoom = 1.0F;
  public static float scale = 1.0F;

  public static float getRotation() {
    return rotation;
  }

  public static int scaleToScreen(int value) {
    // Converts a fixed-point length to pixels; 131072 at scale and zoom 1 gives 2.
    return (int)(scale * zoom * (value / 65536.0F));
  }

  public static void setTarget(int x, int y) {
    resetView(x, y, 0.0F);
  }

  private static void resetView(int x, int y, float angle) {
    originX = x;
    originY = y;
    rotation = 0.0F;
    cosine = MathUtil.cos(0.0F);
    sine = MathUtil.sin(0.0F);
    zoom = 1.0F;
  }

  public static void setLocked(boolean lock) {
    locked = lock;
  }

  public static boolean follow(int x, int y, boolean respectLock) {
    boolean inside;
    // A locked camera ignores follow calls that respect the lock and reports false; moveTo passes
    // false to bypass the lock.
    if (locked && respectLock) {
      inside = false;
    } else {
      // Each step is capped at ±1835008, which is 28 units. Steps that SceneDraw.isWithin reports
      // within 13107 (about 0.2 units) are dropped.
      int dx = SceneDraw.clamp(SceneDraw.lerpInt(originX, x, (int)Gauge.getSpeed() * 500) - originX, -1835008, 1835008);
      int dy = SceneDraw.clamp(SceneDraw.lerpInt(originY, y, (int)Gauge.getSpeed() * 500) - originY, -1835008, 1835008);
      boolean snapX = SceneDraw.isWithin(dx, 13107);
      boolean snapY = SceneDraw.isWithin(dy, 13107);
      int stepX = snapX ? 0 : dx;
      int stepY = snapY ? 0 : dy;
      resetView(stepX + originX, stepY + originY, 0.0F);
      inside = SceneDraw.isNear(originX, x) && SceneDraw.isNear(originY, y);
    }
    return inside;
  }

  public static float getCameraX() {
    return originX / 65536.0F;
  }

  public static boolean moveTo(int x, int y) {
    return follow(x, y, false);
  }

  public static float getCameraY() {
    return originY / 65536.0F;
  }

  public static int toScreenX(int x, int y) {
    // With the origin at 0 and scale times zoom at 1, a point ten units right (655360) lands at
    // screen x 250.
    return (int)(scale * zoom * ((x - originX) / 65536.0F * cosine - (y - originY) / 65536.0F * sine)) + 240;
  }

  public static float toScreenXExact(int x, int y) {
    return 240.0F + scale * zoom * ((x - originX) / 65536.0F * cosine - (y - originY) / 65536.0F * sine);
  }

  public static int getOriginX() {
    return originX;
  }

  public static int getOriginY() {
    return originY;
  }

  public static int toScreenY(int x, int y) {
    return (int)(scale * zoom * ((y - originY) / 65536.0F * cosine + (x - originX) / 65536.0F * sine)) + 160;
  }

  public static float getZoom() {
    return zoom;
  }

  public static float toScreenYExact(int x, int y) {
    return 160.0F + scale * zoom * ((y - originY) / 65536.0F * cosine + (x - originX) / 65536.0F * sine);
  }

  public static int getScaleLimit() {
    return (int)(1.048576E7F / (scale * zoom));
  }
}
