/*
 * Static drawing and math helpers for a 480 by 320 screen. Sprite sizes and pivots come from
 * SpriteStore and drawing goes through Sprite. drawScaledSprite can also move a SpriteTable touch
 * region to match the drawn sprite. drawTiledBackground reads the elapsed time and random offset
 * that advanceOffset keeps in static fields, so advanceOffset must be called each frame for the
 * tile particles to move. toScaledInt and unscale share timeScale and the Gauge speed, and the
 * remaining methods are stateless rotation, interpolation, clamping and random helpers.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.dk.progressivemedia.rflib.util.LcgRandom;
import normal.util.Gauge;
import normal.util.MathUtil;
import normal.util.Random;
import normal.util.Sprite;

public final class SceneDraw {
  /**
   * Time summed by advanceOffset and passed to ParticleEmitter as the play time for every
   * background tile; it returns to 0 once past 3000.
   */
  private static float elapsed;
  /**
   * Offsets added to each tile's particle position. Both stay 0 until advanceOffset first passes
   * 3000.
   */
  private static float offsetX;
  private static float offsetY;
  /**
   * Shared by toScaledInt and unscale, so changing it changes both conversions together.
   */
  private static float timeScale = 0.02F;
  /**
   * Gives the x part of rotating (x, y) by angle, and rotateY gives the y part. Example: where cos
   * is 0 and sin is 1, the point (1, 0) maps to x 0 here and y 1 in rotateY.
   */
  public static float rotateX(float x, float y, float angle) {
    return MathUtil.cos(angle) * x - MathUtil.sin(angle) * y;
  }
  /**
   * Cubic Bezier through control points p0..p3, expanded into polynomial coefficients; t outside
   * [0, 1] clamps to the end points. Example: p0=0, p1=0, p2=1, p3=1 and t=0.5 gives linear 0,
   * quadratic 3, cubic -2, so 0.75 - 0.25 = 0.5.
   */
  public static float cubicInterpolate(float t, float p0, float p1, float p2, float p3) {
    if (t <= 0.0F) return p0;
    if (t >= 1.0F) return p3;
    float linear = (p1 - p0) * 3.0F;
    float quadratic = (p2 - p1) * 3.0F - linear;
    float cubic = p3 - p0 - linear - quadratic;
    return linear * t + (quadratic * t * t + cubic * t * t * t) + p0;
  }
  /**
   * Min is applied last, so hi wins when lo exceeds hi. Example: clamp(5, 10, 3) returns 3.
   */
  public static int clamp(int value, int lo, int hi) {
    return Math.min(Math.max(value, lo), hi);
  }
  /**
   * Example: value 100 at speed 1.0 gives 2, and value 49 gives 0.98, which truncates to 0.
   */
  public static int toScaledInt(int value) {
    // Scales by game speed times timeScale (0.02) and truncates toward zero; unscale divides by
    // the same factor.
    return (int) ((float) value * Gauge.getSpeed() * timeScale);
  }
  /**
   * Replaces only the first occurrence; when target is absent, end is computed but unused and s
   * comes back unchanged.
   */
  public static String replaceFirst(String s, String target, String replacement) {
    int index = s.indexOf(target);
    int end = index + target.length();
    return index < 0 ? s : s.substring(0, index) + replacement + s.substring(end);
  }
  public static void advanceOffset(float dt) {
    // Once more than 3000 units have accumulated, the timer restarts from zero, dropping any
    // overshoot, and the particle offset jumps to a new random point scaled to the 480 by 320
    // area.
    if ((elapsed += dt) > 3000.0F) {
      elapsed = 0.0F;
      offsetX = (float) LcgRandom.nextShort() / 65535.0F * 480.0F;
      offsetY = (float) LcgRandom.nextShort() / 65535.0F * 320.0F;
    }
  }
  public static void drawTiledBackground(float startX, float startY) {
    // All tile metrics come from sprite 431, the same sprite drawn in the loop. Adding the pivot
    // to x places the tile's top-left at x, matching the position-minus-pivot rule in
    // drawScaledSprite.
    float tileWidth = SpriteStore.getWidth(431);
    float tileHeight = SpriteStore.getHeight(431);
    float pivotX = SpriteStore.getPivotX(431);
    float pivotY = SpriteStore.getPivotY(431);
    // Wrap the start position into the range (-tile size, 0]
    for (; startX < -tileWidth; startX += tileWidth);
    for (; startY < -tileHeight; startY += tileHeight);
    // Example: tile width 64 and startX 100 subtract twice to -28, while startX -150 adds twice to
    // -22.
    for (; startX > 0.0F; startX -= tileWidth);
    for (; startY > 0.0F; startY -= tileHeight);
    // Rows and columns start at or left of and above the origin and continue until past 480 by
    // 320, so partial tiles cover every edge.
    for (; startY < 320.0F; startY += tileHeight) {
      for (float x = startX; x < 480.0F; x += tileWidth) {
        Sprite.drawSprite(431, x + pivotX, startY + pivotY);
        // Every tile plays effect 17 at the same elapsed time, shifted by the shared offset, so
        // the effect repeats once per tile.
        ParticleEmitter.play(17, elapsed, x + pivotX + offsetX, startY + pivotY + offsetY);
      }
    }
  }
  // 1835008 is 28.0 in 16.16 fixed point
  public static boolean isNear(int a, int b) {
    // The test is strict, so a gap of exactly 1835008 is not near.
    return Math.abs(a - b) < 1835008;
  }
  public static void drawSprite(int spriteId, int layoutId, int regionId, float x, float y) {
    drawScaledSprite(spriteId, layoutId, regionId, x, y, 1.0F, 1.0F);
  }
  public static void drawScaledSprite(int spriteId, int layoutId, int regionId, float x, float y, float scaleX, float scaleY) {
    // Only scaleX reaches the sprite draw, while the region size below uses scaleY.
    Sprite.drawSprite(spriteId, x, y, scaleX);
    // A region id of 0 draws the sprite but leaves the touch region untouched; otherwise the
    // region's top-left is the position minus the scaled pivot.
    if (regionId != 0) {
      float width = SpriteStore.getWidth(spriteId) * scaleY;
      float height = SpriteStore.getHeight(spriteId) * scaleY;
      // The int casts truncate toward zero, so fractional positions and sizes lose their fraction.
      SpriteTable.moveRegion(
          layoutId,
          regionId,
          (int) (x - SpriteStore.getPivotX(spriteId) * scaleY),
          (int) (y - SpriteStore.getPivotY(spriteId) * scaleY),
          (int) width,
          (int) height);
    }
  }
  /**
   * Gives the y part of the rotation started in rotateX, using the same angle.
   */
  public static float rotateY(float x, float y, float angle) {
    return MathUtil.cos(angle) * y + MathUtil.sin(angle) * x;
  }
  // frames holds the nine pieces row by row: corners 0, 2, 6, 8; edges 1, 3, 5, 7; centre 4
  public static void drawNineSlice(
      int[] frames, float alpha, float x, float y, float width, float height) {
    // Every corner uses the size of frames[0], so all four corners are expected to match the
    // top-left piece.
    float cornerWidth = SpriteStore.getWidth(frames[0]);
    float cornerHeight = SpriteStore.getHeight(frames[0]);
    float innerWidth = width - 2.0F * cornerWidth;
    float innerHeight = height - 2.0F * cornerHeight;
    float scaleX;
    float midScaleX;
    // When the box is narrower than two corners, both corners shrink to half the width each and
    // the middle column is skipped. Example: width 20 with 16-wide corners gives scale 0.625, two
    // 10-wide corners.
    if (innerWidth > 0.0F) {
      scaleX = 1.0F;
      // Example: width 100 with 16-wide corners leaves 68, so the edge pieces stretch by 68 / 16 =
      // 4.25.
      midScaleX = innerWidth / cornerWidth;
    } else {
      scaleX = 0.5F * width / cornerWidth;
      midScaleX = 0.0F;
    }
    float scaleY;
    float midScaleY;
    if (innerHeight > 0.0F) {
      scaleY = 1.0F;
      midScaleY = innerHeight / cornerHeight;
    } else {
      scaleY = 0.5F * height / cornerHeight;
      midScaleY = 0.0F;
    }
    // A zero or negative width or height draws nothing.
    if (scaleX > 0.0F && scaleY > 0.0F) {
      float scaledCornerWidth = cornerWidth * scaleX;
      float scaledCornerHeight = cornerHeight * scaleY;
      // Each corner is pulled in by its scaled size, so the right and bottom corners end flush
      // with x + width and y + height.
      Sprite.drawSpriteFull(
          frames[0], x, y, false, 0.0F, alpha, scaleX, scaleY);
      Sprite.drawSpriteFull(
          frames[2], x + width - scaledCornerWidth, y, false, 0.0F, alpha, scaleX, scaleY);
      Sprite.drawSpriteFull(
          frames[8], x + width - scaledCornerWidth, y + height - scaledCornerHeight, false, 0.0F, alpha, scaleX, scaleY);
      Sprite.drawSpriteFull(
          frames[6], x, y + height - scaledCornerHeight, false, 0.0F, alpha, scaleX, scaleY);
      // Edge pieces stretch only along their long axis, between the corners. The centre needs both
      // middle scales positive.
      if (midScaleX > 0.0F) {
        Sprite.drawSpriteFull(
            frames[1], x + scaledCornerWidth, y, false, 0.0F, alpha, midScaleX, scaleY);
        Sprite.drawSpriteFull(
            frames[7], x + scaledCornerWidth, height + y - scaledCornerHeight, false, 0.0F, alpha, midScaleX, scaleY);
      }
      if (midScaleY > 0.0F) {
        Sprite.drawSpriteFull(
            frames[3], x, y + scaledCornerHeight, false, 0.0F, alpha, scaleX, midScaleY);
        Sprite.drawSpriteFull(
            frames[5], width + x - scaledCornerWidth, y + scaledCornerHeight, false, 0.0F, alpha, scaleX, midScaleY);
      }
      if (midScaleX > 0.0F && midScaleY > 0.0F) {
        Sprite.drawSpriteFull(
            frames[4], x + scaledCornerWidth, y + scaledCornerHeight, false, 0.0F, alpha, midScaleX, midScaleY);
      }
    }
  }
  public static boolean coinFlip() {
    // Returns true when the draw from Random.nextInt(100) is below 50.
    return Random.nextInt(100) < 50;
  }
  public static boolean containsPoint(int[] rect, int x, int y) {
    // Rect is x, y, width, height; edges count as inside.
    return x >= rect[0] && x <= rect[0] + rect[2]
        && y >= rect[1] && y <= rect[1] + rect[3];
  }
  // t is in 16.16 fixed point, 65536 meaning 1.0
  public static int lerpInt(int from, int to, int t) {
    // Example: t=32768 (0.5) returns the midpoint of from and to.
    return t < 0 ? from
        : (t > 65536 ? to
            : FixedMath.multiply(to - from, t) + from);
  }
  public static boolean isWithin(int value, int limit) {
    // The test is strict, so a value whose magnitude equals limit returns false.
    return Math.abs(value) < limit;
  }
  public static float unscale(float value) {
    // A zero value returns 0 even when the speed factor is zero, instead of NaN.
    return value != 0.0F ? value / (Gauge.getSpeed() * timeScale) : value;
  }
  public static int randomRange(int lo, int hi) {
    // If hi is lo - 1, the modulus is zero and Java throws ArithmeticException.
    return LcgRandom.nextShort() % (hi - lo + 1) + lo;
  }
  public static void drawFitScreen(int sprite) {
    float w = SpriteStore.getWidth(sprite);
    float h = SpriteStore.getHeight(sprite);
    // Takes the larger factor, never below 1, so the image covers 480 by 320 with its aspect kept.
    // Example: 240x240 gives scale 2, drawn 480x480.
    float scale = MathUtil.max(
        MathUtil.max(1.0F, 480.0F / w),
        MathUtil.max(1.0F, 320.0F / h));
    // Drawing at the scaled pivot puts the image's top-left at the screen origin. Images are never
    // shrunk, so any excess runs past the right or bottom edge.
    Sprite.drawSpriteFull(
        sprite,
        SpriteStore.getPivotX(sprite) * scale,
        SpriteStore.getPivotY(sprite) * scale,
        false,
        0.0F,
        1.0F,
        scale,
        scale);
  }
}
