package large.dk.progressivemedia.rflib.texture;

import large.dk.progressivemedia.rflib.storage.BfcFile;

public final class FontTable {
    public static int[] fixedWidth;
    public static int[] spacing;
    public static int[] maxLines;
    public static short[][] glyphIndex;
    protected static int[] fontId;
    protected static int[] baseline;
    protected static short[][] glyphOffsets;
    protected static byte[][] glyphWidths;
    protected static byte[][] glyphLines;
    private static boolean[] proportional;

    public static int fitLength(int availableWidth, int fontId, String value, int start) {
        int length;
        int i;
        if (proportional[fontId]) {
            length = value.length();
            int pixelAccum = availableWidth;
            for (i = start; i < length; i++) {
                char ch = value.charAt(i);
                if (ch < '\u0000') {
                    return (i - start) + 1;
                }
                pixelAccum -= glyphWidths[fontId][ch & 255];
                if (pixelAccum < 0) {
                    return i - start;
                }
                pixelAccum -= spacing[fontId];
            }
            return i - start;
        }
        length = spacing[fontId];
        return (length + availableWidth) / (fixedWidth[fontId] + length);
    }

    public static int measureWidth(String value, int fontId) {
        if (!proportional[fontId]) {
            return (spacing[fontId] + fixedWidth[fontId]) * value.length() - spacing[fontId];
        }
        int length = value.length();
        int width = 0;
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            width += glyphWidths[fontId][ch & 255];
        }
        return (spacing[fontId] * (length - 1)) + width;
    }

    public static void init() {
        glyphIndex = new short[5][];
        fixedWidth = new int[5];
        maxLines = new int[5];
        spacing = new int[5];
        proportional = new boolean[5];
        fontId = new int[5];
        for (int idx = 0; idx < 5; idx++) {
            fontId[idx] = -1;
        }
        baseline = new int[5];
        glyphOffsets = new short[5][];
        glyphWidths = new byte[5][];
        glyphLines = new byte[5][];
    }

    public static void loadFont(int fontId, short fontImageId, short glyphWidthId, byte defaultWidth, short charCodesId, int lineSpacing, int baselineOffset) {
        short s;
        glyphIndex[fontId] = new short[256];
        glyphWidths[fontId] = new byte[256];
        byte[] widthData = BfcFile.readFile(glyphWidthId);
        short[] charCodes = BfcFile.readShortArray(charCodesId);
        int glyphCount = charCodes.length;
        FontTable.fontId[fontId] = fontImageId;
        SpriteSheet.ensureTexture(FontTable.fontId[fontId]);
        glyphOffsets[fontId] = new short[glyphCount];
        glyphLines[fontId] = new byte[glyphCount];
        for (s = (short) 0; s < (short) 256; s++) {
            glyphIndex[fontId][s] = (short) -1;
            glyphWidths[fontId][s] = defaultWidth;
        }
        int atlasWidth = SpriteSheet.getWidth(FontTable.fontId[fontId]);
        short x = 0;
        int line = 0;
        // glyphs are packed left to right, wrapping to a new row at the atlas width
        for (s = (short) 0; s < ((short) glyphCount); s++) {
            short charCode = charCodes[s];
            glyphIndex[fontId][charCode] = s;
            glyphWidths[fontId][charCode] = widthData[s];
            if (widthData[s] + x > atlasWidth) {
                line++;
                x = 0;
            }
            glyphLines[fontId][s] = (byte) line;
            glyphOffsets[fontId][s] = x;
            x = (short) ((short) (x + widthData[s]) + 1);
        }
        maxLines[fontId] = (SpriteSheet.getHeight(FontTable.fontId[fontId]) / (line + 1)) - 1;
        fixedWidth[fontId] = SpriteSheet.getWidth(FontTable.fontId[fontId]) / glyphCount;
        spacing[fontId] = lineSpacing;
        baseline[fontId] = baselineOffset;
        proportional[fontId] = true;
        if (!proportional[fontId]) {
            fixedWidth[fontId] = 0;
        }
    }

    public static boolean isLoaded(int fontId) {
        return FontTable.fontId[fontId] >= 0;
    }

    public static int[] wrapLines(int maxWidth, String value, int fontId) {
        if (FontTable.fontId[fontId] == -1) {
            return null;
        }
        int length = value.length();
        int[] lines = new int[(length / 8)];
        if (lines.length < 10) {
            lines = new int[10];
        }
        int lineCount = 0;
        int offset = 0;
        int endIndex = 0;
        boolean isWord = false;
        boolean atLineStart = true;
        while (true) {
            int charIndex = offset;
            if (charIndex >= length) {
                break;
            }
            switch (value.charAt(charIndex)) {
                case '\n':
                    if (!atLineStart && endIndex > 0) {
                        if (lineCount >= lines.length) {
                            return null;
                        }
                        int i = lineCount + 1;
                        lines[lineCount] = charIndex;
                        lineCount = i;
                    }
                    endIndex++;
                    offset = charIndex + 1;
                    break;
                case '\u000f':
                    offset = charIndex + 1;
                    break;
                case ' ':
                    offset = charIndex + 1;
                    break;
                default:
                    offset = charIndex;
                    endIndex = 0;
                    isWord = true;
                    break;
            }
            if (isWord) {
                isWord = false;
                atLineStart = false;
                int wordEnd = fitLength(maxWidth, fontId, value, offset) + offset;
                if (wordEnd > length) {
                    wordEnd = length;
                }
                int breakAt = -1;
                int wordEnd2 = offset;
                while (wordEnd2 < wordEnd) {
                    if (value.charAt(wordEnd2) == '\n') {
                        breakAt = wordEnd2;
                        break;
                    }
                    if (value.charAt(wordEnd2) == ' ' || value.charAt(wordEnd2) == '\u000f') {
                        breakAt = wordEnd2;
                    }
                    wordEnd2++;
                }
                wordEnd = (wordEnd2 >= length || breakAt <= 0 || value.charAt(wordEnd2) == ' ') ? wordEnd2 : breakAt;
                if (wordEnd >= 99999) {
                    wordEnd = 99999;
                    length = 0;
                }
                if (offset > wordEnd) {
                    offset = wordEnd;
                }
                if (lineCount >= lines.length) {
                    return null;
                }
                lines[lineCount] = offset;
                lineCount++;
                offset = wordEnd;
            }
        }
        int[] trimmed = new int[lineCount];
        for (int i = 0; i < lineCount; i++) {
            trimmed[i] = lines[i];
        }
        return trimmed;
    }
}
