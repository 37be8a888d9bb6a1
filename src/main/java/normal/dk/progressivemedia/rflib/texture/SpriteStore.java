/*
 * Reads a sprite table and a texture table from the asset archive, builds OpenGL ES 1.1 textures
 * from them on demand, and draws sprites through Renderer. loadData must run first, since every
 * other method indexes the static arrays it fills. Each sprite names a texture by index, so
 * several sprites can share one texture; a texture is created on first use by ensureLoaded or a
 * draw call and stays until releaseTexture deletes it. The draw methods merge the sprite's stored
 * transform with the caller's arguments, cache the sprite's texture coordinates, then hand
 * everything to Renderer.
 */
package normal.dk.progressivemedia.rflib.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import dk.torlatro.android.PMGraphics;

import java.nio.ByteBuffer;

import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.util.FixedMath;

public final class SpriteStore 
{
    /**
     * Indexed by sprite id; filled once by loadData and read by every getter and draw method.
     */
    public static SpriteEntry[] sprites;
    /**
     * Indexed by texture index; a slot stays null until createTexture builds it and becomes null
     * again after releaseTexture.
     */
    public static TextureRegion[] textures;
    /**
     * The low four bits of each entry select how createTexture decodes the texture: 0, 11, 12 and
     * 13 are handled, and any other value creates nothing.
     */
    public static byte[] flags;
    private static int spriteCount;
    private static int textureCount;
    /**
     * Value passed to AssetArchive to locate each texture's pixel data, indexed by texture index.
     */
    private static short[] dataOffsets;
    private static short[] dataSizes;
    /**
     * One-element scratch array shared by glGenTextures and glDeleteTextures; the handle created
     * is read back from slot 0 right after generation.
     */
    private static int[] glHandle = new int[1];
    
    /**
     * Reads a header of two shorts (sprite count, then texture count), then eight shorts per
     * sprite, then one byte and two shorts per texture. No texture is created here; every texture
     * slot starts null.
     */
    public static void loadData()
    {
        // Positions the archive on the table file, so the read calls that follow consume it in
        // this exact order.
        AssetArchive.openFile((short) 4278);
        spriteCount = AssetArchive.readShort();
        textureCount = AssetArchive.readShort();
        
        sprites = new SpriteEntry[spriteCount];
        textures = new TextureRegion[textureCount];
        flags = new byte[textureCount];
        dataOffsets = new short[textureCount];
        dataSizes = new short[textureCount];
        
        // Field order must match the archive layout; reading any field out of order shifts every
        // later value.
        for(int i = 0; i < spriteCount; i++)
        {
            sprites[i] = new SpriteEntry();
            sprites[i].textureIndex = AssetArchive.readShort();
            sprites[i].width = AssetArchive.readShort();
            sprites[i].height = AssetArchive.readShort();
            sprites[i].transform = AssetArchive.readShort();
            sprites[i].srcX = AssetArchive.readShort();
            sprites[i].srcY = AssetArchive.readShort();
            sprites[i].pivotX = AssetArchive.readShort();
            sprites[i].pivotY = AssetArchive.readShort();
        }
        
        // The texture table follows directly after the last sprite record.
        for(int i = 0; i < textureCount; i++)
        {
            flags[i] = AssetArchive.readByte();
            dataOffsets[i] = AssetArchive.readShort();
            dataSizes[i] = AssetArchive.readShort();
        }
    }
    
    /**
     * A negative id stands for no sprite and yields 0 here and in the three getters below; an id
     * at or above the sprite count throws ArrayIndexOutOfBoundsException.
     */
    public static int getWidth(int spriteId)
    {
        return spriteId >= 0 ? (int)sprites[spriteId].width : 0;
    }
    
    public static int getHeight(int spriteId)
    {
        return spriteId >= 0 ? (int)sprites[spriteId].height : 0;
    }
    
    public static int getPivotX(int spriteId)
    {
        return spriteId >= 0 ? (int)sprites[spriteId].pivotX : 0;
    }
    
    public static int getPivotY(int spriteId)
    {
        return spriteId >= 0 ? (int)sprites[spriteId].pivotY : 0;
    }
    
    /**
     * Always creates without mipmaps. Because createTexture returns early when the slot is filled,
     * repeat calls cost only the lookups, and a texture already built with mipmaps keeps them.
     */
    public static void ensureLoaded(int spriteId)
    {
        if(spriteId >= 0) 
            createTexture(sprites[spriteId].textureIndex, false);
    }
    
    /**
     * Covers sprite ids slot through slot + count - 1; a count of zero or less does nothing.
     */
    public static void loadRange(int slot, int count)
    {
        int end = slot + count;
        for(int i = slot; i < end; i++)  ensureLoaded(i);
    }
    
    /**
     * Deletes the texture behind a sprite, which also affects every other sprite sharing that
     * texture index; those sprites reload it on their next draw. Does nothing if the texture is
     * not loaded or the id is negative.
     */
    public static void releaseTexture(int spriteId)
    {
        if(spriteId >= 0)
        {
            short textureIndex = sprites[spriteId].textureIndex;
            if(textures[textureIndex] != null)
            {
                // If this texture is the one currently set through PMGraphics, the binding is
                // cleared first so the tracked current texture never names the deleted handle.
                if(PMGraphics.getTexture() == textures[textureIndex].textureId) PMGraphics.setTexture(0);
                glHandle[0] = textures[textureIndex].textureId;
                GLES11.glDeleteTextures(1, glHandle, 0);
                // Clearing the slot lets ensureLoaded and the draw methods rebuild the texture
                // later.
                textures[textureIndex] = null;
            }
        }
    }
    
    /**
     * Releases sprite ids slot through slot + count - 1; sprites sharing a texture release it once
     * and skip it afterwards because the slot is already null.
     */
    public static void releaseRange(int slot, int count)
    {
        int end = slot + count;
        for(int i = slot; i < end; i++) releaseTexture(i);
    }
    
    // Recreates every texture that is currently loaded.
    public static void unloadAll()
    {
        for(int i = 0; i < textures.length; i++)
        {
            TextureRegion texture = textures[i];
            if(texture != null)
            {
                // The slot must be nulled first, otherwise createTexture sees it filled and
                // returns without rebuilding; the old record's mipmapped flag is passed along so
                // the rebuilt texture keeps the same filtering.
                textures[i] = null;
                createTexture(i, texture.mipmapped);
            }
        }
        
        // Each createTexture call leaves its own texture bound, so the binding is cleared once the
        // loop ends.
        PMGraphics.setTexture(0);
        System.gc();
    }
    
    /**
     * Builds the GL texture for one texture index unless its slot is already filled. Every handled
     * type follows the same order: generate a handle, read the pixels, store the record, bind it,
     * set filtering and wrapping, upload level 0, and read the GL error state.
     */
    private static void createTexture(int textureIndex, boolean mipmap)
    {
        // Only the low nibble picks the type; the upper bits of the flag byte are ignored here.
        int typeMask = flags[textureIndex] & 0xF;
        
        if(textures[textureIndex] == null)
        {
            switch(typeMask)
            {
                case 0:
                {
                    // Type 0 holds an encoded image file that BitmapFactory decodes.
                    GLES11.glGenTextures(1, glHandle, 0);
                    
                    byte[] data = AssetArchive.readFile(dataOffsets[textureIndex]);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inScaled = false;
                    opts.inDither = false;
                    // Decodes at the file's own size with no density scaling or dithering, asking
                    // for 16-bit RGB 565 where the image allows it.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    
                    GLUtils.getInternalFormat(bmp);
                    short width = (short) bmp.getWidth();
                    short height = (short) bmp.getHeight();
                    
                    TextureRegion texture = new TextureRegion(glHandle[0], width, height);
                    // Format 2 is used for images that carry alpha and 0 for opaque ones; types 11
                    // and 12 below use the same two values.
                    texture.format = bmp.hasAlpha() ? 2 : 0;
                    textures[textureIndex] = texture;
                    // The texture must be bound before the glTexParameter calls, since GL applies
                    // them to the bound texture.
                    PMGraphics.setTexture(texture.textureId);
                    
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    // Mipmapped textures repeat at their edges and sample with
                    // GL_NEAREST_MIPMAP_LINEAR; others clamp to the edge with plain linear
                    // filtering. GL_GENERATE_MIPMAP is set before the upload so that uploading
                    // level 0 also builds the smaller levels.
                    if(mipmap)
                    {
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
                        texture.mipmapped = true;
                    }
                    else
                    {
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
                    }
                    
                    // GL_MODULATE multiplies texel colour by the current colour, so colour and
                    // alpha set by the drawing code tint the sprite.
                    GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);

                    GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bmp, 0);

                    int err = GLES11.glGetError();
                    if(err != GLES11.GL_NO_ERROR) {
                        String e = "Texture load error " + err;
                    }
                    
                }
                break;
                // Type 11 is raw 16-bit RGB 565 pixel data preceded by its width and height.
                case 11:
                {
                    GLES11.glGenTextures(1, glHandle, 0);
                    
                    AssetArchive.openFile(dataOffsets[textureIndex]);
                    
                    // The size header is stored with its bytes in the opposite order to what
                    // readShort returns, so each value is swapped.
                    short width = AssetArchive.swapBytes(AssetArchive.readShort());
                    short height = AssetArchive.swapBytes(AssetArchive.readShort());

                    TextureRegion texture = new TextureRegion(glHandle[0], width, height);
                    texture.format = 0;
                    textures[textureIndex] = texture;
                    
                    // Both padded dimensions must be at least the image's, or the row copy
                    // overruns the buffer; the extra area stays zero.
                    byte[] data = new byte[texture.paddedWidth * texture.paddedHeight * 2];
                    int srcOff = 0;
                    // With 2 bytes per pixel, a 100-pixel-wide image in a texture whose
                    // paddedWidth is 128 copies 200 bytes per row and then advances 256 bytes to
                    // the next row.
                    int dataWidth = width << 1;
                    int textureWidth = texture.paddedWidth << 1;
                    
                    // Copy each image row into the padded texture buffer.
                    for(int row = 0; row < height; row++)
                    {
                        AssetArchive.readBytes(data, srcOff, dataWidth);
                        srcOff += textureWidth;
                    }
                    
                    ByteBuffer buf = ByteBuffer.wrap(data);
                    
                    PMGraphics.setTexture(texture.textureId);
                    
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    if(mipmap)
                    {
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
                        texture.mipmapped = true;
                    }
                    else
                    {
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
                    }

                    // The upload covers the whole padded area, so the image sits in the top-left
                    // corner and texture coordinates must scale by the padded size.
                    GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, texture.paddedWidth, texture.paddedHeight, 0, GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, buf);
                    
                    int err = GLES11.glGetError();
                    if(err != GLES11.GL_NO_ERROR) {
                        String e = "Texture load error " + err;
                    }
                }
                
                break;
                // Type 12 is raw 32-bit RGBA with the same size header and padded row copy, at 4
                // bytes per pixel.
                case 12:
                {
                    GLES11.glGenTextures(1, glHandle, 0);
                    
                    AssetArchive.openFile(dataOffsets[textureIndex]);
                    
                    short width =  AssetArchive.swapBytes(AssetArchive.readShort());
                    short height =  AssetArchive.swapBytes(AssetArchive.readShort());
                    
                    TextureRegion texture = new TextureRegion(glHandle[0], width, height);
                    texture.format = 2;
                    textures[textureIndex] = texture;
                    
                    // For example, an image 100 pixels wide in a texture whose paddedWidth is 128
                    // copies 400 bytes per row and advances 512 bytes.
                    byte[] data = new byte[texture.paddedWidth * texture.paddedHeight * 4];
                    int srcOff = 0;
                    int dataWidth = width << 2;
                    int textureWidth = texture.paddedWidth << 2;
                    
                    for(int row = 0; row < height; row++)
                    {
                        AssetArchive.readBytes(data, srcOff, dataWidth);
                        srcOff += textureWidth;
                    }
                    
                    ByteBuffer buf = ByteBuffer.wrap(data);
                    
                    PMGraphics.setTexture(texture.textureId);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    if(mipmap)
                    {
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
                        texture.mipmapped = true;
                    }
                    else
                    {
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
                    }
                    
                    // Uploaded with 8 bits per channel, so alpha is kept at full precision.
                    GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, texture.paddedWidth, texture.paddedHeight, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, buf);
                    
                    int err = GLES11.glGetError();
                    if(err != GLES11.GL_NO_ERROR) {
                        String e = "Texture load error " + err;
                    }
                }
                break;
                // Type 13 is raw 16-bit RGBA 4444 data, laid out like type 11 at 2 bytes per
                // pixel.
                case 13:
                {
                    GLES11.glGenTextures(1, glHandle, 0);
                    
                    AssetArchive.openFile(dataOffsets[textureIndex]);
                    
                    short width = AssetArchive.swapBytes(AssetArchive.readShort());
                    short height = AssetArchive.swapBytes(AssetArchive.readShort());
                    
                    TextureRegion texture = new TextureRegion(glHandle[0], width, height);
                    // Format 1 is chosen only when Renderer.blendSupported is set; otherwise this
                    // texture uses format 2, like the other types' alpha images.
                    texture.format = Renderer.blendSupported ? 1 : 2;
                    textures[textureIndex] = texture;
                    
                    byte[] data = new byte[texture.paddedWidth * texture.paddedHeight * 2];
                    int srcOff = 0;
                    int dataWidth = width << 1;
                    int textureWidth = texture.paddedWidth << 1;
                    
                    for(int row = 0; row < height; row++)
                    {
                        AssetArchive.readBytes(data, srcOff, dataWidth);
                        srcOff += textureWidth;
                    }
                    
                    ByteBuffer buf = ByteBuffer.wrap(data);
                    
                    PMGraphics.setTexture(texture.textureId);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                    GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    if(mipmap)
                    {
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST_MIPMAP_LINEAR);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
                        texture.mipmapped = true;
                    }
                    else
                    {
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
                        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
                    }
                    
                    GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, texture.paddedWidth, texture.paddedHeight, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_SHORT_4_4_4_4, buf);
                    
                    int err = GLES11.glGetError();
                    if(err != GLES11.GL_NO_ERROR) {
                        String e = "Texture load error " + err;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Draws with float arguments. Rotation is measured in whole turns, so 0.25 is a quarter turn.
     * A missing texture is loaded first; if it still cannot be built, nothing is drawn.
     */
    public static void drawSprite(int spriteId, float x, float y, boolean flip, float rotation, float alpha, float scaleX, float scaleY)
    {
        if(spriteId >= 0)
        {
            SpriteEntry sprite = sprites[spriteId];
            
            TextureRegion texture = textures[sprite.textureIndex];
            if(texture == null)
            {
                ensureLoaded(spriteId);
                texture = textures[sprite.textureIndex];
                if(texture == null) return;
            }
            
            // Bit 0 flips, bits 1-2 give quarter turns, the high byte scales alpha; 0xFF00 means untransformed.
            if((sprite.transform & 0xFFFF) != 0xFF00)
            {
                // The sprite's own flip bit toggles the caller's flip rather than replacing it, so
                // flip requested on a flipped sprite cancels out.
                flip = flip ^ ((sprite.transform & 1) > 0);
                
                // The high byte scales the caller's alpha; for a transform of 0x8003 the factor is
                // 128 / 255, about 0.5, the flip bit is set, and (3 & 6) >> 1 gives one quarter
                // turn.
                int spriteAlpha = sprite.transform & 0xFF00;
                spriteAlpha >>= 8;
                float alphaFactor = spriteAlpha / 255.0F;
                alpha *= alphaFactor;
                
                int quarterTurns = (sprite.transform & 6) >> 1;
                rotation += quarterTurns * 0.25F;
                
                // An odd number of quarter turns swaps width and height on screen, so the two
                // scale factors are exchanged to keep each one on its original axis.
                if((quarterTurns & 1) == 1) 
                {
                    float t = scaleX;
                    scaleX = scaleY;
                    scaleY = t;
                }
            }
            
            // Brings rotation into the range 0 to 1: -0.25 becomes 0.75, -1.5 becomes 0.5 and 1.25
            // becomes 0.25. A value of exactly 1.0 is left unchanged.
            if(rotation < 0.0F) rotation -= (float)((int)rotation - 1);
            if(rotation > 1.0F) rotation -= (float)((int)rotation);
            
            // Textures whose type nibble is 2 are never passed to Renderer.
            int formatMask = 0xF & flags[sprite.textureIndex];
            if(formatMask != 2)
            {
                // Compute the fixed-point texture coordinates once.
                if(sprite.u0 == -1) 
                {
                    // Shifting by 16 puts the pixel position in 16.16 fixed point before it is
                    // scaled by the texture's uScale or vScale. A u0 of -1 marks the four values
                    // as not yet computed, and once set they are reused on every later draw.
                    sprite.u0 = FixedMath.multiply(sprite.srcX << 16, texture.uScale);
                    sprite.v0 = FixedMath.multiply(sprite.srcY << 16, texture.vScale);
                    sprite.u1 = FixedMath.multiply((sprite.srcX + sprite.width) << 16, texture.uScale);
                    sprite.v1 = FixedMath.multiply((sprite.srcY + sprite.height) << 16, texture.vScale);
                }
                
                Renderer.drawImagef(texture.textureId, texture.format, sprite.width, sprite.height, sprite.pivotX, sprite.pivotY, sprite.u0, sprite.v0, sprite.u1, sprite.v1, x, y, flip, rotation, alpha, scaleX, scaleY);
            }
        }
        
    }
    
    /**
     * Integer variant that applies only the sprite's stored transform, with no caller rotation,
     * scale or alpha.
     */
    public static void drawSpriteAt(int spriteId, int x, int y)
    {
        if(spriteId >= 0)
        {
            SpriteEntry sprite = sprites[spriteId];
            
            TextureRegion texture = textures[sprite.textureIndex];
            if(texture == null)
            {
                ensureLoaded(spriteId);
                texture = textures[sprite.textureIndex];
                if(texture == null) return;
            }
            
            int angle = 0;
            boolean flip = false;
            int alpha = 0;
            int r, g;

            // Rotation here is in degrees rather than turns, so the two quarter-turn bits give 0,
            // 90, 180 or 270.
            if((sprite.transform & 0xFFFF) != 0xFF00)
            {
                angle = (sprite.transform & 6) >> 1;
                angle *= 90;
                
                flip = (sprite.transform & 1) > 0;
                
                // Maps the high byte onto 0 to 254: a transform of 0x8000 gives 0x8000 * 255 >> 16
                // = 127. Only the untransformed value 0xFF00 reaches the full 255, through the
                // else branch.
                alpha = (sprite.transform & 0xFF00);
                alpha *= 255;
                alpha >>= 16;
            }
            else
            {
                flip = false;
                alpha = 0xFF;
                angle = 0;
            }
            
            angle %= 360;
            if(angle < 0) angle += 360;
            
            // 65536 is 1 << 16, the same one-unit scale the texture coordinate conversion below
            // uses.
            r = 65536;
            g = 65536;
            
            // Texture type 2 is skipped here exactly as in drawSprite.
            int formatMask = 0xF & flags[sprite.textureIndex];
            if(formatMask != 2)
            {
                // Compute the fixed-point texture coordinates once.
                if(sprite.u0 == -1) 
                {
                    sprite.u0 = FixedMath.multiply(sprite.srcX << 16, texture.uScale);
                    sprite.v0 = FixedMath.multiply(sprite.srcY << 16, texture.vScale);
                    sprite.u1 = FixedMath.multiply((sprite.srcX + sprite.width) << 16, texture.uScale);
                    sprite.v1 = FixedMath.multiply((sprite.srcY + sprite.height) << 16, texture.vScale);
                }
                
                // Texture coordinates are shared with drawSprite through the same cached fields,
                // so whichever method draws the sprite first computes them.
                Renderer.drawImage(texture.textureId, texture.format, sprite.width, sprite.height, sprite.pivotX, sprite.pivotY, sprite.u0, sprite.v0, sprite.u1, sprite.v1, x, y, flip, angle, alpha, r, g);
            }
        }
    }
}
