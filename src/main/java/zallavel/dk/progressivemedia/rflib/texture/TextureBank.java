/*
 * Loads a sprite table and draws sprites out of lazily created OpenGL ES 1.1 textures. loadEntries
 * reads the per-sprite records and per-texture format records through BfcFile, and must run before
 * any other call, since every method indexes the arrays it builds. A draw call maps the sprite to
 * its texture, loads that texture on first use, derives flip, rotation and alpha from the sprite's
 * flags, caches the sprite's texture coordinates on its entry and passes everything to
 * TextRenderer. All state is static, and a null slot in textures means that texture is not
 * resident; the ensure and unload methods take sprite IDs and act on the texture behind them.
 */
package zallavel.dk.progressivemedia.rflib.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import dk.torlatro.android.PMGraphics;

import java.nio.ByteBuffer;

import zallavel.dk.progressivemedia.rflib.storage.BfcFile;


import zallavel.render.FixedMath;

public final class TextureBank {
	/**
	 * One-element scratch array reused by every glGenTextures and glDeleteTextures call here; the
	 * generated name is read from slot 0 right after generation.
	 */
	private static int[] glNameBuffer = new int[1];
	
	private static short[] dataSizes;
	/**
	 * Per texture index, the value handed to BfcFile.openFile or BfcFile.loadFile to reach that
	 * texture's data.
	 */
	private static short[] dataOffsets;
	private static int textureCount;
	private static int entryCount;
	
	/**
	 * Indexed by texture index; several sprite entries may point at the same slot through their
	 * textureIndex.
	 */
	public static Texture[] textures;
	public static SpriteEntry[] entries;
	/**
	 * Only the low four bits are read here; they choose the load path and also decide whether a
	 * sprite is drawn.
	 */
	public static byte[] formats;
	
	/**
	 * Negative IDs give 0, but there is no upper bound check, so IDs must be below the entry count
	 * read by loadEntries.
	 */
	public static int getWidth(int spriteID) {
		if (spriteID < 0) return 0;
		return entries[spriteID].width;
	}
	/**
	 * Reads sequentially from the opened file: two counts, then eight shorts per sprite entry,
	 * then the texture records. Any change to field order breaks every field after it.
	 */
	public static void loadEntries() {
		BfcFile.openFile((short)4278);
		entryCount = BfcFile.readShort();
		textureCount = BfcFile.readShort();
		
		entries = new SpriteEntry[entryCount];
		textures = new Texture[textureCount];
		formats = new byte[textureCount];
		dataOffsets = new short[textureCount];
		dataSizes = new short[textureCount];
		
		for (int q = 0; q < entryCount; q ++) {
			entries[q] = new SpriteEntry();
			entries[q].textureIndex = BfcFile.readShort();
			entries[q].width = BfcFile.readShort();
			entries[q].height = BfcFile.readShort();
			entries[q].flags = BfcFile.readShort();
			entries[q].atlasX = BfcFile.readShort();
			entries[q].atlasY = BfcFile.readShort();
			entries[q].sourceX = BfcFile.readShort();
			entries[q].sourceY = BfcFile.readShort();
		}
		
		// Texture records follow the entry records directly: one format byte and two shorts each.
		for (int q = 0; q < textureCount; q ++) {
			formats[q] = BfcFile.readByte();
			dataOffsets[q] = BfcFile.readShort();
			dataSizes[q] = BfcFile.readShort();
		}
	}
	/**
	 * Rotation is measured in whole turns, not degrees; flag quarter turns are added as 0.25 each
	 * before the value is folded into 0..1.
	 */
	public static void drawEntry(int spriteID, float x, float y, boolean mirror, float rotation, float alpha, float xScale, float yScale) {
		SpriteEntry spriteEntry;
		Texture texture;
		boolean flipX;
		int flipXY;
		float textureRotation;
		if (spriteID < 0) return;
		spriteEntry = entries[spriteID];
		texture = textures[spriteEntry.textureIndex];
		// Lazy load on first draw; ensureLoaded always loads without mipmaps.
		if (texture == null) {
			ensureLoaded(spriteID);
			texture = textures[spriteEntry.textureIndex];
			// loadTexture builds nothing for format nibbles other than 0, 11, 12 and 13, so such
			// sprites are silently not drawn.
			if (texture == null) return;
		}
		// A low half of exactly 0xFF00 (full alpha, no flip, no quarter turns) skips the flag
		// math, and the caller's mirror, alpha and scales pass through unchanged.
		if ((spriteEntry.flags & 65535) != 65280) {
			flipX = mirror ^ ((spriteEntry.flags & 1) > 0);
			// Bits 8 to 15 are an opacity byte; for flags 0x8003 the alpha is multiplied by
			// 128/255, about 0.502.
			alpha *= ((spriteEntry.flags & 65280) >> 8) / 255.0f;
			// Bits 1 and 2 count quarter turns; for flags 0x8003 that is (3 & 6) >> 1 = 1, so 0.25
			// is added and, being odd, the scales are swapped below.
			flipXY = (spriteEntry.flags & 6) >> 1;
			rotation += flipXY * 0.25f;
			float temp;
			// After an odd number of quarter turns the sprite's width and height axes trade
			// places, so the scales trade too.
			if ((flipXY & 1) == 1) {
				temp = xScale;
				xScale = yScale;
				yScale = temp;
			}
		} else {
			flipX = mirror;
		}
		// Folds rotation into 0..1: -0.25 becomes -0.25 - (0 - 1) = 0.75, and -1.25 becomes -1.25
		// - (-1 - 1) = 0.75; above 1 only the fraction is kept, so 2.5 becomes 0.5 while exactly
		// 1.0 stays 1.0.
		if (rotation < 0.0f) rotation -= (int)rotation-1;
		if (rotation > 1.0f) textureRotation = rotation - (int)rotation; else textureRotation = rotation;
		// Textures whose format nibble is 2 are never drawn by either draw method.
		if ((formats[spriteEntry.textureIndex] & 15) != 2) {
			// u0 of -1 marks texture coordinates not yet computed; once set they are cached on the
			// entry and reused by both draw methods.
			if (spriteEntry.u0 == -1) {
				// 16.16 fixed point: atlas pixel positions are shifted into fixed point and
				// multiplied by the texture's per-pixel scale to get normalized coordinates.
				spriteEntry.u0 = FixedMath.fixedMul(spriteEntry.atlasX << 16, texture.uScale);
				spriteEntry.v0 = FixedMath.fixedMul(spriteEntry.atlasY << 16, texture.vScale);
				spriteEntry.u1 = FixedMath.fixedMul((spriteEntry.atlasX+spriteEntry.width) << 16, texture.uScale);
				spriteEntry.v1 = FixedMath.fixedMul((spriteEntry.atlasY+spriteEntry.height) << 16, texture.vScale);
			}
			TextRenderer.drawImagef(texture.glName, texture.blendMode, spriteEntry.width, spriteEntry.height, spriteEntry.sourceX, spriteEntry.sourceY, 
					spriteEntry.u0, spriteEntry.v0, spriteEntry.u1, spriteEntry.v1, 	
					x, y, flipX, textureRotation, alpha, xScale, yScale);
		}
	}
	public static int getHeight(int spriteID) {
		if (spriteID < 0) return 0;
		return entries[spriteID].height;
	}
	/**
	 * Each resident slot is nulled and then rebuilt by loadTexture with its previous mipmap
	 * setting. Textures that were not resident stay unloaded, and the binding is reset to 0
	 * afterwards.
	 */
	public static void unloadAll() {
		for (int q = 0; q < textures.length; q ++) {
			Texture st = textures[q];
			if (st != null) {
				// Must be cleared first, because loadTexture does nothing for a slot that is
				// already filled.
				textures[q] = null;
				loadTexture(q, st.mipmapped);
			}
		}
		PMGraphics.setTexture(0);
		System.gc();
	}
	/**
	 * Iterates sprite IDs, not texture indices; when several sprites in the range share a texture,
	 * the first one frees it and the rest find the slot empty.
	 */
	public static void unloadRange(int startSpriteIndex, int count) {
		for (int q = startSpriteIndex; q < startSpriteIndex+count; q ++) {
			unloadTexture(q);
		}
	}
	public static int getSourceX(int spriteID) {
		if (spriteID < 0) return 0;
		return entries[spriteID].sourceX;
	}
	public static int getSourceY(int spriteID) {
		if (spriteID < 0) return 0;
		return entries[spriteID].sourceY;
	}
	/**
	 * No effect if the sprite's texture is already resident, whatever its mipmap state.
	 */
	public static void ensureLoaded(int spriteID) {
		if (spriteID < 0) return;
		SpriteEntry spriteEntry = entries[spriteID];
		loadTexture(spriteEntry.textureIndex, false);
	}
	public static void ensureLoadedRange(int startSpriteIndex, int count) {
		for (int q = startSpriteIndex; q < startSpriteIndex+count; q ++) {
			ensureLoaded(q);
		}
	}
	/**
	 * Integer variant: rotation comes only from the flags, in degrees (quarter turns times 90),
	 * alpha is 0..255, and the caller gives no mirror, rotation or scale.
	 */
	public static void drawEntryRotated(int spriteID, int x, int y) {
		SpriteEntry spriteEntry;
		Texture texture;
		boolean flipX;
		int alpha;
		int rotation;
		if (spriteID < 0) return;
		spriteEntry = entries[spriteID];
		texture = textures[spriteEntry.textureIndex];
		if (texture == null) {
			ensureLoaded(spriteID);
			texture = textures[spriteEntry.textureIndex];
			if (texture == null) return;
		}
		if ((spriteEntry.flags & 65535) != 65280) {
			rotation = (spriteEntry.flags & 6) >> 1;
			rotation *= 90;
			flipX = false ^ ((spriteEntry.flags & 1) > 0);
			// Scales the opacity byte to 0..255: 0xFF00 * 255 >> 16 = 255, and 0x8000 * 255 >> 16
			// = 127.
			alpha = (spriteEntry.flags & 65280)*255>>16;
		} else {
			rotation = 0;
			flipX = false;
			alpha = 255;
		}
		// Keeps rotation in 0..359; from flags it can only be 0, 90, 180 or 270.
		rotation %= 360;
		if (rotation < 0) rotation += 360;
		if ((formats[spriteEntry.textureIndex] & 15) != 2) {
			if (spriteEntry.u0 == -1) {
				spriteEntry.u0 = FixedMath.fixedMul(spriteEntry.atlasX << 16, texture.uScale);
				spriteEntry.v0 = FixedMath.fixedMul(spriteEntry.atlasY << 16, texture.vScale);
				spriteEntry.u1 = FixedMath.fixedMul((spriteEntry.atlasX+spriteEntry.width) << 16, texture.uScale);
				spriteEntry.v1 = FixedMath.fixedMul((spriteEntry.atlasY+spriteEntry.height) << 16, texture.vScale);
			}
			// 65536 is 1.0 in 16.16 fixed point, so the sprite is drawn unscaled.
			TextRenderer.drawImage(texture.glName, texture.blendMode, spriteEntry.width, spriteEntry.height, spriteEntry.sourceX, spriteEntry.sourceY, 
					spriteEntry.u0, spriteEntry.v0, spriteEntry.u1, spriteEntry.v1, 	
					x, y, flipX, rotation, alpha, 65536, 65536);
		}
	}
	/**
	 * Takes a sprite ID and frees the texture behind it, which also unloads every other sprite on
	 * that texture.
	 */
	public static void unloadTexture(int spriteID) {
		if (spriteID < 0) return;
		SpriteEntry spriteEntry = entries[spriteID];
		int textureIndex = spriteEntry.textureIndex;
		Texture st = textures[textureIndex];
		if (st != null) {
			// Resets PMGraphics's current binding when it names the texture being deleted, so it
			// never keeps a freed name.
			if (PMGraphics.getTexture() == st.glName) PMGraphics.setTexture(0);
			glNameBuffer[0] = st.glName;
			GLES11.glDeleteTextures(1, glNameBuffer, 0);
			textures[textureIndex] = null;
		}
	}
	/**
	 * Only acts on an empty slot. Each branch generates a GL name, stores the Texture in textures,
	 * binds it, sets filtering and wrapping, then uploads level 0.
	 */
	private static void loadTexture(int textureIndex, boolean mipmap) {
		if (textures[textureIndex] == null) {
			int format = formats[textureIndex]&15;
			byte[] data;
			Bitmap bitmap;
			short w;
			short h;
			Texture st;
			int size;
			ByteBuffer bb;
			int error;
			switch (format) {
			// Encoded image decoded through BitmapFactory
			case 0:
				{
					GLES11.glGenTextures(1, glNameBuffer, 0);
					data = BfcFile.loadFile(dataOffsets[textureIndex]);
					BitmapFactory.Options bfo = new BitmapFactory.Options();
					// Decodes at the stored pixel size with no density scaling or dithering,
					// asking for 16-bit RGB 5-6-5.
					bfo.inScaled = false;
					bfo.inDither = false;
					bfo.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bfo);
					GLUtils.getInternalFormat(bitmap);
					w = (short)bitmap.getWidth(); 
					h = (short)bitmap.getHeight();
					st = new Texture(glNameBuffer[0], w, h);
					// The decoded bitmap's alpha decides the blend mode: 2 when it has alpha,
					// otherwise 0.
					st.blendMode = bitmap.hasAlpha() ? 2 : 0;
					
					// Stored before upload, so the slot is filled even if the GL upload reports an
					// error.
					textures[textureIndex] = st;
					PMGraphics.setTexture(st.glName);

					// Filter setup
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
					// GL_GENERATE_MIPMAP is set before texImage2D so that OpenGL ES 1.1 builds the
					// smaller levels during the level-0 upload; mipmapped textures repeat, and the
					// others clamp to the edge.
					if (mipmap) {
						// Repeat setup
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);

						//	Mipmap Setup
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
						
						st.mipmapped = true;
					} else {
						// Clamp setup
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
					}
					// Texels are multiplied by the current color; among the three load paths, only
					// this one sets the texture environment.
					GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);

					GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
					error = GLES11.glGetError();
					if (error != GLES11.GL_NO_ERROR) {
						String message = "Texture load error " + error;
					}
				}
				break;
			// Raw pixel rows: 11 is RGB 5-6-5, 12 is RGBA 8-8-8-8
			case 11:
			case 12:
				{
					GLES11.glGenTextures(1, glNameBuffer, 0);
					BfcFile.openFile(dataOffsets[textureIndex]);
					// The stored width and height are in the opposite byte order from readShort,
					// hence the swap.
					w = BfcFile.swapBytes(BfcFile.readShort());
					h = BfcFile.swapBytes(BfcFile.readShort());
					st = new Texture(glNameBuffer[0], w, h);
					st.blendMode = (format != 11 ? 2 : 0);
					textures[textureIndex] = st;
					// The buffer covers the full textureWidth by textureHeight area at 4 bytes per
					// pixel for format 12 or 2 bytes for format 11; bytes beyond the image stay
					// zero.
					size = (format != 11 ? st.textureWidth*st.textureHeight*4 : st.textureWidth*st.textureHeight*2);
					data = new byte[size];
					
					boolean prm = format != 11;
					int bpp = (prm ? 4 : 2);
					int scanLine = w*bpp;
					int eatline = st.textureWidth*bpp;
					int dataReadIdx = 0;
					// Each of the h source rows of w pixels is read into a row of textureWidth
					// pixels. With w = 100, textureWidth = 128 and 4 bytes per pixel, 400 bytes
					// are read per row and row 1 starts at byte 512.
					for (int qo = 0; qo < h; qo ++) {
						BfcFile.read(data, dataReadIdx, scanLine);
						dataReadIdx += eatline;
					}
					
					bb = ByteBuffer.wrap(data);
					PMGraphics.setTexture(st.glName);
					// Filter setup
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
					if (mipmap) {
						// Repeat setup
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);

						//	Mipmap Setup
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
						
						st.mipmapped = true;
					} else {
						// Clamp setup
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
					}
					// Format 12 uploads as 8-bit RGBA and format 11 as packed RGB 5-6-5, both at
					// the full textureWidth by textureHeight size.
					if (prm) GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, st.textureWidth, st.textureHeight, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, bb);
					else GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, st.textureWidth, st.textureHeight, 0, GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, bb);
					error = GLES11.glGetError();
					if (error != 0) {
						String message = "Texture load error " + error;
					}
				}
				break;
			// Raw pixel rows in RGBA 5-5-5-1
			case 13:
				{
					GLES11.glGenTextures(1, glNameBuffer, 0);
					BfcFile.openFile(dataOffsets[textureIndex]);
					w = BfcFile.swapBytes(BfcFile.readShort());
					h = BfcFile.swapBytes(BfcFile.readShort());
					st = new Texture(glNameBuffer[0], w, h);
					// Blend mode depends on TextRenderer.supportsFastBlend rather than on the
					// image: 1 when it is set, otherwise 2.
					st.blendMode = (TextRenderer.supportsFastBlend ? 1 : 2);
					
					textures[textureIndex] = st;
					size = st.textureWidth*st.textureHeight*2;
					data = new byte[size];

					int bpp = 2;
					int scanLine = w*bpp;
					int eatline = st.textureWidth*bpp;
					int dataReadIdx = 0;
					for (int qo = 0; qo < h; qo ++) {
						BfcFile.read(data, dataReadIdx, scanLine);
						dataReadIdx += eatline;
					}
					
					bb = ByteBuffer.wrap(data);
					PMGraphics.setTexture(st.glName);
					// Filter setup
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
					GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
					if (mipmap) {
						// Repeat setup
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);

						//	Mipmap Setup
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
						
						st.mipmapped = true;
					} else {
						// Clamp setup
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
						GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
					}
					GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, st.textureWidth, st.textureHeight, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_SHORT_5_5_5_1, bb);
					error = GLES11.glGetError();
					if (error != 0) {
						String message = "Texture load error " + error;
					}
				}
				break;
			}

		}
	}
}
