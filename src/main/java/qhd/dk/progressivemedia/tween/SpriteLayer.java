/*
 * Holds one drawable sprite with its offset, rotation, flip, visibility, alpha and scale, all set
 * through numbered properties, and draws it relative to a parent position. A parent's rotation
 * turns the offset around the parent point, and the sprite's own phase is then added to that
 * rotation. Mirroring negates the x offset, reflects the phase and inverts the flip flag.
 */
package qhd.dk.progressivemedia.tween;

import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.MathUtil;
import qhd.game.Renderer;

public final class SpriteLayer {

	/**
	 * Factor that converts the stored offsets into drawing units.
	 */
	public static float SCALE = 0.023437498f;

	private short spriteId;
	private short offsetX;
	private short offsetY;
	/**
	 * Scales are fixed point with 4096 as 1.0, since draw divides them by 4096.
	 */
	private int baseSize;
	private int scaleX;
	private int scaleY;
	/**
	 * Rotation in turns; property 4 divides by 14400, so a value of 360 that Timeline has
	 * multiplied by 40 is exactly one turn.
	 */
	private float phase;
	private boolean flipped;
	private boolean visible;
	private short alpha;

	public SpriteLayer() {
		reset();
	}

	public final void draw(float x, float y, boolean mirrored, float r, float a, float s1, float s2) {
		if (visible) {
			// The int cast gives both branches the same type; each offset is scaled by its axis
			// factor.
			final float ox = (mirrored ? -offsetX : (int) offsetX) * s1 * SCALE, oy = offsetY * s2 * SCALE;
			final float gOrientation = mirrored ? 1 - phase : phase;
			float ix = 0, iy = 0;
			if (r != 0) {
				final float cosv = MathUtil.cosTurns(r);
				final float sinv = MathUtil.sinTurns(r);
				ix = ox * cosv + x - oy * sinv;
				iy = ox * sinv + y + oy * cosv;
				r += gOrientation;
			} else {
				ix = ox + x;
				iy = oy + y;
				r = gOrientation;
			}
			// Alpha 255 is full opacity, and the caller's alpha multiplies it.
			Renderer.drawSprite(spriteId, ix, iy, mirrored ? !flipped : flipped, r, (alpha / 255f) * a, scaleX * s1 / 4096f, scaleY * s2 / 4096.0f);
		}
	}

	public final void setProperty(int propType, short value) {
		switch (propType) {
		case 0:
			spriteId = value;
			break;
		case 1:
			offsetX = value;
			break;
		case 2:
			offsetY = value;
			break;
		case 3:
			// Masking reads the short as unsigned, so scales up to 65535 (about 16x) fit, and -1
			// becomes 65535; this property sets both axes.
			baseSize = value & 0xFFFF;
			scaleX = baseSize;
			scaleY = baseSize;
			break;
		case 4:
			phase = value / 14400f;
			break;
		case 5:
			flipped = value == 1;
			break;
		case 6:
			visible = value == 1;
			break;
		case 8:
			alpha = value;
			break;
		case 9:
			scaleX = value & 0xFFFF;
			break;
		case 10:
			scaleY = value & 0xFFFF;
			break;
		}
	}

	/**
	 * Returns x, y, width and height, moving the scaled offset back by the texture's u and v.
	 */
	public final int[] getRect() {
		final int x = FixedMath.multiply(offsetX, 65536) >> 15;
		final int y = FixedMath.multiply(offsetY, 65536) >> 15;
		int[] rect = new int[] { x - TextureManager.getU(spriteId), y - TextureManager.getV(spriteId), TextureManager.getWidth(spriteId), TextureManager.getHeight(spriteId) };
		return rect;
	}

	public final void reset() {
		spriteId = 0;
		offsetX = 0;
		offsetY = 0;
		baseSize = 4096;
		scaleX = baseSize;
		scaleY = baseSize;
		phase = 0;
		flipped = false;
		visible = true;
		alpha = 255;
	}

}
