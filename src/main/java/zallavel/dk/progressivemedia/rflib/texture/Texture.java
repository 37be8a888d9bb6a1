/*
 * Describes one GL texture with power-of-two sizes and 16.16 pixel-to-coordinate scales.
 */
package zallavel.dk.progressivemedia.rflib.texture;

/**
 * One GL texture. Its size is rounded up to powers of two; uScale and vScale turn a pixel
 * position into a 16.16 texture coordinate.
 */
public final class Texture {
	public int glName;
	public int blendMode;
	public int textureWidth;
	public int textureHeight;
	public int uScale;
	public int vScale;
	public boolean mipmapped;

	public Texture(int glName, short w, short h) {
		this.glName = glName;
		textureWidth = 1;
		while (textureWidth < w) textureWidth <<= 1;
		textureHeight = 1;
		while (textureHeight < h) textureHeight <<= 1;
		// Example: a width of 100 rounds up to 128, so uScale is 512 and pixel 64 maps to 32768,
		// which is 0.5.
		uScale = 65536 / textureWidth;
		vScale = 65536 / textureHeight;
	}
}
