/*
 * Loads a table of sprites and the textures they sit on from a bundle file, creates each OpenGL ES
 * texture only when it is first needed, draws sprites through Renderer and frees or recreates
 * textures. loadTable must run first, because every other method indexes the static arrays it
 * fills. Each sprite entry names a texture slot; a slot stays null until createTexture fills it,
 * and unload sets it back to null. Drawing calls ensureLoaded on an empty slot, so a sprite draws
 * even if its texture was never preloaded or was unloaded. The sprite entries also cache their
 * texture coordinates after the first draw.
 */
package qhd.dk.progressivemedia.rflib.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import dk.torlatro.android.PMGraphics;

import java.nio.ByteBuffer;

import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;

public final class TextureManager
{
	/**
	 * Indexed by image id (the "frame" of the draw methods); several entries may name the same
	 * texture slot.
	 */
	public static SpriteEntry[] sprites;
	public static TextureInfo[] textures;
	/**
	 * Only the low nibble is read: it picks the decoding path in createTexture, and the draw
	 * methods skip drawing when it is 2.
	 */
	public static byte[] textureFormats;
	/**
	 * Passed as the file id to BundleFile.openFile or loadFile when a texture's pixel data is
	 * read.
	 */
	private static short[] dataOffsets;
	private static short[] dataSizes;

	private static int spriteCount;
	private static int textureCount;

	/**
	 * One-element scratch array for glGenTextures and glDeleteTextures; its value is read straight
	 * after each call and is not kept.
	 */
	private static int[] textureIdBuffer = new int[1];

	/**
	 * Negative ids give 0 without touching the table; ids at or past the sprite count throw
	 * ArrayIndexOutOfBoundsException, as in the other getters.
	 */
	public static int getWidth(int imageId)
	{
		if (imageId >= 0)
		{
			SpriteEntry se = sprites[imageId];

			return se.width;
		}else
		{
			return 0;
		}
	}

	public static int getHeight(int imageId)
	{
		if (imageId >= 0)
		{
			SpriteEntry se = sprites[imageId];

			return se.height;
		} else {
			return 0;
		}
	}

	public static int getU(int imageId)
	{
		if (imageId >= 0)
		{
			SpriteEntry se = sprites[imageId];

			return se.u;
		} else {
			return 0;
		}
	}

	public static int getV(int imageId)
	{
		if (imageId >= 0)
		{
			SpriteEntry se = sprites[imageId];

			return se.v;
		} else {
			return 0;
		}
	}

	/**
	 * Reads the table in a fixed order: sprite count, texture count, eight shorts per sprite, then
	 * one byte and two shorts per texture. Any change to the field order here must match the
	 * bundle data. It replaces all arrays, so any earlier textures array is dropped.
	 */
	public static void loadTable()
	{

		BundleFile.openFile((short) 4278);

		// sprites
		spriteCount = BundleFile.readShort();

		// textures
		textureCount = BundleFile.readShort();

		sprites = new SpriteEntry[spriteCount];
		textures = new TextureInfo[textureCount];
		textureFormats = new byte[textureCount];
		dataOffsets = new short[textureCount];
		dataSizes = new short[textureCount];

		// sprites
		for (int i = 0; i < spriteCount; i++)
		{
			// The draw methods treat uvLeft == -1 as meaning the texture coordinates are not yet
			// computed.
			sprites[i] = new SpriteEntry();
			sprites[i].texture = BundleFile.readShort();
			sprites[i].width = BundleFile.readShort();
			sprites[i].height = BundleFile.readShort();
			sprites[i].flags = BundleFile.readShort();
			sprites[i].srcX = BundleFile.readShort();
			sprites[i].srcY = BundleFile.readShort();
			sprites[i].u = BundleFile.readShort();
			sprites[i].v = BundleFile.readShort();
		}

		// textures

		for (int i = 0; i < textureCount; i++)
		{

			textureFormats[i] = BundleFile.readByte();
			dataOffsets[i] = BundleFile.readShort();
			dataSizes[i] = BundleFile.readShort();
		}
	}

	/**
	 * Draws one sprite with float position, scale, alpha and a rotation amount in turns
	 * (variation). It combines the sprite's own flags with the caller's values and wraps variation
	 * into the range 0 to 1 before handing off to Renderer.drawImageFloat.
	 */
	public static void drawSprite(int frame, float x, float y, boolean mirror, float variation, float alpha, float scaleX, float scaleY)
	{
		if (frame >= 0)
		{
			float drawScaleX;
			float drawScaleY;

			SpriteEntry se = sprites[frame];

			TextureInfo texInfo = textures[se.texture];

			if (texInfo == null)
			{
				// ensureLoaded loads without mipmaps; if the format nibble has no case in
				// createTexture, the slot stays null and nothing is drawn.
				ensureLoaded(frame);

				texInfo = textures[se.texture];

				if (texInfo == null)
				{
					return;
				}
			}

			/*
			 * Flags: the high byte is the alpha, bits 1-2 the number of
			 * quarter turns and bit 0 mirrors horizontally.
			 */
			if ((se.flags & 0xFFFF) != 0xFF00)
			{
				// Example flags 0x8003: mirror is toggled, alpha is multiplied by 128/255 (about
				// 0.502), sequenceId is (3 & 6) >> 1 = 1, so a quarter turn is added and the scale
				// axes are swapped.
				mirror ^= ((se.flags & 1) > 0);

				alpha *= ((se.flags & 0xFF00) >> 8) / 255.0f;

				int sequenceId = (se.flags & 6) >> 1;

				// Each quarter turn adds 0.25, so variation is measured in whole turns.
				variation += sequenceId * 0.25f;

				// an odd number of quarter turns swaps the scale axes
				if ((sequenceId & 1) == 1)
				{
					drawScaleX = scaleY;
					drawScaleY = scaleX;
				} else
				{
					drawScaleX = scaleX;
					drawScaleY = scaleY;
				}
			} else
			{
				drawScaleX = scaleX;
				drawScaleY = scaleY;
			}

			if (variation < 0)
			{
				// Brings negative values up to 0..1: -0.3 gives 0.7 (minus (0 - 1)), and -1.25
				// gives -1.25 + 2 = 0.75.
				variation -= (int) variation - 1;
			}

			if (variation > 1.0f)
			{
				// Keeps only the fractional part: 1.75 becomes 0.75; exactly 1.0 is left as 1.0.
				variation = variation - (int) variation;
			}

			if ((textureFormats[se.texture] & 0x0F) != 0x02)
			{
				if (se.uvLeft == -1)
				{
					// Pixel edges are shifted left 16 bits and multiplied through FixedMath by the
					// texture's scale factors; the result is stored on the sprite, so later draws
					// skip this work.
					se.uvLeft = FixedMath.multiply(se.srcX << 16, texInfo.scaleU);
					se.uvTop = FixedMath.multiply(se.srcY << 16, texInfo.scaleV);
					se.uvRight = FixedMath.multiply((se.srcX + se.width) << 16, texInfo.scaleU);
					se.uvBottom = FixedMath.multiply((se.srcY + se.height) << 16, texInfo.scaleV);
				}

				Renderer.drawImageFloat(texInfo.glId, texInfo.blendMode, se.width, se.height, se.u, se.v, se.uvLeft, se.uvTop, se.uvRight, se.uvBottom, x, y, mirror, variation, alpha, drawScaleX, drawScaleY);
			}
		}
	}

	/**
	 * Loads the textures for sprites start to start + length - 1; texture slots already filled are
	 * skipped, so sprites sharing a texture load it once. A length of zero or less does nothing.
	 */
	public static void loadRange(int start, int length)
	{
		int end = start + length;

		for (int id = start; id < end; id++)
		{
			ensureLoaded(id);
		}
	}

	/**
	 * Integer variant of drawSprite: the quarter turns become degrees, alpha is an integer 0 to
	 * 255, and the scale passed is 65536 on both axes.
	 */
	public static void drawRotated(int frame, int x, int y)
	{
		if (frame >= 0)
		{
			SpriteEntry se = sprites[frame];

			TextureInfo texInfo = textures[se.texture];

			if (texInfo == null)
			{
				ensureLoaded(frame);

				texInfo = textures[se.texture];

				if (texInfo == null)
				{
					return;
				}
			}

			boolean mirror = false;
			int angle = 0;
			int alpha = 255;

			if ((se.flags & 0xFFFF) != 0xFF00)
			{
				int sequenceId = (se.flags & 6) >> 1;

				mirror = ((se.flags & 1) > 0) ^ (angle == 2 || angle == 3);

				angle += sequenceId * 90;

				// Scales the high byte to 0..255: flags 0x8000 gives 0x8000 * 255 >> 16 = 127.
				alpha = (se.flags & 0xFF00) * 255 >> 16;
			}

			// Folds the angle into 0..359 degrees, adding 360 if the remainder is negative.
			angle %= 360;

			if (angle < 0)
			{
				angle += 360;
			}

			if ((textureFormats[se.texture] & 0x0F) != 0x02)
			{
				if (se.uvLeft == -1)
				{
					se.uvLeft = FixedMath.multiply(se.srcX << 16, texInfo.scaleU);
					se.uvTop = FixedMath.multiply(se.srcY << 16, texInfo.scaleV);

					se.uvRight = FixedMath.multiply((se.srcX + se.width) << 16, texInfo.scaleU);
					se.uvBottom = FixedMath.multiply((se.srcY + se.height) << 16, texInfo.scaleV);
				}

				Renderer.drawImage(texInfo.glId, texInfo.blendMode, se.width, se.height, se.u, se.v, se.uvLeft, se.uvTop, se.uvRight, se.uvBottom, x, y, mirror, angle, alpha, 65536, 65536);
			}
		}
	}

	/**
	 * Does nothing for a filled slot. Nibble 0xB, 0xC and 0xD read raw pixels after a byte-swapped
	 * width and height header; 0x0 decodes an encoded image; other values leave the slot null.
	 * With blend true, the texture repeats and is mipmapped; otherwise it clamps to the edge.
	 */
	private static void createTexture(int id, boolean blend)
	{
		if (textures[id] == null)
		{
			switch (textureFormats[id] & 0x0F)
			{
			case 0xB: // direct unpacked RGB565 Texture
				GLES11.glGenTextures(1, textureIdBuffer, 0);
				BundleFile.openFile(dataOffsets[id]);

				// Width and height come byte-swapped from the data, so swapBytes restores their
				// order before they are used.
				short surfaceWidth = BundleFile.swapBytes(BundleFile.readShort());
				short surfaceHeight = BundleFile.swapBytes(BundleFile.readShort());

				TextureInfo ti = new TextureInfo(textureIdBuffer[0], surfaceWidth, surfaceHeight);
				ti.blendMode = 0;

				textures[id] = ti;

				byte[] data = new byte[ti.width * ti.height * 2];

				// Rows are copied at the source pitch but placed at a pitch from ti.width, so any
				// width past surfaceWidth stays as zero bytes at each row's end; e.g. width 100
				// against 128 reads 200 bytes and starts the next row at byte 256.
				int pitchsrc = surfaceWidth << 1;
				int pitchdst = ti.width << 1;

				int dstId = 0;

				for (int y = 0; y < surfaceHeight; y++)
				{
					BundleFile.read(data, dstId, pitchsrc);
					dstId += pitchdst;
				}

				ByteBuffer ib = ByteBuffer.wrap(data);
				// The texture must be bound first, because glTexParameterf applies to the bound
				// texture.
				PMGraphics.setTexture(ti.glId);

				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

				if (blend)
				{
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

					// GL_GENERATE_MIPMAP is set before glTexImage2D, so the mip levels are built
					// from this upload.
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
					// unloadAll reuses this flag as the blend argument when it recreates the
					// texture.
					ti.mipmapped = true;
				} else
				{
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
				}

				GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, ti.width, ti.height, 0, GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, ib);

				int error = GLES11.glGetError();

				if (error != 0)
				{
					String msg = "Texture load error " + error;
				}

				break;
			case 0xC: // direct unpacked RGBA8 Texture
				GLES11.glGenTextures(1, textureIdBuffer, 0);
				BundleFile.openFile(dataOffsets[id]);

				short surfaceWidth1 = BundleFile.swapBytes(BundleFile.readShort());
				short surfaceHeight1 = BundleFile.swapBytes(BundleFile.readShort());

				TextureInfo ti1 = new TextureInfo(textureIdBuffer[0], surfaceWidth1, surfaceHeight1);
				ti1.blendMode = 2;

				textures[id] = ti1;

				byte[] data1 = new byte[ti1.width * ti1.height * 4];

				int pitchsrc1 = surfaceWidth1 << 2;
				int pitchdst1 = ti1.width << 2;

				int dstId1 = 0;

				for (int y = 0; y < surfaceHeight1; y++)
				{
					BundleFile.read(data1, dstId1, pitchsrc1);
					dstId1 += pitchdst1;
				}

				ByteBuffer ib1 = ByteBuffer.wrap(data1);
				PMGraphics.setTexture(ti1.glId);

				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

				if (blend)
				{
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
					ti1.mipmapped = true;
				} else
				{
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
				}

				GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, ti1.width, ti1.height, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, ib1);

				int error1 = GLES11.glGetError();

				if (error1 != 0)
				{
					String msg = "Texture load error " + error1;
				}

				break;
			case 0xD: // direct unpacked RGBA5551 Texture
				GLES11.glGenTextures(1, textureIdBuffer, 0);
				BundleFile.openFile(dataOffsets[id]);

				short surfaceWidth2 = BundleFile.swapBytes(BundleFile.readShort());
				short surfaceHeight2 = BundleFile.swapBytes(BundleFile.readShort());

				TextureInfo ti2 = new TextureInfo(textureIdBuffer[0], surfaceWidth2, surfaceHeight2);
				// The blend mode follows Renderer.useAlternateBlend at creation time; changing the
				// flag later only affects textures created after.
				ti2.blendMode = Renderer.useAlternateBlend ? 1 : 2;

				textures[id] = ti2;

				byte[] data2 = new byte[ti2.width * ti2.height * 2];

				int pitchsrc2 = surfaceWidth2 << 1;
				int pitchdst2 = ti2.width << 1;

				int dstId2 = 0;

				for (int y = 0; y < surfaceHeight2; y++)
				{
					BundleFile.read(data2, dstId2, pitchsrc2);
					dstId2 += pitchdst2;
				}

				ByteBuffer ib2 = ByteBuffer.wrap(data2);
				PMGraphics.setTexture(ti2.glId);

				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

				if (blend)
				{
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
					ti2.mipmapped = true;
				} else
				{
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
				}

				GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, ti2.width, ti2.height, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_SHORT_5_5_5_1, ib2);

				int error2 = GLES11.glGetError();

				if (error2 != 0)
				{
					String msg = "Texture load error " + error2;
				}

				break;
			case 0x0: // encoded image decoded through BitmapFactory
				GLES11.glGenTextures(1, textureIdBuffer, 0);

				byte[] dataPng = BundleFile.loadFile(dataOffsets[id]);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Turning off density scaling keeps the decoded bitmap at the encoded image's own
				// pixel size.
				options.inScaled = false;
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				Bitmap image = BitmapFactory.decodeByteArray(dataPng, 0, dataPng.length, options);
				dataPng = null;
				
				GLUtils.getInternalFormat(image);

				short surfaceWidth3 = (short) image.getWidth();
				short surfaceHeight3 = (short) image.getHeight();
				
				TextureInfo ti3 = new TextureInfo(textureIdBuffer[0], surfaceWidth3, surfaceHeight3);
				// Decoded images choose their blend mode from whether the bitmap has alpha, in
				// place of a fixed value per format.
				ti3.blendMode = image.hasAlpha() ? 2 : 0;

				textures[id] = ti3;

				PMGraphics.setTexture(ti3.glId);

				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

				if (blend)
				{
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
					ti3.mipmapped = true;
				} else
				{
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
				}

				// GL_MODULATE multiplies the texture by the current color, so a draw's alpha and
				// tint apply to it.
				GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);

				GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, image, 0);
				int error_i = GLES11.glGetError();

				if (error_i != 0)
				{
					String msg = "Texture load error " + error_i;
				}

			}
		}
	}

	/**
	 * Always loads with blend false, so textures loaded on demand clamp to the edge and have no
	 * mipmaps.
	 */
	public static void ensureLoaded(int frame)
	{
		if (frame >= 0)
		{
			createTexture(sprites[frame].texture, false);
		}
	}

	/**
	 * Frees the texture under this sprite, which also affects every sprite sharing it; their next
	 * draw loads it again. The binding is cleared first if it is the current texture, so
	 * PMGraphics does not keep a deleted name.
	 */
	public static void unload(int imageId)
	{
		if (imageId >= 0)
		{
			int textureId = sprites[imageId].texture;

			TextureInfo texInfo = textures[textureId];

			if (texInfo != null)
			{

				if (PMGraphics.getTexture() == texInfo.glId)
				{
					PMGraphics.setTexture(0);
				}

				textureIdBuffer[0] = texInfo.glId;

				GLES11.glDeleteTextures(1, textureIdBuffer, 0);
				textures[textureId] = null;
			}
		}
	}

	/**
	 * Same range rules as loadRange; a texture shared by several sprites is freed once, and later
	 * calls find the slot null.
	 */
	public static void unloadRange(int start, int length)
	{
		int end = start + length;

		for (int id = start; id < end; id++)
		{
			unload(id);
		}
	}

	// Recreates every texture that is currently loaded, keeping its wrap mode.
	public static void unloadAll()
	{
		// Each slot is set to null before createTexture, because createTexture skips slots that
		// are already filled; the data is read again and gets a new name from glGenTextures.
		for (int i = 0; i < textures.length; i++)
		{
			TextureInfo ti = textures[i];

			if (ti != null)
			{
				textures[i] = null;
				createTexture(i, ti.mipmapped);
			}
		}

		// Clears the binding left by the last texture that was recreated.
		PMGraphics.setTexture(0);
		System.gc();
	}
}
