/*
 * Holds metrics for up to 5 font slots in parallel static arrays and uses them to measure, fit and
 * line-wrap text. loadFont reads glyph widths and codes from the asset archive, maps each byte
 * code to a glyph, and lays the glyphs out row by row across the font's sprite atlas; Renderer
 * reads those positions to draw. Slots not marked loaded fall back to fixed-width math from
 * charWidth and charSpacing. Only the low byte of each character selects a glyph. initAll must run
 * first.
 */
package normal.dk.progressivemedia.rflib.texture;

import normal.dk.progressivemedia.rflib.storage.AssetArchive;

public final class FontData {
   public static int[] charWidth;
   public static int[] charSpacing;
   public static int[] lineSpan;
   /**
    * Sprite id per slot, -1 until loadFont sets it; isLoaded and wrapLines test this.
    */
   protected static int[] fontIds;
   protected static int[] leading;
   protected static short[][] glyphX;
   protected static byte[][] glyphAdvance;
   protected static byte[][] glyphLine;
   /**
    * Maps a byte code to a glyph index, or -1 where the font has no glyph.
    */
   public static short[][] glyphIndex;
   private static boolean[] loaded;

   public static int fitCount(int maxWidth, int fontIdx, String text, int offset) {
      int cw = charWidth[fontIdx];
      int spacing = charSpacing[fontIdx];
      int rem = maxWidth;
      // Unloaded slots use fixed cells: with width 20, cell 5 and spacing 1, (20+1)/6 = 3, because
      // three cells take 17 and four take 23.
      if (loaded[fontIdx]) {
         int count;
         // Each glyph that fits costs its advance plus spacing, but only the advance is checked.
         // With maxWidth 20, advance 6 and spacing 1, the remaining width goes 13, 6, then 0 after
         // three glyphs, so the fourth glyph fails and 3 is returned.
         for(count = offset; count < text.length(); rem -= spacing) {
            char c = text.charAt(count);
            if (c < 0) {
               ++count;
               break;
            }

            int adv = glyphAdvance[fontIdx][c & 255];
            rem -= adv;
            if (rem < 0) {
               break;
            }

            ++count;
         }

         return count - offset;
      } else {
         // fixed-width font: number of whole cells that fit
         return (rem + spacing) / (cw + spacing);
      }
   }

   public static int measureWidth(String text, int fontIdx) {
      if (!loaded[fontIdx]) {
         // Counts spacing only between cells, so "abc" with cell 5 and spacing 1 gives 3*6-1 = 17;
         // an empty string gives -spacing.
         return text.length() * (charWidth[fontIdx] + charSpacing[fontIdx]) - charSpacing[fontIdx];
      } else {
         int total = 0;
         int len = text.length();

         for(int i = 0; i < len; ++i) {
            char c = text.charAt(i);
            total += glyphAdvance[fontIdx][c & 255];
         }

         return total + charSpacing[fontIdx] * (len - 1);
      }
   }

   public static void initAll() {
      glyphIndex = new short[5][];
      charWidth = new int[5];
      lineSpan = new int[5];
      charSpacing = new int[5];
      loaded = new boolean[5];
      fontIds = new int[5];

      for(int i = 0; i < 5; ++i) {
         fontIds[i] = -1;
      }

      leading = new int[5];
      glyphX = new short[5][];
      glyphAdvance = new byte[5][];
      glyphLine = new byte[5][];
   }

   public static void loadFont(int slot, short texId, short widthRes, byte defaultAdv, short codeRes, int defSpacing, int lineHeight) {
      // Every byte code starts unmapped (-1) with the default advance, and the codes listed in
      // codeRes then override both. Each code must be below 256, and widths needs an entry for
      // every code.
      glyphIndex[slot] = new short[256];
      glyphAdvance[slot] = new byte[256];
      byte[] widths = AssetArchive.readFile(widthRes);
      short[] codes = AssetArchive.readShortArray(codeRes);
      int glyphCount = codes.length;
      fontIds[slot] = texId;
      SpriteStore.ensureLoaded(fontIds[slot]);
      glyphX[slot] = new short[glyphCount];
      glyphLine[slot] = new byte[glyphCount];

      short i;
      for(i = 0; i < 256; i = (short)(i + 1)) {
         glyphIndex[slot][i] = -1;
         glyphAdvance[slot][i] = defaultAdv;
      }

      int atlasWidth = SpriteStore.getWidth(fontIds[slot]);
      // i is reused as the x cursor within the current atlas row
      i = 0;
      int line = 0;

      short code;
      for(short idx = 0; idx < glyphCount; idx = (short)(idx + 1)) {
         code = codes[idx];
         glyphIndex[slot][code] = idx;
         glyphAdvance[slot][code] = widths[idx];
         // A glyph that would pass the atlas width starts a new row, and glyphs sit 1 px apart.
         // For an atlas 64 wide with widths 30, 30 and 10, the glyphs land at x 0, then x 31
         // (cursor 62), and since 72 > 64 the third goes to row 1 at x 0.
         if (widths[idx] + i > atlasWidth) {
            i = 0;
            ++line;
         }

         glyphLine[slot][idx] = (byte)line;
         glyphX[slot][idx] = i;
         i = (short)(i + widths[idx]);
         i = (short)(i + 1);
      }

      // Splits the atlas height evenly among the rows, less the 1 px row gap that drawGlyphs adds
      // back; a height of 34 over 2 rows gives 16.
      lineSpan[slot] = SpriteStore.getHeight(fontIds[slot]) / (line + 1) - 1;
      charWidth[slot] = SpriteStore.getWidth(fontIds[slot]) / glyphCount;
      charSpacing[slot] = defSpacing;
      leading[slot] = lineHeight;
      loaded[slot] = true;
      if (!loaded[slot]) {
         charWidth[slot] = 0;
      }

   }

   public static boolean isLoaded(int index) {
      return fontIds[index] >= 0;
   }

   /**
    * Returns the start index of each wrapped line using the same breaking rules as
    * Renderer.wrapText, but without drawing. It returns null if the font is unloaded or the lines
    * exceed the buffer, which holds at least 10 entries, or one per 8 characters.
    */
   public static int[] wrapLines(int maxWidth, String text, int fontIdx) {
      if (fontIds[fontIdx] == -1) {
         return null;
      } else {
         int len = text.length();
         int[] lines = new int[len / 8 < 10 ? 10 : len / 8];
         int lineCount = 0;
         int index = 0;
         int consecutiveNewlines = 0;
         boolean atLineStart = true;
         boolean seenText = false;

         while(true) {
            while(index < len) {
               char c = text.charAt(index);
               switch(c) {
               case 10:
                  // Only a second or later newline in a row after text records an entry, so each
                  // blank line gets its own start index.
                  if (!atLineStart && consecutiveNewlines > 0) {
                     if (lineCount >= lines.length) {
                        return null;
                     }

                     lines[lineCount++] = index;
                  }

                  ++consecutiveNewlines;
                  ++index;
                  break;
               case 15:
                  ++index;
                  break;
               case 32:
                  ++index;
                  break;
               default:
                  consecutiveNewlines = 0;
                  seenText = true;
               }

               if (seenText) {
                  atLineStart = false;
                  seenText = false;
                  int fit = fitCount(maxWidth, fontIdx, text, index);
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

                     // Keeps the last space or code 15 in the window as the break; a newline
                     // breaks at once.
                     if (text.charAt(j) == ' ' || text.charAt(j) == 15) {
                        splitPoint = j;
                     }
                  }

                  // Breaks at the window end when the text runs out, no break was found, or the
                  // next character is a space. For "hello world" with 8 glyphs fitting, the space
                  // at 5 is used, giving starts 0 and 6.
                  if (j >= len || splitPoint <= 0 || text.charAt(j) == ' ') {
                     splitPoint = j;
                  }

                  if (splitPoint >= 99999) {
                     splitPoint = 99999;
                     len = 0;
                  }

                  if (index > splitPoint) {
                     index = splitPoint;
                  }

                  if (lineCount >= lines.length) {
                     return null;
                  }

                  lines[lineCount++] = index;
                  index = splitPoint;
               }
            }

            int[] result = new int[lineCount];

            for(int i = 0; i < lineCount; ++i) {
               result[i] = lines[i];
            }

            return result;
         }
      }
   }
}
