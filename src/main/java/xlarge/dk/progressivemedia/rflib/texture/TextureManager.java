/*
 * Maps sprite indices to rectangles inside texture images and draws them with OpenGL ES 1.1,
 * uploading a texture when a draw or load call first needs it. load() must run first, since it
 * fills the static tables every other method indexes. A draw looks up the sprite, uploads its
 * texture through loadSprite and uploadTexture if the slot is empty, folds the sprite's attribute
 * bits into flip, rotation and alpha, caches texture coordinates and hands all of it to Renderer.
 * Unloading deletes the GL texture and empties its slot so the next draw uploads it again.
 */
package xlarge.dk.progressivemedia.rflib.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import dk.torlatro.android.PMGraphics;

import java.nio.ByteBuffer;

import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;

public final class TextureManager {

	/**
	 * Each entry names its texture through textureIndex, so several sprites can share one texture.
	 */
	public static SpriteEntry[] sprites;
	/**
	 * One slot per texture, null until uploadTexture creates the GL texture and null again after
	 * unloadSprite.
	 */
	public static TextureEntry[] textures;
	/**
	 * Low four bits pick the upload path: 0 decodes an encoded image, 11, 12 and 13 read raw pixel
	 * rows, and any other value uploads nothing.
	 */
	public static byte[] flags;
	
	private static int spriteCount;
	private static int textureCount;
	
	private static short[] dataIndices;
	private static short[] dataSizes;
	
	/**
	 * One-element array reused by every glGenTextures and glDeleteTextures call.
	 */
	private static int[] textureNameBuffer = new int[1];
	
	/**
	 * A negative index returns 0 instead of indexing the array; the three getters below do the
	 * same.
	 */
	public static int getWidth(int index) {
		
		return index >=0 ? (int)sprites[index].width : 0;
		
	}
	
	public static int getHeight(int index) {
		
		return index >=0 ? (int)sprites[index].height : 0;
		
	}
	
	public static int getSourceX(int index) {
		
		return index >=0 ? (int)sprites[index].sourceX : 0;
		
	}
	
	public static int getSourceY(int index) {

		return index >=0 ? (int)sprites[index].sourceY : 0;
		
	}
	
	/**
	 * Rotation is measured in turns, so 0.25 is a quarter turn.
	 */
	public static void draw(int index, float destX, float destY, boolean flipH, float rotation, float alpha, float quadX, float quadY) {
		
		if (index < 0) {
			
			return;
			
		}
		
		int imageFormat;
		float deltaX;
		float deltaY;
		SpriteEntry spriteEntry = sprites[index];
		TextureEntry textureEntry = textures[spriteEntry.textureIndex];
		boolean uploaded;
		
		// If the upload creates no entry, as for an unsupported format, nothing is drawn.
		if (textureEntry == null) {
			
			loadSprite(index);
			textureEntry = textures[spriteEntry.textureIndex];
			uploaded = textureEntry != null;
			
			if (!uploaded) {
				
				return;
				
			}
			
		}
		
		// Bit 0 flips, bits 1-2 add quarter turns, bits 8-15 scale alpha; 0xff00 leaves the sprite unchanged
		if ((spriteEntry.attributes & 0xffff) != 0xff00) {
			
			flipH ^= (spriteEntry.attributes & 0x1) > 0 ? true : false;
			alpha *= ((spriteEntry.attributes & 0xff00) >> 8) / 255f;
			rotation += ((spriteEntry.attributes & 0x6) >> 1) * 0.25f;
			// The final call passes deltaY then deltaX, so an even number of quarter turns hands
			// Renderer quadX, quadY in order and one or three turns swap them; attributes 0xff02
			// add 0.25 turns and swap.
			deltaX = quadY;
			deltaY = quadX;
			
			if (((spriteEntry.attributes & 0x6) >> 1 & 0x1) == 1) {
				
				deltaX = quadX;
				deltaY = quadY;
				
			}
						
		} else {
			
			deltaX = quadY;
			deltaY = quadX;
			
		}

		// Wraps rotation into 0 to 1 turn: -0.25 becomes 0.75 since (int)-0.25 is 0, 1.5 becomes
		// 0.5, and exactly 1.0 is kept.
		if (rotation < 0.0f) {
			
			rotation -= (int) rotation - 1;
			
		}

		if (rotation > 1.0f) {
			
			rotation -= (int) rotation;
			
		}
				
		imageFormat = flags[spriteEntry.textureIndex] & 0xf;
		
		// Images stored in format 2 are not drawn
		if (imageFormat == 2) {
			
			return;
			
		}
		
		// A minU of -1 marks coordinates not yet computed; atlas pixels are shifted into 16.16
		// fixed point, so atlasX 32 becomes 2097152 before scaling, and the results stay cached on
		// the sprite.
		if (spriteEntry.minU == -1) {
			
			spriteEntry.minU = FixedMath.multiply(spriteEntry.atlasX << 16, textureEntry.scaleU);
			spriteEntry.minV = FixedMath.multiply(spriteEntry.atlasY << 16, textureEntry.scaleV);
			spriteEntry.maxU = FixedMath.multiply((spriteEntry.atlasX + spriteEntry.width) << 16, textureEntry.scaleU);
			spriteEntry.maxV = FixedMath.multiply((spriteEntry.atlasY + spriteEntry.height) << 16, textureEntry.scaleV);
			
		}
		
		Renderer.drawImageScaled(textureEntry.textureId, textureEntry.blendMode, spriteEntry.width, spriteEntry.height, spriteEntry.sourceX, spriteEntry.sourceY, 
								 spriteEntry.minU, spriteEntry.minV, spriteEntry.maxU, spriteEntry.maxV, destX, destY, flipH, rotation, 
								 alpha, deltaY, deltaX);
		
	}
	
	/**
	 * Integer variant: rotation comes out in degrees, alpha on a 0 to 255 scale, and both scale
	 * arguments are 65536, which is 1.0 in 16.16.
	 */
	public static void drawRotated(int index, int destX, int destY) {
		
		if (index < 0) {
			
			return;
			
		}
		
		int rotationDegrees;
		int imageFormat;
		int alpha;
		SpriteEntry spriteEntry = sprites[index];
		TextureEntry textureEntry = textures[spriteEntry.textureIndex];
		boolean uploaded;
		boolean flipH = false;
		
		if (textureEntry == null) {
			
			loadSprite(index);
			textureEntry = textures[spriteEntry.textureIndex];
			uploaded = textureEntry != null;
			
			if (!uploaded) {
				
				return;
				
			}
			
		}
		
		if ((spriteEntry.attributes & 0xffff) != 0xff00) {
			
			rotationDegrees = ((spriteEntry.attributes & 0x6) >> 1) * 90;
			flipH ^= (spriteEntry.attributes & 0x1) > 0 ? true : false;
			// An alpha byte of 0x80 gives 0x8000 * 255 >> 16 = 127.
			alpha = ((spriteEntry.attributes & 0xff00) * 255) >> 16;
			
		} else {
			
			alpha = 255;
			rotationDegrees = 0;
			
		}
		
		rotationDegrees = rotationDegrees % 360;
		
		if (rotationDegrees < 0 ) {
			
			rotationDegrees += 360;
			
		}
		
		imageFormat = flags[spriteEntry.textureIndex] & 0xf;
		
		// Images stored in format 2 are not drawn
		if (imageFormat == 2) {
			
			return;
			
		}
		
		if (spriteEntry.minU == -1) {
			
			spriteEntry.minU = FixedMath.multiply(spriteEntry.atlasX << 16, textureEntry.scaleU);
			spriteEntry.minV = FixedMath.multiply(spriteEntry.atlasY << 16, textureEntry.scaleV);
			spriteEntry.maxU = FixedMath.multiply((spriteEntry.atlasX + spriteEntry.width) << 16, textureEntry.scaleU);
			spriteEntry.maxV = FixedMath.multiply((spriteEntry.atlasY + spriteEntry.height) << 16, textureEntry.scaleV);
			
		}
		
		Renderer.drawImageFixed(textureEntry.textureId, textureEntry.blendMode, spriteEntry.width, spriteEntry.height, spriteEntry.sourceX, spriteEntry.sourceY, 
				 				spriteEntry.minU, spriteEntry.minV, spriteEntry.maxU, spriteEntry.maxV, destX, destY, flipH, rotationDegrees, 
				 				alpha, 65536, 65536);
		
	}
	
	/**
	 * The second argument is a count, not an end index: loadRange(10, 3) loads sprites 10, 11 and
	 * 12; a shared texture is uploaded once because filled slots are skipped.
	 */
	public static void loadRange(int first, int last) {
		
		for (int i = first, j = first + last; i < j; i++) {
			
			loadSprite(i);
			
		}
		
	}
	
	/**
	 * Same count rule as loadRange; unloading one sprite removes the texture for every sprite
	 * sharing it.
	 */
	public static void unloadRange(int first, int last) {
		
		for (int i = first, j = first + last; i < j; i++) {
			
			unloadSprite(i);
			
		}
		
	}
	
	public static void load() {
		// The reads below must follow the table layout: sprite count, texture count, eight shorts
		// per sprite, then one byte and two shorts per texture.
		AssetArchive.openFile((short) 4278);
		spriteCount = AssetArchive.readShort();
		textureCount = AssetArchive.readShort();
		sprites = new SpriteEntry[spriteCount];
		textures = new TextureEntry[textureCount];
		flags = new byte[textureCount];
		dataIndices = new short[textureCount];
		dataSizes = new short[textureCount];
		
		for(int i = 0; i < spriteCount; i++) {
			sprites[i] = new SpriteEntry();
			sprites[i].textureIndex = (short)AssetArchive.readShort();
			sprites[i].width = (short)AssetArchive.readShort();
			sprites[i].height = (short)AssetArchive.readShort();
			sprites[i].attributes = (short)AssetArchive.readShort();
			sprites[i].atlasX = (short)AssetArchive.readShort();
			sprites[i].atlasY = (short)AssetArchive.readShort();
			sprites[i].sourceX = (short)AssetArchive.readShort();
			sprites[i].sourceY = (short)AssetArchive.readShort();
		}
		
		for (int i = 0; i < textureCount; i++) {
			
			flags[i] = AssetArchive.readByte();
			dataIndices[i] = AssetArchive.readShort();
			dataSizes[i] = AssetArchive.readShort();
			
		}
		
	}
	
	public static void loadSprite(int index) {
		
		if (index < 0) {
			
			return;
			
		}

		// Uploads with wrapped false, so clamp-to-edge; a texture already present is left as it
		// is.
		uploadTexture(sprites[index].textureIndex, false);

	}
	
	public static void unloadSprite(int index) {
		
		if (index < 0) {
			
			return;
			
		}
		
		short textureIndex = sprites[index].textureIndex;
		TextureEntry textureEntry = textures[textureIndex];
		
		if (textureEntry == null) {
			
			return;
			
		}
		
		if (PMGraphics.getTexture() == textureEntry.textureId) {
			
			PMGraphics.setTexture(0);
			
		}
		
		textureNameBuffer[0] = textureEntry.textureId;
		
		GLES11.glDeleteTextures(1, textureNameBuffer, 0);
		
		// Clearing the slot makes the next draw upload the texture again.
		textures[textureIndex] = null;
		
	}
	
	/**
	 * Recreates every texture that has an entry with its saved wrap mode; each slot is cleared
	 * first because uploadTexture returns at once for a filled slot.
	 */
	public static void unloadUnused() {
		
		for (int i = 0; i < textures.length; i++) {
			
			TextureEntry textureEntry = textures[i];
			
			if (textureEntry != null) {
				
				textures[i] = null;
				uploadTexture(i, textureEntry.wrapped);
				
			}
			
		}
		
		PMGraphics.setTexture(0);
		
		java.lang.System.gc();
		
	}
	
	/**
	 * Creates and fills the GL texture for one slot; wrapped selects repeat wrapping with mipmaps
	 * instead of clamping.
	 */
	private static void uploadTexture(int indx, boolean wrapped) {
		
		if (textures[indx] != null) {
			
			return;
			
		}
		
		TextureEntry textureEntry;
		int imageFormat;
		int pixelType = 0;
		ByteBuffer byteBuffer = null;
		byte[] pixelData;
		byte[] resource;
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		short width;
		short height;
		
		// The byte may be negative, but masking with 0xf leaves only a format value from 0 to 15.
		imageFormat = flags[indx];
		imageFormat = imageFormat & 0xf;
		
		switch (imageFormat) {
			
			case 11: {
				
	            GLES11.glGenTextures(1, textureNameBuffer, 0);
				
	            AssetArchive.openFile(dataIndices[indx]);
	            
	            short value = AssetArchive.readShort();
	            width = (short) AssetArchive.swapShortBytes(value);
	            value = AssetArchive.readShort();
	            height = (short) AssetArchive.swapShortBytes(value);
	            
	            textureEntry = new TextureEntry(textureNameBuffer[0], width, height);
	            textureEntry.blendMode = 0;
	            textures[indx] = textureEntry;
	           
	            // Two bytes per pixel over the padded area; Java zero-fills new arrays, so padding
	            // texels stay zero.
	            pixelData = new byte[(textureEntry.paddedWidth * textureEntry.paddedHeight) << 1];
	            
	            int textureLineWidth = textureEntry.paddedWidth << 1;
	            int totalNumBytesRead = width << 1;
	            int readColumnIndex = 0;
			
	            // Each source row goes to the start of a padded texture row
	            for (int row = 0; row < height; row++) {
	            	// With width 100 and a paddedWidth of 128, each row reads 200 bytes and the
	            	// next one begins 256 bytes later.
	            	AssetArchive.readBytes(pixelData, readColumnIndex, totalNumBytesRead);
	            	readColumnIndex += textureLineWidth;
	            }
	            
	            byteBuffer = ByteBuffer.wrap(pixelData);
	            
	            // From here imageFormat holds the GL pixel format and pixelType the GL pixel
	            // type for glTexImage2D.
	            imageFormat = GLES11.GL_RGB;
	            pixelType = GLES11.GL_UNSIGNED_SHORT_5_6_5;
	            resource = null;
	            break;
				
			}
			
			case 13: {
				
	            GLES11.glGenTextures(1, textureNameBuffer, 0);
				
	            AssetArchive.openFile(dataIndices[indx]);
	            
	            short value = AssetArchive.readShort();
	            width = (short) AssetArchive.swapShortBytes(value);
	            value = AssetArchive.readShort();
	            height = (short) AssetArchive.swapShortBytes(value);
	            
	            textureEntry = new TextureEntry(textureNameBuffer[0], width, height);
	            // 5-5-5-1 RGBA with a one-bit alpha; blend mode is 1 when Renderer.useAltBlend is
	            // set, else 2.
	            textureEntry.blendMode = Renderer.useAltBlend ? 1 : 2;
	            textures[indx] = textureEntry;
	           
	            pixelData = new byte[(textureEntry.paddedWidth * textureEntry.paddedHeight) << 1];
	            
	            int textureLineWidth = textureEntry.paddedWidth << 1;
	            int totalNumBytesRead = width << 1;
	            int readColumnIndex = 0;
			
	            for (int row = 0; row < height; row++) {
	            	AssetArchive.readBytes(pixelData, readColumnIndex, totalNumBytesRead);
	            	readColumnIndex += textureLineWidth;
	            }
	            
	            byteBuffer = ByteBuffer.wrap(pixelData);
	            
	            imageFormat = GLES11.GL_RGBA;
	            pixelType = GLES11.GL_UNSIGNED_SHORT_5_5_5_1;
	            resource = null;
	            break;
				
			}
			
			case 12: {
				
	            GLES11.glGenTextures(1, textureNameBuffer, 0);
				
	            AssetArchive.openFile(dataIndices[indx]);
	            
	            short value = AssetArchive.readShort();
	            width = (short) AssetArchive.swapShortBytes(value);
	            value = AssetArchive.readShort();
	            height = (short) AssetArchive.swapShortBytes(value);
	            
	            textureEntry = new TextureEntry(textureNameBuffer[0], width, height);
	            textureEntry.blendMode = 2;
	            textures[indx] = textureEntry;

	            // 8-bit RGBA takes four bytes per pixel, so rows are paddedWidth << 2 bytes apart.
	            pixelData = new byte[((textureEntry.paddedWidth * textureEntry.paddedHeight) << 2)];
	            
	            int textureLineWidth = textureEntry.paddedWidth << 2;
	            int totalNumBytesRead = width << 2;
	            int readColumnIndex = 0;
			
	            for (int row = 0; row < height; row++) {
	            	AssetArchive.readBytes(pixelData, readColumnIndex, totalNumBytesRead);
	            	readColumnIndex += textureLineWidth;
	            }
	            
	            byteBuffer = ByteBuffer.wrap(pixelData);
	            
	            imageFormat = GLES11.GL_RGBA;
	            pixelType = GLES11.GL_UNSIGNED_BYTE;
	            resource = null;
	            break;
				
			}
			
			case 0: {
	            GLES11.glGenTextures(1, textureNameBuffer, 0);
				// A non-null resource later routes the upload through GLUtils.texImage2D instead
				// of glTexImage2D.
				resource = AssetArchive.readFile(dataIndices[indx]);
				
	            // inScaled false keeps the decoded size equal to the stored one; the blend mode
	            // follows whether the bitmap has alpha.
	            options.inScaled = false;
	            options.inDither = false;
	            options.inPreferredConfig = Bitmap.Config.RGB_565;
	            bitmap = BitmapFactory.decodeByteArray(resource, 0, resource.length, options);
	            GLUtils.getInternalFormat(bitmap);
	            
	            width = (short) bitmap.getWidth();
	            height = (short) bitmap.getHeight();
	            textureEntry = new TextureEntry(textureNameBuffer[0], width, height);
	            textureEntry.blendMode = (bitmap.hasAlpha() ? 2 : 0);
	            textures[indx] = textureEntry;
	            break;
			}
			
			// No texture or entry is created, so callers find a null slot and skip drawing.
			default: {
				
				return;
				
			}
			
		}
        
        // Binding comes first because glTexParameterf and the upload act on the bound
        // GL_TEXTURE_2D.
        PMGraphics.setTexture(textureEntry.textureId);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        
        // GL_GENERATE_MIPMAP is set before the image upload so mip levels are built from it; the
        // wrapped flag lets unloadUnused recreate the texture the same way.
        if (wrapped) {
    		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
    		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
    		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
            GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        	GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, 1.0f);
    		textureEntry.wrapped = true;
        } else {
    		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
    		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);        	
        }
        
        if (resource == null) {
        	
        	// Raw formats upload the full padded size with one value as internal and external
        	// format, as OpenGL ES 1.1 requires.
        	GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, imageFormat, textureEntry.paddedWidth, textureEntry.paddedHeight, 0, imageFormat, pixelType, byteBuffer);
        	
        } else {
	        // GL_MODULATE multiplies texel color by the current color; bitmap uploads keep the
	        // bitmap's own size.
	        GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, (float) GLES11.GL_MODULATE);
	        GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        
        int errorCode = GLES11.glGetError();
        
		if (errorCode != GLES11.GL_NO_ERROR) {
			
			String errorMessage = "Texture load error " + errorCode;
			
		}
		
	}
	
}
