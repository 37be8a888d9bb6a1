/*
 * Records a GL texture's id and padded size. The constructor doubles width and height from 1 until
 * each covers the surface size, so 100 becomes 128 and 64 stays 64, then takes the per-pixel step
 * from them.
 */
package qhd.dk.progressivemedia.rflib.texture;

/**
 * A GL texture. Its size is the stored size padded up to powers of two, and scaleU/scaleV turn
 * 16.16 pixel positions into 16.16 texture coordinates, e.g. 65536 / 128 = 512 for width 128.
 */
public final class TextureInfo
{
	public int glId;
	public int width;
	public int height;
	public int scaleU;
	public int scaleV;
	public int blendMode;
	public boolean mipmapped;

	public TextureInfo(int glId, short surfaceWidth, short surfaceHeight)
	{
		this.glId = glId;
		width = 1;
		while (width < surfaceWidth)
		{
			width <<= 1;
		}
		height = 1;
		while (height < surfaceHeight)
		{
			height <<= 1;
		}
		scaleU = 65536 / width;
		scaleV = 65536 / height;
	}
}
