package qhd.dk.progressivemedia.rflib.texture;

import qhd.dk.progressivemedia.rflib.storage.BundleFile;

/**
 * Font definitions and text layout helpers for bitmap-font text rendering.
 *
 * <p>{@code Font} stores the metrics and glyph mappings of up to five
 * fonts, indexed by font ID, and provides:</p>
 *
 * <ol>
 *   <li><b>Glyph lookup</b> - character-to-glyph mapping and each glyph's
 *       position in the font's texture atlas, used by
 *       {@link Renderer#drawText}.</li>
 *   <li><b>Text layout</b> - width measurement ({@link #measureWidth}),
 *       character fitting ({@link #fitChars}) and line-wrapping
 *       ({@link #wrapText}).</li>
 * </ol>
 *
 * <p>Two glyph-metric modes exist:</p>
 * <ul>
 *   <li><b>Uniform</b> - every glyph has the same width
 *       (stored in {@link #glyphWidth}).</li>
 *   <li><b>Proportional</b> - each character has its own width stored in
 *       {@link #glyphWidths}. {@link #loadFont} always marks a font as
 *       proportional.</li>
 * </ul>
 *
 * @see Renderer#drawText(int, int, String, int)
 * @see TextureManager
 */
public final class Font {

    /** Uniform pixel width of each glyph, used when a font is not
     * proportional. Indexed by font ID. */
    public static int[] glyphWidth;

    /** Extra horizontal spacing (in pixels) added between consecutive
     * glyphs. Indexed by font ID. */
    public static int[] letterSpacing;

    /** Pixel height of a glyph row in the font's atlas. Indexed by font ID. */
    public static int[] lineHeight;

    /**
     * Measures the pixel width of a string when rendered with the given font.
     *
     * <p>For uniform fonts the formula is:</p>
     * <pre>&nbsp;length × (glyphWidth + letterSpacing) − letterSpacing</pre>
     *
     * <p>For proportional fonts, the widths of all individual characters are
     * summed and the spacing is multiplied by {@code length − 1}.</p>
     *
     * @param str    the string to measure
     * @param fontId the font ID
     * @return the total width in pixels
     *
     * @see #fitChars
     */
    public static int measureWidth(String str, int fontId) {
        int totalWidth;
        if (!proportional[fontId]) {
            int extraPerGlyph = glyphWidth[fontId] + letterSpacing[fontId];
            int length = str.length();
            totalWidth = length * extraPerGlyph - letterSpacing[fontId];
        } else {
            int length = str.length();
            int sum = 0;
            for (int i = 0; i < length; i++) {
                char c = str.charAt(i);
                sum += glyphWidths[fontId][c & 0xff];
            }
            int spacingTotal = (length - 1) * letterSpacing[fontId];
            totalWidth = sum + spacingTotal;
        }
        return totalWidth;
    }

    /** Whether each font uses per-character widths. */
    private static boolean[] proportional;

    /**
     * Allocates all font metric arrays for five font slots and marks every
     * slot as not loaded. Call before {@link #loadFont}.
     */
    public static void init() {
        int maxFonts = 5;
        glyphMap = new short[maxFonts][];
        glyphWidth = new int[maxFonts];
        lineHeight = new int[maxFonts];
        letterSpacing = new int[maxFonts];
        proportional = new boolean[maxFonts];
        fontIds = new int[maxFonts];
        for (int i = 0; i < maxFonts; i++) {
            fontIds[i] = -1;
        }
        lineSpacing = new int[maxFonts];
        glyphOffsets = new short[maxFonts][];
        glyphWidths = new byte[maxFonts][];
        lineIndices = new byte[maxFonts][];
    }

    /** Texture ID of each font's glyph atlas in {@link TextureManager},
     * or {@code -1} if no font is loaded in the slot. */
    protected static int[] fontIds;

    /** Extra vertical spacing between text lines. Indexed by font ID. */
    protected static int[] lineSpacing;

    /**
     * Loads a font and prepares it for text rendering.
     *
     * <ol>
     *   <li>Reads the glyph widths and the glyph character codes from
     *       {@link BundleFile}.</li>
     *   <li>Makes sure the atlas texture is loaded in
     *       {@link TextureManager}.</li>
     *   <li>Sets every character to "no glyph" with the default width,
     *       then maps each glyph's character to its glyph index and
     *       width.</li>
     *   <li>Lays the glyphs out left to right in rows of the atlas width,
     *       with one pixel between glyphs, recording each glyph's row and
     *       x offset.</li>
     * </ol>
     *
     * @param fontId               the font slot to load
     * @param textureResourceId    the texture ID of the glyph atlas
     * @param widthResourceId      the resource holding one width per glyph
     * @param glyphWidth           width of characters without a glyph
     * @param glyphMapResourceId   the resource holding one character code per glyph
     * @param letterSpacing        additional horizontal spacing between glyphs
     * @param lineSpacing          additional vertical spacing between lines
     */
    public static void loadFont(
            int fontId,
            short textureResourceId,
            short widthResourceId,
            byte glyphWidth,
            short glyphMapResourceId,
            int letterSpacing,
            int lineSpacing) {
        glyphMap[fontId] = new short[256];
        glyphWidths[fontId] = new byte[256];

        byte[] fontSizes = BundleFile.loadFile(widthResourceId);
        short[] fontMap = BundleFile.loadShortArray(glyphMapResourceId);
        int numGlyphs = fontMap.length;

        fontIds[fontId] = textureResourceId;
        TextureManager.ensureLoaded(fontIds[fontId]);

        glyphOffsets[fontId] = new short[numGlyphs];
        lineIndices[fontId] = new byte[numGlyphs];

        for (short i = 0; i < 256; i++) {
            glyphMap[fontId][i] = -1;
            glyphWidths[fontId][i] = glyphWidth;
        }

        int textureWidth = TextureManager.getWidth(fontIds[fontId]);
        short currentX = 0;
        int currentLine = 0;

        for (short i = 0; i < numGlyphs; i++) {
            short character = fontMap[i];
            glyphMap[fontId][character] = i;
            glyphWidths[fontId][character] = fontSizes[i];

            if (fontSizes[i] + currentX > textureWidth) {
                currentX = 0;
                currentLine++;
            }

            lineIndices[fontId][i] = (byte) currentLine;
            glyphOffsets[fontId][i] = currentX;
            currentX += fontSizes[i] + 1;
        }

        int totalHeight = TextureManager.getHeight(fontIds[fontId]);
        lineHeight[fontId] = (totalHeight / (currentLine + 1)) - 1;

        Font.glyphWidth[fontId] = TextureManager.getWidth(fontIds[fontId]) / numGlyphs;
        Font.letterSpacing[fontId] = letterSpacing;

        Font.lineSpacing[fontId] = lineSpacing;
        proportional[fontId] = true;
        if (proportional[fontId] == false) {
            Font.glyphWidth[fontId] = 0;
        }
    }

    /**
     * Returns whether a font is loaded in the given slot.
     *
     * @param fontId the font ID to check
     * @return {@code true} if the font has been loaded
     */
    public static boolean isLoaded(int fontId) {
        return fontIds[fontId] >= 0;
    }

    /**
     * Calculates how many characters of a string fit in the given pixel width
     * for the specified font.
     *
     * <p>For a uniform font the count is computed arithmetically:</p>
     * <pre>&nbsp;(width + letterSpacing) / (glyphWidth + letterSpacing)</pre>
     *
     * <p>For a proportional font each character's width is subtracted from
     * the remaining width, followed by {@code letterSpacing}, until a
     * character no longer fits.</p>
     *
     * @param width  available width in pixels
     * @param fontId the font ID
     * @param str    the string to fit
     * @param start  start index into {@code str}
     * @return the number of characters that fit
     *
     * @see #measureWidth
     */
    public static int fitChars(int width, int fontId, String str, int start) {
        int result;
        if (!proportional[fontId]) {
            result = (width + letterSpacing[fontId])
                    / (glyphWidth[fontId] + letterSpacing[fontId]);
        } else {
            int remaining = width;
            int length = str.length();
            int i;
            for (i = start; i < length; i++) {
                char c = str.charAt(i);
                if (c < 0) return i - start + 1;

                int afterGlyph = remaining - glyphWidths[fontId][c & 0xff];
                if (afterGlyph < 0) {
                    break;
                }
                remaining = afterGlyph - letterSpacing[fontId];
            }
            result = i - start;
        }
        return result;
    }

    /**
     * Wraps a string into lines that each fit within the given pixel width.
     *
     * <p>This method scans the string, using {@link #fitChars} to determine
     * how many characters can fit on a line, then breaks at the last space,
     * {@code \u000f} or newline within that range. The returned array
     * contains the character index of the start of each line.</p>
     *
     * <ul>
     *   <li>A newline after at least one other newline, once text has
     *       started, records an empty line at its position.</li>
     *   <li>Spaces and {@code \u000f} between lines are skipped.</li>
     * </ul>
     *
     * @param width  maximum pixel width for each line
     * @param str    the string to wrap
     * @param fontId the font ID
     * @return an array of character indices marking the start of each line,
     *         or {@code null} if the font is not loaded or there are more
     *         lines than {@code max(10, length / 8)}
     *
     * @see #fitChars
     */
    public static int[] wrapText(int width, String str, int fontId) {
        if (fontIds[fontId] == -1) return null;

        int length = str.length();
        int estimatedSize = length / 8;
        if (estimatedSize < 10) estimatedSize = 10;

        int[] lines = new int[estimatedSize];
        int numLines = 0;
        int consecutiveNewlines = 0;
        boolean skipSpaces = true;
        boolean lastWasSpace = false;

        for (int time = 0; time < length; ) {
            switch (str.charAt(time)) {
                case '\n':
                    if (!skipSpaces && consecutiveNewlines > 0) {
                        if (numLines >= lines.length) {
                            return null;
                        }
                        lines[numLines++] = time;
                    }
                    consecutiveNewlines++;
                    time++;
                    break;

                case ' ':
                case '\u000f':
                    time++;
                    break;

                default:
                    consecutiveNewlines = 0;
                    lastWasSpace = true;
                    break;
            }

            // A new line of text starts at this character.
            if (lastWasSpace) {
                skipSpaces = false;
                lastWasSpace = false;

                int breakChars = fitChars(width, fontId, str, time);
                int lineEnd = time + breakChars;

                if (lineEnd > length) {
                    lineEnd = length;
                }

                int spacePos = -1;
                int charPos;
                for (charPos = time; charPos < lineEnd; charPos++) {
                    if (str.charAt(charPos) == '\n') {
                        spacePos = charPos;
                        break;
                    } else if (str.charAt(charPos) == ' '
                            || str.charAt(charPos) == '\u000f') {
                        spacePos = charPos;
                    }
                }

                if (charPos >= length || spacePos <= 0 || str.charAt(charPos) == ' ') {
                    spacePos = charPos;
                }

                int trace = spacePos;
                if (trace >= 99999) {
                    trace = 99999;
                    length = 0;
                }

                if (time > trace) {
                    time = trace;
                }

                if (numLines >= lines.length) {
                    return null;
                }
                lines[numLines++] = time;
                time = trace;
            }
        }

        int[] result = new int[numLines];
        for (int i = 0; i < numLines; i++) {
            result[i] = lines[i];
        }
        return result;
    }

    /** Per-font map from character code (0-255) to glyph index,
     * {@code -1} for characters without a glyph. */
    public static short[][] glyphMap;

    /** Per-font x offset of each glyph within its row of the atlas. */
    protected static short[][] glyphOffsets;

    /** Per-font atlas row of each glyph. */
    protected static byte[][] lineIndices;

    /** Per-font width of each character code (0-255). */
    protected static byte[][] glyphWidths;
}
