/*
 * Describes one GL texture by its id. The constructor rounds the given size up to powers of two
 * and derives per-axis 16.16 scales from the padded sizes, and the rest of the code reads those
 * public fields directly.
 */
package xlarge.dk.progressivemedia.rflib.texture;

import xlarge.dk.progressivemedia.rflib.core.FixedMath;

/**
 * A GL texture. The padded sizes are the stored sizes rounded up to powers of two, and
 * scaleU/scaleV turn 16.16 pixel positions into 16.16 texture coordinates.
 */
public final class TextureEntry {

	public int textureId;
	public int blendMode;
	public short paddedWidth;
	public short paddedHeight;
	public int scaleU;
	public int scaleV;
	public boolean wrapped;

	public TextureEntry(int id, short width, short height) {
		
		textureId = id;
		paddedWidth = nextPowerOfTwo(width);
		paddedHeight = nextPowerOfTwo(height);
		scaleU = FixedMath.divide(65536, paddedWidth << 16);
		scaleV = FixedMath.divide(65536, paddedHeight << 16);
		
	}

	/**
	 * Subtracts 1, spreads the highest set bit into every lower bit, then adds 1. For example 100
	 * becomes 99, then 127, then 128, while an exact power such as 64 stays 64 and 0 stays 0.
	 */
	private static short nextPowerOfTwo(short value) {
		
		--value;
		value |= value >> 1;
		value |= value >> 2;
		value |= value >> 4;
		value |= value >> 8;
		return ++value;
		
	}
	
}
