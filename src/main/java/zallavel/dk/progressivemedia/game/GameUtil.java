/*
 * Stateless helpers for the 854x480 screen, plus one small piece of shared state. advanceTimer
 * moves a timer and a random offset, and drawTiledBackground reads them to replay one particle
 * emitter in every background tile. The sprite helpers read each sprite's size and source offset
 * from TextureBank and draw through SpriteDraw. drawScaledSprite can also record a hit rect in
 * GraphicsData, which containsPoint can later test against. The other methods are pure arithmetic:
 * frame-rate scaling against FrameSpeed, rotation, 16.16 interpolation through FixedMath, and
 * random draws.
 */
package zallavel.dk.progressivemedia.game;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.rflib.util.RandomGenerator;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.render.RandomUtil;
import zallavel.render.FrameSpeed;
import zallavel.render.FixedMath;

/**
 * Static helpers for drawing on an 854x480 screen, with fixed-point, interpolation and
 * random-number helpers.
 */
public final class GameUtil {
	/**
	 * Emitter clock shared by advanceTimer, which advances and resets it, and drawTiledBackground,
	 * which draws with it.
	 */
	private static float emitterTime;
	/**
	 * Random screen offset chosen at each timer reset; it stays at 0 until the first reset.
	 */
	private static float emitterOffsetX;
	private static float emitterOffsetY;
	/**
	 * Multiplier on the frame length in ms; at the 50 ms cap, 50 * 0.02 gives a factor of exactly
	 * 1.
	 */
	private static float scaleFactor = 0.02F;

	/**
	 * Divides by the frame factor, the inverse of toScaledInt: with 25 ms frames the factor is
	 * 0.5, so 10 becomes 20. A zero value returns at once, without dividing.
	 */
	public static float toScaled(float value) {
		return value == 0.0F ? value : value / (FrameSpeed.get() * scaleFactor);
	}

	/**
	 * The x part of (x, y) rotated by deg through MathUtil's cos and sin; rotateY gives the
	 * matching y part.
	 */
	public static float rotateX(float x, float y, float deg) {
		float cos = MathUtil.cosFraction(deg);
		float sin = MathUtil.sinFraction(deg);
		return x * cos - y * sin;
	}

	/**
	 * Cubic Bezier curve in power form, with t clamped to 0..1. Example: p0=0, p1=0, p2=1, p3=1 at
	 * t=0.5 gives linear 0, quadratic 3, cubic -2, so 0.75 - 0.25 = 0.5.
	 */
	public static float cubicInterpolate(float t, float p0, float p1, float p2, float p3) {
		float result = p3;
		if (t <= 0.0F) {
			result = p0;
		} else if (t >= 1.0F) {
			result = p3;
		} else {
			float linear = (p1 - p0) * 3.0F;
			float quadratic = (p2 - p1) * 3.0F - linear;
			result = linear * t + (quadratic * t * t + (p3 - p0 - linear - quadratic) * t * t * t) + p0;
		}

		return result;
	}

	/**
	 * Scales by the frame factor and truncates: 100 with 25 ms frames gives 100 * 25 * 0.02 = 50.
	 */
	public static int toScaledInt(int value) {
		return (int)(value * FrameSpeed.get() * scaleFactor);
	}

	// fraction is 16.16 fixed point: 0 yields from, 65536 yields to
	public static int interpolateInt(int from, int to, int fraction) {
		int result = to;
		// Out-of-range fractions clamp to the endpoints instead of extrapolating.
		if (fraction < 0) {
			result = from;
		} else if (fraction > 65536) {
			result = to;
		} else {
			// Example: from 0, to 100, fraction 32768 gives fixedMul(100, 32768) = 50, so the
			// result is 50.
			result = FixedMath.fixedMul(to - from, fraction) + from;
		}

		return result;
	}

	/**
	 * Replaces only the first match, so "a-b-c" with "-" and "+" gives "a+b-c". An empty target
	 * matches at 0, so the replacement is put in front.
	 */
	public static String replaceFirst(String text, String target, String replacement) {
		String result = text;
		int start = text.indexOf(target);
		// This is only used when start >= 0, so a miss returns text unchanged.
		int end = target.length() + start;
		if (start >= 0) {
			result = (new StringBuilder(String.valueOf(text.substring(0, start)))).append(replacement).append(text.substring(end)).toString();
		}

		return result;
	}

	/**
	 * Covers the screen with sprite 431 in rows from the wrapped offsets down to y 480, each row
	 * running to x 854.
	 */
	public static void drawTiledBackground(float offsetX, float offsetY) {
		float tileWidth = TextureBank.getWidth(431);
		float tileHeight = TextureBank.getHeight(431);
		float sourceX = TextureBank.getSourceX(431);
		float sourceY = TextureBank.getSourceY(431);

		// Wraps both offsets into (-tile, 0] so the first tile starts at or left of the screen
		// edge. Example: tile 100, offset 250 becomes -50. Tile width and height must be positive
		// or these loops never end.
		while(offsetX < -tileWidth) {
			offsetX += tileWidth;
		}

		while(offsetY < -tileHeight) {
			offsetY += tileHeight;
		}

		while(offsetX > 0.0F) {
			offsetX -= tileWidth;
		}

		while(offsetY > 0.0F) {
			offsetY -= tileHeight;
		}

		while(offsetY < 480.0F) {
			for(float tileX = offsetX; tileX < 854.0F; tileX += tileWidth) {
				SpriteDraw.drawSprite(431, tileX + sourceX, offsetY + sourceY);
				// Every tile gets emitter 17 at the same time and offset, so the effect repeats in
				// each tile.
				ParticleEmitter.drawEmitter(17, emitterTime, tileX + sourceX + emitterOffsetX, offsetY + sourceY + emitterOffsetY);
			}

			offsetY += tileHeight;
		}

	}

	/**
	 * Draws at scale 1 and records a rect of the sprite's own size when frameId is not 0.
	 */
	public static void drawSprite(int spriteId, int frameGroup, int frameId, float x, float y) {
		drawScaledSprite(spriteId, frameGroup, frameId, x, y, 1.0F, 1.0F);
	}

	public static void drawScaledSprite(int spriteId, int frameGroup, int frameId, float x, float y, float drawScale, float rectScale) {
		SpriteDraw.drawSpriteScaled(spriteId, x, y, drawScale);
		// A frameId of 0 draws the sprite but records no frame rect.
		if (frameId != 0) {
			float width = TextureBank.getWidth(spriteId);
			float height = TextureBank.getHeight(spriteId);
			float scaledWidth = width * rectScale;
			float scaledHeight = height * rectScale;
			float sourceX = TextureBank.getSourceX(spriteId);
			float sourceY = TextureBank.getSourceY(spriteId);
			// The rect uses rectScale, not drawScale, so the two may differ.
			GraphicsData.setFrameRect(frameGroup, frameId, (int)(x - sourceX * rectScale), (int)(y - sourceY * rectScale), (int)scaledWidth, (int)scaledHeight);
		}

	}

	/**
	 * sprites holds nine parts in row order, 0-2 top, 3-5 middle, 6-8 bottom. Every corner is
	 * sized from sprites[0].
	 */
	public static void drawNinePatch(int[] sprites, float alpha, float x, float y, float width, float height) {
		// Edge sprites are stretched by a scale worked out from the corner size, so they must be
		// the corner's size along their fixed axis.
		float cornerWidth = TextureBank.getWidth(sprites[0]);
		float cornerHeight = TextureBank.getHeight(sprites[0]);
		float middleWidth = width - 2.0F * cornerWidth;
		float middleHeight = height - 2.0F * cornerHeight;
		float cornerScaleX;
		float middleScaleX;
		if (middleWidth > 0.0F) {
			cornerScaleX = 1.0F;
			// Example: width 100 and corner 16 leave a middle of 68, so the edge sprites stretch
			// by 4.25.
			middleScaleX = middleWidth / cornerWidth;
		} else {
			// When the box is narrower than two corners, each corner shrinks to half the width and
			// no middle is drawn. Example: corner 16, width 20 gives scale 0.625, so each corner
			// is 10 wide.
			cornerScaleX = 0.5F * width / cornerWidth;
			middleScaleX = 0.0F;
		}

		float cornerScaleY;
		float middleScaleY;
		if (middleHeight > 0.0F) {
			cornerScaleY = 1.0F;
			middleScaleY = middleHeight / cornerHeight;
		} else {
			// The same shrink as for width, applied to the height.
			cornerScaleY = 0.5F * height / cornerHeight;
			middleScaleY = 0.0F;
		}

		// A zero width or height draws nothing.
		if (cornerScaleX > 0.0F && cornerScaleY > 0.0F) {
			float scaledCornerWidth = cornerWidth * cornerScaleX;
			float scaledCornerHeight = cornerHeight * cornerScaleY;
			SpriteDraw.drawSpriteFull(sprites[0], x, y, false, 0.0F, alpha, cornerScaleX, cornerScaleY);
			// The corners go top-left, top-right, bottom-right, bottom-left; the right and bottom
			// ones are moved in by their scaled size.
			SpriteDraw.drawSpriteFull(sprites[2], x + width - scaledCornerWidth, y, false, 0.0F, alpha, cornerScaleX, cornerScaleY);
			SpriteDraw.drawSpriteFull(sprites[8], x + width - scaledCornerWidth, y + height - scaledCornerHeight, false, 0.0F, alpha, cornerScaleX, cornerScaleY);
			SpriteDraw.drawSpriteFull(sprites[6], x, y + height - scaledCornerHeight, false, 0.0F, alpha, cornerScaleX, cornerScaleY);
			if (middleScaleX > 0.0F) {
				// The top and bottom edges are drawn only when there is a horizontal middle.
				SpriteDraw.drawSpriteFull(sprites[1], x + scaledCornerWidth, y, false, 0.0F, alpha, middleScaleX, cornerScaleY);
				SpriteDraw.drawSpriteFull(sprites[7], x + scaledCornerWidth, height + y - scaledCornerHeight, false, 0.0F, alpha, middleScaleX, cornerScaleY);
			}

			if (middleScaleY > 0.0F) {
				// The left and right edges are drawn only when there is a vertical middle.
				SpriteDraw.drawSpriteFull(sprites[3], x, y + scaledCornerHeight, false, 0.0F, alpha, cornerScaleX, middleScaleY);
				SpriteDraw.drawSpriteFull(sprites[5], width + x - scaledCornerWidth, y + scaledCornerHeight, false, 0.0F, alpha, cornerScaleX, middleScaleY);
			}

			if (middleScaleX > 0.0F && middleScaleY > 0.0F) {
				// The centre is drawn only when both middles exist, so it never shows in a
				// collapsed box.
				SpriteDraw.drawSpriteFull(sprites[4], x + scaledCornerWidth, y + scaledCornerHeight, false, 0.0F, alpha, middleScaleX, middleScaleY);
			}
		}

	}

	public static boolean coinFlip() {
		// Values 0..49 out of 0..99 are true, so the odds are even.
		return RandomUtil.randomInt(100) < 50;
	}

	// 28 in 16.16 fixed point
	public static boolean isNear(int first, int second) {
		// Strict, so a gap of exactly 1835008 is not near.
		return Math.abs(first - second) < 28 << 16;
	}

	public static boolean containsPoint(int[] rect, int x, int y) {
		// Rect is {x, y, w, h}; both edges are inclusive.
		return x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3];
	}

	/**
	 * The y part of the same rotation as rotateX; call both with one deg to rotate a point.
	 */
	public static float rotateY(float x, float y, float deg) {
		float cos = MathUtil.cosFraction(deg);
		float sin = MathUtil.sinFraction(deg);
		return y * cos + x * sin;
	}

	public static void advanceTimer(float delta) {
		emitterTime += delta;
		// Every 3000 time units the emitter restarts at a new random point on the 854x480 screen.
		if (emitterTime > 3000.0F) {
			emitterTime = 0.0F;
			emitterOffsetX = RandomUtil.randomFloat() * 854.0F;
			emitterOffsetY = RandomUtil.randomFloat() * 480.0F;
		}

	}

	public static void drawFitted(int spriteId) {
		float width = TextureBank.getWidth(spriteId);
		float height = TextureBank.getHeight(spriteId);
		// Each axis's scale is the screen size over the sprite size, raised to at least 1, so
		// small sprites are enlarged and big ones keep their size.
		float scaleX = MathUtil.max(1.0F, 854.0F / width);
		float scaleY = MathUtil.max(1.0F, 480.0F / height);
		// One uniform scale, never below 1, large enough to cover both screen axes. Example:
		// 427x480 gives scale 2.
		float fitScale = MathUtil.max(scaleX, scaleY);
		float sourceX = TextureBank.getSourceX(spriteId);
		float sourceY = TextureBank.getSourceY(spriteId);
		// Drawing at the scaled source offset is the same rule drawScaledSprite uses for its rect,
		// so the sprite's top-left lands at 0,0.
		SpriteDraw.drawSpriteFull(spriteId, sourceX * fitScale, sourceY * fitScale, false, 0.0F, 1.0F, fitScale, fitScale);
	}

	public static boolean isWithin(int value, int limit) {
		// A strict test on the magnitude: with limit 5, values -4..4 pass and 5 does not.
		return Math.abs(value) < limit;
	}

	public static int clamp(int value, int lo, int hi) {
		// If lo > hi the result is always hi.
		return Math.min(Math.max(value, lo), hi);
	}

	public static int randomRange(int min, int max) {
		// max - min + 1 must not be zero, or the modulus throws.
		return RandomGenerator.nextBits16() % (max - min + 1) + min;
	}
}
