/*
 * Reads a sprite table and a texture table from one resource file, then uploads each texture to
 * OpenGL ES 1.1 only when a sprite that uses it is first drawn or explicitly requested. Each
 * sprite points at a texture by index, so several sprites can share one GL texture. The two draw
 * methods fetch or load the sprite's texture, merge the sprite's packed flags (flip, alpha byte,
 * quarter turns) into the caller's values, cache the sprite's texture-space rectangle, and hand
 * everything to TextRenderer. load() must run first, since it allocates every array the other
 * methods index. releaseTexture, unloadRange and unloadAll free or rebuild GL textures, and a
 * freed slot is reloaded lazily on the next draw.
 */
package large.dk.progressivemedia.rflib.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import dk.torlatro.android.PMGraphics;

import java.nio.ByteBuffer;

import large.dk.progressivemedia.rflib.storage.SaveState;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.storage.BfcFile;

/**
 * Static registry of sprites and their textures, with no instances; all state lives in the static
 * arrays below.
 */
public final class SpriteSheet
{
    /**
     * One entry per sprite record, indexed by sprite index; filled by load().
     */
    public static SpriteData[] sprites;
    /**
     * GL texture handles by texture index; a slot stays null until loadTexture fills it and
     * returns to null after releaseTexture.
     */
    public static SaveState[] textures;
    /**
     * Per-texture flags whose low nibble selects the pixel format in loadTexture and whose value 2
     * makes the draw methods skip the texture.
     */
    public static byte[] textureFlags;
    private static int spriteCount;
    private static int textureCount;
    /**
     * Resource id of each texture's pixel data, passed to BfcFile when the texture is uploaded.
     */
    private static short[] textureDataIds;
    private static short[] textureAux;
    /**
     * One-element scratch array shared by glGenTextures and glDeleteTextures to pass a single GL
     * name in or out.
     */
    private static int[] glNameBuffer = new int[1];

    /**
     * Returns 0 for a negative index; an index at or past the sprite count throws, and load() must
     * have run.
     */
    public static int getWidth(final int spriteIndex) {
        if (spriteIndex < 0) {
            return 0;
        }
        return (int)SpriteSheet.sprites[spriteIndex].width;
    }

    public static void load() {
        // All reads below come in sequence from the opened file, so their order is the file
        // layout: two counts, eight shorts per sprite, then one byte and two shorts per texture.
        BfcFile.openFile((short)4278);
        SpriteSheet.spriteCount = BfcFile.readShort();
        SpriteSheet.textureCount = BfcFile.readShort();
        SpriteSheet.sprites = new SpriteData[SpriteSheet.spriteCount];
        // Every texture slot starts null, so nothing reaches the GPU here; uploads happen on first
        // draw, ensureTexture or loadRange.
        SpriteSheet.textures = new SaveState[SpriteSheet.textureCount];
        SpriteSheet.textureFlags = new byte[SpriteSheet.textureCount];
        SpriteSheet.textureDataIds = new short[SpriteSheet.textureCount];
        SpriteSheet.textureAux = new short[SpriteSheet.textureCount];
        for (int i = 0; i < SpriteSheet.spriteCount; ++i) {
            SpriteSheet.sprites[i] = new SpriteData();
            SpriteSheet.sprites[i].textureIndex = BfcFile.readShort();
            SpriteSheet.sprites[i].width = BfcFile.readShort();
            SpriteSheet.sprites[i].height = BfcFile.readShort();
            SpriteSheet.sprites[i].flags = BfcFile.readShort();
            SpriteSheet.sprites[i].x = BfcFile.readShort();
            SpriteSheet.sprites[i].y = BfcFile.readShort();
            SpriteSheet.sprites[i].pivotX = BfcFile.readShort();
            SpriteSheet.sprites[i].pivotY = BfcFile.readShort();
        }
        for (int i = 0; i < SpriteSheet.textureCount; ++i) {
            SpriteSheet.textureFlags[i] = BfcFile.readByte();
            SpriteSheet.textureDataIds[i] = BfcFile.readShort();
            SpriteSheet.textureAux[i] = BfcFile.readShort();
        }
    }

    /**
     * Draws a sprite with float rotation in whole turns, float alpha and separate scales, loading
     * its texture on demand. A negative index or an unloadable texture draws nothing.
     */
    public static void drawSpriteScaled(final int spriteIndex, final float x, final float y, final boolean flip, final float angle, final float alpha, final float scaleX, final float scaleY) {
        if (spriteIndex < 0) {
            return;
        }
        final SpriteData spriteData = SpriteSheet.sprites[spriteIndex];
        SaveState light = SpriteSheet.textures[spriteData.textureIndex];
        // The sprite index is passed, not the texture index, because ensureTexture looks the
        // texture up itself; the second check catches formats loadTexture does not handle, which
        // leave the slot null.
        if (light == null) {
            ensureTexture(spriteIndex);
            light = SpriteSheet.textures[spriteData.textureIndex];
            if (light == null) {
                return;
            }
        }
        boolean flipped = flip;
        float rotation = angle;
        float alphaValue = alpha;
        float drawScaleX;
        float drawScaleY;
        // 0xFF00 means alpha byte 255 with flip and rotation bits clear, which the else branch
        // would also leave unchanged, so the caller's values pass straight through.
        if ((spriteData.flags & 0xFFFF) == 0xFF00) {
            drawScaleX = scaleX;
            drawScaleY = scaleY;
        }
        else {
            flipped ^= ((spriteData.flags & 0x1) > 0);
            // The high byte scales alpha; for example a high byte of 0x80 multiplies alpha by
            // 128/255, about 0.5.
            alphaValue *= ((spriteData.flags & 0xFF00) >> 8) / 255.0f;
            // Bits 1 and 2 give 0 to 3 quarter turns, each adding 0.25 of a turn; flags 0x4 give 2
            // quarter turns, adding 0.5.
            final int quarterTurns = (spriteData.flags & 0x6) >> 1;
            rotation += quarterTurns * 0.25f;
            // an odd number of quarter turns swaps the axes
            if ((quarterTurns & 0x1) == 0x1) {
                drawScaleX = scaleY;
                drawScaleY = scaleX;
            }
            else {
                drawScaleX = scaleX;
                drawScaleY = scaleY;
            }
        }
        // Wraps negative rotation into 0..1: -0.25 gives 0 - 1 = -1 subtracted, so 0.75; -1.25
        // subtracts -2, also giving 0.75.
        if (rotation < 0.0f) {
            rotation -= (int)rotation - 1;
        }
        // Removes whole turns, so 1.5 becomes 0.5; exactly 1.0 is not greater than 1 and is kept.
        if (rotation > 1.0f) {
            rotation -= (int)rotation;
        }
        // Textures whose type nibble is 2 are never drawn.
        if ((SpriteSheet.textureFlags[spriteData.textureIndex] & 0xF) == 0x2) {
            return;
        }
        // -1 marks the texture-space rectangle as not yet computed, so it is filled once from the
        // texture size and reused on later draws.
        if (spriteData.cacheLeft == -1) {
            spriteData.cacheLeft = Label.fixedMultiply(spriteData.x << 16, light.texWidth);
            spriteData.cacheTop = Label.fixedMultiply(spriteData.y << 16, light.texHeight);
            // Addition binds tighter than the shift, so the right edge is (x + width) shifted into
            // 16.16 fixed point.
            spriteData.cacheRight = Label.fixedMultiply(spriteData.x + spriteData.width << 16, light.texWidth);
            spriteData.cacheBottom = Label.fixedMultiply(spriteData.y + spriteData.height << 16, light.texHeight);
        }
        TextRenderer.drawImageScaled(light.index, light.counter, spriteData.width, spriteData.height, spriteData.pivotX, spriteData.pivotY, spriteData.cacheLeft, spriteData.cacheTop, spriteData.cacheRight, spriteData.cacheBottom, x, y, flipped, rotation, alphaValue, drawScaleX, drawScaleY);
    }

    /**
     * Loads the texture of each sprite index from start to start + count - 1; sprites sharing a
     * texture load it once, since loadTexture returns early for a filled slot, and a count of 0 or
     * less does nothing.
     */
    public static void loadRange(final int start, final int count) {
        for (int i = start; i < start + count; ++i) {
            ensureTexture(i);
        }
    }

    /**
     * Integer variant of drawSpriteScaled: whole-pixel position, rotation in degrees, alpha 0..255
     * and unit scale. Same lazy load and early returns.
     */
    public static void drawSpriteAt(final int spriteIndex, final int x, final int y) {
    	
    	if (spriteIndex < 0) {
            return;
        }
    	
    	final SpriteData sprite = SpriteSheet.sprites[spriteIndex];
        SaveState l = SpriteSheet.textures[sprite.textureIndex];
        if (l == null) {
            ensureTexture(spriteIndex);
            l = SpriteSheet.textures[sprite.textureIndex];
            if (l == null) {
                return;
            }
        }
        
        int alpha = 255;
        int angleDegrees = 0;
        boolean flipVertical = false;
        // 65280 is 0xFF00, the same pass-through case as in drawSpriteScaled, which keeps alpha at
        // 255.
        if ((sprite.flags & 0xFFFF) != 65280) {
            final int quarterTurns = (sprite.flags & 0x6) >> 1;
        	angleDegrees = angleDegrees + quarterTurns * 90;
        	flipVertical = flipVertical ^ ((sprite.flags & 0x1) > 0);
            // The high byte is mapped by multiplying and shifting: high byte 0x80 gives 0x8000 *
            // 255 >> 16 = 127, and 0xFF gives 254.
            alpha = (sprite.flags & 0xFF00) * 255 >> 16;
        }
        
        // Quarter turns yield only 0, 90, 180 or 270 here, so this wrap leaves those values as
        // they are.
        angleDegrees %= 360;
        if (angleDegrees < 0) {
        	angleDegrees += 360;
        }
        if ((SpriteSheet.textureFlags[sprite.textureIndex] & 0xF) == 0x2) {
            return;
        }
        if (sprite.cacheLeft == -1) {
            sprite.cacheLeft = Label.fixedMultiply(sprite.x << 16, l.texWidth);
            sprite.cacheTop = Label.fixedMultiply(sprite.y << 16, l.texHeight);
            sprite.cacheRight = Label.fixedMultiply(sprite.x + sprite.width << 16, l.texWidth);
            sprite.cacheBottom = Label.fixedMultiply(sprite.y + sprite.height << 16, l.texHeight);
        }
        // 65536 is 1.0 in 16.16 fixed point for both scales.
        TextRenderer.drawImageFixed(l.index, l.counter, sprite.width, sprite.height, sprite.pivotX, sprite.pivotY, sprite.cacheLeft, sprite.cacheTop, sprite.cacheRight, sprite.cacheBottom, x, y, flipVertical, angleDegrees, alpha, 65536, 65536);
    }

    /**
     * Creates the GL texture for one texture index unless its slot is already filled. The mipmap
     * flag picks repeat wrapping with generated mipmaps, or edge clamping without. Formats other
     * than 0, 11, 12 and 13 leave the slot null.
     */
    private static void loadTexture(final int textureIndex, final boolean mipmap) {
        if (SpriteSheet.textures[textureIndex] != null) {
            return;
        }
        switch (SpriteSheet.textureFlags[textureIndex] & 0xF) {
            case 0: {
                // The new GL name arrives in glNameBuffer[0] and is copied into the SaveState just
                // below.
                GLES11.glGenTextures(1, SpriteSheet.glNameBuffer, 0);
                final byte[] file = BfcFile.readFile(SpriteSheet.textureDataIds[textureIndex]);
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = false;
                opts.inDither = false;
                // Asks for 16-bit RGB with no density scaling or dithering, so the decoded pixels
                // keep the stored size.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                final Bitmap im = BitmapFactory.decodeByteArray(file, 0, file.length, opts);
                GLUtils.getInternalFormat(im);
                final short width = (short)im.getWidth();
                final short height = (short)im.getHeight();
                final SaveState texture = new SaveState(SpriteSheet.glNameBuffer[0], width, height);
                // 2 when the decoded bitmap carries alpha, 0 when it does not; TextRenderer
                // receives this value with each draw.
                texture.counter = (im.hasAlpha() ? 2 : 0);
                SpriteSheet.textures[textureIndex] = texture;
                // The texture is bound first so that the parameter and upload calls that follow
                // apply to it.
                PMGraphics.setTexture(texture.index);
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                if (mipmap) {
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    // Set before the upload, so GL builds the mip levels from the level-0 image
                    // when it is sent.
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, 1.0f);
                    // Records that this texture was made with mipmaps, so unloadAll can rebuild it
                    // the same way.
                    texture.dirty = true;
                }
                else {
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
                }
                // Modulate multiplies texel colour by the current colour, which lets the draw
                // colour tint and fade the sprite.
                GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);
                GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, im, 0);
                final int error = GLES11.glGetError();
                if (error != 0) {
                    final String message = "Texture load error " + error;
                }
                break;
            }
            case 11: {
                GLES11.glGenTextures(1, SpriteSheet.glNameBuffer, 0);
                BfcFile.openFile(SpriteSheet.textureDataIds[textureIndex]);
                // Width and height are stored in the opposite byte order to the reader's, so each
                // short is byte-swapped.
                final short width = BfcFile.swapBytes(BfcFile.readShort());
                final short height = BfcFile.swapBytes(BfcFile.readShort());
                final SaveState texture = new SaveState(SpriteSheet.glNameBuffer[0], width, height);
                texture.counter = 0;
                SpriteSheet.textures[textureIndex] = texture;
                // The buffer covers the full widthPow2 by heightPow2 area at 2 bytes per pixel;
                // the part outside the image stays zero, as new Java arrays are zero-filled.
                final byte[] fileBuffer = new byte[texture.widthPow2 * texture.heightPow2 * 2];
                final int rowBytes = width * 2;
                final int stride = texture.widthPow2 * 2;
                // Each source row of width * 2 bytes lands at a stride of widthPow2 * 2; with
                // width 100 and widthPow2 128, rows of 200 bytes start every 256 bytes, leaving 56
                // zero bytes of padding.
                for (int offset = 0, row = 0; row < height; ++row, offset += stride) {
                    BfcFile.readBytes(fileBuffer, offset, rowBytes);
                }
                final ByteBuffer pixels = ByteBuffer.wrap(fileBuffer);
                PMGraphics.setTexture(texture.index);
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                if (mipmap) {
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, 1.0f);
                    texture.dirty = true;
                }
                else {
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
                }
                // The GL_UNSIGNED_SHORT_5_6_5 type matches the 2 bytes
                // per pixel read above.
                GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, texture.widthPow2, texture.heightPow2, 0, GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, pixels);
                final int error = GLES11.glGetError();
                if (error != 0) {
                    final String message = "Texture load error " + error;
                }
                break;
            }
            case 12: {
                GLES11.glGenTextures(1, SpriteSheet.glNameBuffer, 0);
                BfcFile.openFile(SpriteSheet.textureDataIds[textureIndex]);
                final short width = BfcFile.swapBytes(BfcFile.readShort());
                final short height = BfcFile.swapBytes(BfcFile.readShort());
                final SaveState texture = new SaveState(SpriteSheet.glNameBuffer[0], width, height);
                // 2 for this 32-bit RGBA format, as for case-0 bitmaps with alpha.
                texture.counter = 2;
                SpriteSheet.textures[textureIndex] = texture;
                final byte[] fileBuffer = new byte[texture.widthPow2 * texture.heightPow2 * 4];
                // Same row padding as case 11, at 4 bytes per pixel.
                final int rowBytes = width * 4;
                final int stride = texture.widthPow2 * 4;
                for (int offset = 0, row = 0; row < height; ++row, offset += stride) {
                    BfcFile.readBytes(fileBuffer, offset, rowBytes);
                }
                final ByteBuffer pixels = ByteBuffer.wrap(fileBuffer);
                PMGraphics.setTexture(texture.index);
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                if (mipmap) {
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, 1.0f);
                    texture.dirty = true;
                }
                else {
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
                }
                GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, texture.widthPow2, texture.heightPow2, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, pixels);
                final int error = GLES11.glGetError();
                if (error != 0) {
                    final String message = "Texture load error " + error;
                }
                break;
            }
            case 13: {
                GLES11.glGenTextures(1, SpriteSheet.glNameBuffer, 0);
                BfcFile.openFile(SpriteSheet.textureDataIds[textureIndex]);
                final short width = BfcFile.swapBytes(BfcFile.readShort());
                final short height = BfcFile.swapBytes(BfcFile.readShort());
                final SaveState texture = new SaveState(SpriteSheet.glNameBuffer[0], width, height);
                // 1 when TextRenderer.usePremultiplied is set, otherwise 2, for this 16-bit RGBA
                // format.
                texture.counter = (TextRenderer.usePremultiplied ? 1 : 2);
                SpriteSheet.textures[textureIndex] = texture;
                // Same 2-byte-per-pixel padded layout as case 11.
                final byte[] fileBuffer = new byte[texture.widthPow2 * texture.heightPow2 * 2];
                final int rowBytes = width * 2;
                final int stride = texture.widthPow2 * 2;
                for (int offset = 0, row = 0; row < height; ++row, offset += stride) {
                    BfcFile.readBytes(fileBuffer, offset, rowBytes);
                }
                final ByteBuffer pixels = ByteBuffer.wrap(fileBuffer);
                PMGraphics.setTexture(texture.index);
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                if (mipmap) {
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, 1.0f);
                    texture.dirty = true;
                }
                else {
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
                }
                // The GL_UNSIGNED_SHORT_5_5_5_1 type packs RGBA into the 2
                // bytes per pixel read above.
                GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, texture.widthPow2, texture.heightPow2, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_SHORT_5_5_5_1, pixels);
                final int error = GLES11.glGetError();
                if (error != 0) {
                    final String message = "Texture load error " + error;
                }
                break;
            }
            // Any other type leaves the slot null, and the draw methods then return without
            // drawing.
            default:
                break;
        }
    }

    /**
     * Returns 0 for a negative index, like getWidth.
     */
    public static int getHeight(final int spriteIndex) {
        if (spriteIndex < 0) {
            return 0;
        }
        return (int)SpriteSheet.sprites[spriteIndex].height;
    }

    // drops every loaded texture and loads it again with its previous mipmap setting
    public static void unloadAll() {
        // Only slots already filled are rebuilt; null slots stay null until drawn.
        for (int i = 0; i < SpriteSheet.textures.length; ++i) {
            final SaveState light = SpriteSheet.textures[i];
            if (light != null) {
                SpriteSheet.textures[i] = null;
                // The slot is cleared first because loadTexture does nothing for a filled slot;
                // dirty passes the earlier mipmap choice back in.
                loadTexture(i, light.dirty);
            }
        }
        // Each reload bound its own texture, so the binding is reset to 0 afterwards.
        PMGraphics.setTexture(0);
        System.gc();
    }

    /**
     * Releases the texture of each sprite index in the range; later sprites sharing an already
     * released texture find a null slot and return.
     */
    public static void unloadRange(final int start, final int count) {
        for (int i = start; i < start + count; ++i) {
            releaseTexture(i);
        }
    }

    /**
     * Returns 0 for a negative index; otherwise the stored pivot offset.
     */
    public static int getPivotX(final int spriteIndex) {
        if (spriteIndex < 0) {
            return 0;
        }
        return (int)SpriteSheet.sprites[spriteIndex].pivotX;
    }

    public static int getPivotY(final int spriteIndex) {
        if (spriteIndex < 0) {
            return 0;
        }
        return (int)SpriteSheet.sprites[spriteIndex].pivotY;
    }

    /**
     * Always loads without mipmaps; does nothing if the texture is already loaded or the index is
     * negative.
     */
    public static void ensureTexture(final int spriteIndex) {
        if (spriteIndex < 0) {
            return;
        }
        loadTexture(SpriteSheet.sprites[spriteIndex].textureIndex, false);
    }

    /**
     * Deletes the GL texture used by a sprite and clears its slot, so the next draw reloads it
     * without mipmaps.
     */
    public static void releaseTexture(final int spriteIndex) {
        if (spriteIndex < 0) {
            return;
        }
        final short textureIndex = SpriteSheet.sprites[spriteIndex].textureIndex;
        final SaveState light = SpriteSheet.textures[textureIndex];
        if (light == null) {
            return;
        }
        // Unbinds first so PMGraphics does not keep reporting a GL name that is about to be
        // deleted.
        if (PMGraphics.getTexture() == light.index) {
            PMGraphics.setTexture(0);
        }
        // The shared scratch array carries the single name to glDeleteTextures.
        SpriteSheet.glNameBuffer[0] = light.index;
        GLES11.glDeleteTextures(1, SpriteSheet.glNameBuffer, 0);
        SpriteSheet.textures[textureIndex] = null;
    }
}
