/*
 * Draws a fixed 480x320 frame through the native PMGraphics layer and GlState, and lays out and
 * draws bitmap-font text using FontData metrics and SpriteStore atlases. The static initializer
 * loads the native rflib library. beginFrame centres the target in the view and sets the viewport,
 * projection and clip. drawGlyphs culls whole text lines against the cached clip fields.
 */
package normal.dk.progressivemedia.rflib.texture;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import normal.dk.progressivemedia.rflib.gl.GlState;
import normal.dk.progressivemedia.rflib.util.FixedMath;

public final class Renderer {
   private static int targetWidth;
   private static int targetHeight;
   /**
    * The surface size, which must be set before beginFrame so the target can be centred.
    */
   public static int viewWidth;
   public static int viewHeight;
   private static int batchFlag;
   private static int offsetX;
   private static int offsetY;
   private static int clipWidth;
   private static int clipHeight;
   /**
    * Controls whether fonts flagged 13 may use draw mode 1; init clears it for one renderer
    * family.
    */
   public static boolean blendSupported;

   static {
      System.loadLibrary("rflib");
      blendSupported = true;
   }

   /**
    * Draws word-wrapped text inside a box, one line per lineSpan + leading, and returns the index
    * where drawing stopped so a later call can continue from there. It returns -2 if the font is
    * not loaded. Lines break as in FontData.wrapLines, except that code 15 also ends the window,
    * and maxLen cuts the text off at that index.
    */
   public static int wrapText(int x, int y, int maxWidth, int boxHeight, String text, int fontIdx, int skipFirst, int maxLen, boolean centered) {
      if (!FontData.isLoaded(fontIdx)) {
         return -2;
      } else {
         int len = text.length();
         // This is the last y at which a full line still fits: with y 0, box 100, lineSpan 16 and
         // leading 4 it is 81, so lines draw at 0, 20, 40, 60 and 80.
         int maxY = y + boxHeight - (FontData.lineSpan[fontIdx] + FontData.leading[fontIdx] - 1);
         int consecutiveSpaces = 0;
         boolean atLineStart = true;
         boolean seenText = false;
         int index = 0;

         while(index < len && y < maxY) {
            char c = text.charAt(index);
            switch(c) {
            case 10:
               // A second newline in a row after text moves down one blank line, and drawing stops
               // if that passes maxY.
               if (!atLineStart && consecutiveSpaces > 0) {
                  y += FontData.lineSpan[fontIdx] + FontData.leading[fontIdx];
                  if (y > maxY) {
                     return index;
                  }
               }

               ++consecutiveSpaces;
               ++index;
               break;
            case 15:
               ++index;
               break;
            case 32:
               ++index;
               break;
            default:
               consecutiveSpaces = 0;
               seenText = true;
            }

            if (seenText) {
               atLineStart = false;
               seenText = false;
               int fit = FontData.fitCount(maxWidth, fontIdx, text, index);
               int windowEnd = index + fit;
               if (windowEnd > len) {
                  windowEnd = len;
               }

               int splitPoint = -1;

               int j;
               for(j = index; j < windowEnd; ++j) {
                  if (text.charAt(j) == '\n') {
                     splitPoint = j;
                     break;
                  }

                  if (text.charAt(j) == ' ' || text.charAt(j) == 15) {
                     splitPoint = j;
                  }
               }

               if (j >= len || splitPoint <= 0 || text.charAt(j) == ' ' || text.charAt(j) == 15) {
                  splitPoint = j;
               }

               if (splitPoint >= maxLen) {
                  splitPoint = maxLen;
                  len = 0;
               }

               if (index > splitPoint) {
                  index = splitPoint;
               }

               if (centered) {
                  String line = text.substring(index, splitPoint);
                  int lineWidth = FontData.measureWidth(line, fontIdx);
                  int xPos = (maxWidth - lineWidth) / 2 + x;
                  drawText(xPos, y, line, fontIdx);
               } else {
                  drawGlyphs(x, y, text, fontIdx, index, splitPoint);
               }

               y += FontData.lineSpan[fontIdx] + FontData.leading[fontIdx];
               index = splitPoint;
            }
         }

         // If drawing stopped on a space or code 15, that character is skipped so the next call
         // starts at the following word.
         if (index < len && text.charAt(index) != ' ' && text.charAt(index) != 15) {
            return index;
         } else {
            return index + 1;
         }
      }
   }

   /**
    * Must run with a current GL context because it queries GL_RENDERER. When the renderer name
    * contains a specific substring, draw mode 1 is turned off, and then GlState and PMGraphics are
    * set up.
    */
   public static final void init() {
      String renderer = GLES11.glGetString(GLES11.GL_RENDERER);
      if (renderer.contains("PowerVR")) {
         blendSupported = false;
      }

      GlState.initialize();
      PMGraphics.init();
   }

   public static final void setPackedColor(int color) {
      // Takes 0xRRGGBB and ignores the top byte, so 0x336699 gives 51, 102 and 153.
      PMGraphics.setColor(color >> 16 & 255, color >> 8 & 255, color & 255);
   }

   public static final void setColorRgb(int r, int g, int b) {
      PMGraphics.setColor(r, g, b);
   }

   public static final void drawLine(int x1, int y1, int x2, int y2) {
      PMGraphics.drawLine(x1, y1, x2, y2);
   }

   public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      PMGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   /**
    * Caches the clip size so that GlState.setClip runs only when the size changes or force is set;
    * the stored origin is always 0,0.
    */
   private static void setClip(int x, int y, int cw, int ch, boolean force) {
      int cox = 0;
      int coy = 0;
      if (cox != offsetX || coy != offsetY || clipWidth != cw || clipHeight != ch || force) {
         offsetX = cox;
         offsetY = coy;
         clipWidth = cw;
         clipHeight = ch;
         GlState.setClip(cox, coy, cw, ch);
      }

   }

   public static void drawText(int x, int y, String text, int fontIdx) {
      drawGlyphs(x, y, text, fontIdx, 0, text.length());
   }

   private static void drawGlyphs(int x, int y, String text, int fontIdx, int startChar, int endChar) {
      // Skips lines that lie entirely above offsetY or below the bottom edge of the clip.
      if (y + FontData.lineSpan[fontIdx] >= offsetY && clipHeight + offsetY >= y) {
         // 32768 requests horizontal centering on the target
         if (x == 32768) {
            int centeredWidth = FontData.measureWidth(text, fontIdx);
            // A text width of 100 on the 480 target gives x 190.
            x = (targetWidth - centeredWidth) / 2;
         }

         SpriteStore.ensureLoaded(FontData.fontIds[fontIdx]);
         short spriteIdx = SpriteStore.sprites[FontData.fontIds[fontIdx]].textureIndex;
         // The low 4 flag bits of the atlas choose the draw mode: 0 or 12 use 2, 13 uses 1 when
         // blendSupported and 2 otherwise, and any other value uses 0.
         int blend = SpriteStore.flags[spriteIdx] & 15;
         int resolvedBlend = 0;
         switch(blend) {
         case 0:
         case 12:
            resolvedBlend = 2;
            break;
         case 13:
            if (blendSupported) {
               resolvedBlend = 1;
            } else {
               resolvedBlend = 2;
            }
            break;
         default:
            break;
         }

         while(startChar < endChar) {
            char c = (char)(text.charAt(startChar) & 255);
            int xAdvance;
            // Once x passes the target width, or for code 15, a character neither draws nor
            // advances x.
            if (x <= targetWidth && c != 15) {
               short idx = FontData.glyphIndex[fontIdx][c];
               if (FontData.glyphAdvance[fontIdx] == null) {
                  xAdvance = FontData.charWidth[fontIdx] + x + FontData.charSpacing[fontIdx];
               } else {
                  xAdvance = FontData.glyphAdvance[fontIdx][c] + x + FontData.charSpacing[fontIdx];
               }

               // Codes with no glyph (-1) still advance by the font's default advance.
               if (idx != -1) {
                  int h = FontData.lineSpan[fontIdx];
                  int w;
                  if (FontData.glyphAdvance[fontIdx] == null) {
                     w = FontData.charWidth[fontIdx];
                  } else {
                     w = FontData.glyphAdvance[fontIdx][c];
                  }

                  TextureRegion region = SpriteStore.textures[spriteIdx];
                  // Atlas pixel coordinates are shifted to 16.16 and scaled into texture space; a
                  // row's y is row * (lineSpan + 1), which matches the 1 px row gap from loadFont.
                  int sx = FixedMath.multiply(FontData.glyphX[fontIdx][idx] << 16, region.uScale);
                  int sy = FixedMath.multiply(FontData.glyphLine[fontIdx][idx] * (FontData.lineSpan[fontIdx] + 1) << 16, region.vScale);
                  int ex = FixedMath.multiply(w << 16, region.uScale) + sx;
                  int ey = sy + FixedMath.multiply(h << 16, region.vScale);
                  drawImage(region.textureId, resolvedBlend, (short)w, (short)h, (short)0, (short)0, sx, sy, ex, ey, x, y, false, 0, 255, 65536, 65536);
               }
            } else {
               xAdvance = x;
            }

            ++startChar;
            x = xAdvance;
         }

      }
   }

   public static final void drawImagef(int texId, int flags, short srcW, short srcH, short anchorX, short anchorY, int sx, int sy, int sw, int sh, float dx, float dy, boolean flip, float rotation, float alpha, float scaleX, float scaleY) {
      PMGraphics.drawImagef(texId, flags, srcW, srcH, anchorX, anchorY, sx, sy, sw, sh, dx, dy, flip, rotation, alpha, scaleX, scaleY);
   }

   public static final void drawImage(int texId, int flags, short srcW, short srcH, short anchorX, short anchorY, int sx, int sy, int sw, int sh, int dx, int dy, boolean flip, int rotation, int alpha, int scaleX, int scaleY) {
      PMGraphics.drawImage(texId, flags, srcW, srcH, anchorX, anchorY, sx, sy, sw, sh, dx, dy, flip, rotation, alpha, 65536, 65536);
   }

   public static final void endFrame() {
      PMGraphics.flushBuffer();
      // Flushing first sends batched geometry to GL before the clip reset and the clear; the clear
      // colour is the current draw colour made opaque.
      setClip(0, 0, targetWidth, targetHeight, false);
      GlState.setClearColor(PMGraphics.getColor() | 0xff000000);
      GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
   }

   public static final void setTint(int blendMode, int alpha, int sub) {
      PMGraphics.setTint(blendMode, alpha, sub);
   }

   public static final void fillScreen(int x, int y, int width, int height) {
      PMGraphics.fillRect(0, 0, 480, 320);
   }

   public static final void flush() {
      PMGraphics.flushBuffer();
   }

   public static final void fillCircle(int x, int y, int r) {
      PMGraphics.fillCircle(x, y, r);
   }

   public static final void beginFrame() {
      // batchFlag stays 0 until the first call sets it to -1, so only that first call flushes
      // here.
      if (batchFlag != -1) {
         PMGraphics.flushBuffer();
      }

      targetWidth = 480;
      targetHeight = 320;
      batchFlag = -1;
      // Centres the target in the view, so an 800x480 view gives offsets of 160 and 80.
      int offX = (viewWidth - targetWidth) / 2;
      int offY = (viewHeight - targetHeight) / 2;
      GlState.setViewport(offX, offY, targetWidth, targetHeight);
      GlState.setOrtho(targetWidth, targetHeight);
      setClip(0, 0, targetWidth, targetHeight, true);
      PMGraphics.setTargetSize(targetWidth, targetHeight);
   }

   public static final void drawCircle(int x, int y, int r) {
      PMGraphics.drawCircle(x, y, r);
   }
}
