package zallavel.dk.progressivemedia.rflib.texture;

import zallavel.dk.progressivemedia.rflib.storage.BfcFile;

public final class Font {

    protected static int fontIds[];
    public static int charWidth[];
    public static int lineHeight[];

    protected static int leading[];
    protected static short offsets[][];
    protected static byte lineIndex[][];
    protected static byte glyphAdvance[][];
    public static short glyphIndex[][];
    public static int gap[];
    private static boolean loaded[];

    public static int measureFit(int px, int font, String text, int idx) {
        int fitCount = -1;

        if (loaded[font]) {
            int num = text.length();

            fitCount = 0;

            while (idx < num) {
                char chr = text.charAt(idx);

                if (chr < 0) {
                    fitCount++;
                    break;
                }

                px -= glyphAdvance[font][chr & 0xff];
                if (px < 0) break;

                px -= gap[font];
                fitCount++;
                idx++;
            }
        } else
            fitCount = (px + gap[font]) / (charWidth[font] + gap[font]);

        return fitCount;
    }

    public static int measureWidth(String text, int font) {
        if (!loaded[font])
            return text.length() * (charWidth[font] + gap[font]) - gap[font];

        int x = 0, num = text.length();

        for (int i = 0; i < num; i++) {
            char chr = text.charAt(i);

            x += glyphAdvance[font][chr & 0xff];
        }

        x += (num - 1) * gap[font];

        return x;
    }

    public static int[] breakLines(int width, String text, int font) {
        if (fontIds[font] == -1) return null;

        // this is enough to contain most breaks.
        // we'll assume that <1/8th of the
        // characters in the text will cause
        // line breaks.
        int len = text.length();
        int brkMax = len / 8;

        if (brkMax < 10)
            brkMax = 10;

        int breaks[] = new int[brkMax];
        int brkIdx = 0, rest2;
        int rest = 0, idx = 0, maxIdx = 99999, nln = 0;

        boolean foundStart = false, foundBreak = false;
        while (idx < len) {
            switch (text.charAt(idx)) {
                case '\n':
                    if (foundStart && nln > 0) {
                        if (brkIdx >= breaks.length)
                            return null;

                        breaks[brkIdx++] = idx;
                    }

                    idx++;
                    nln++;
                    continue;

                case 0xf:
                    idx++;
                    continue;

                case ' ':
                    idx++;
                    continue;

                default:
                    nln = 0;
                    foundBreak = true;
            }

            if (!foundBreak) continue;

            foundStart = true;
            foundBreak = false;

            int len1 = measureFit(width, font, text, idx);

            int max2 = idx + len1;

            if (max2 > len)
                max2 = len;

            rest = -1;
            rest2 = idx;

            while (rest2 < max2) {
                if (text.charAt(rest2) == '\n') {
                    rest = rest2;
                    break;
                }

                if ((text.charAt(rest2) == ' ') || (text.charAt(rest2) == '\u000f'))
                    rest = rest2;

                rest2++;
            }

            if ((rest2 >= len) || (rest <= 0) || (text.charAt(rest2) == ' ')) {
                // this is either a delimiter
                // or final break!

                rest = rest2;
            }

            if (rest >= maxIdx) {
                rest = maxIdx;
                len = 0; // EOT
            }

            if (idx > rest)  // accept space on this line
                idx = rest;

            if (brkIdx >= breaks.length)
                return null;

            breaks[brkIdx++] = idx;

            idx = rest;
        }

        int[] breaks2 = new int[brkIdx];

        for (int i = 0; i < brkIdx; i++)
            breaks2[i] = breaks[i];

        return breaks2;
    }

    public static void initTables() {
        glyphIndex = new short[5][];
        charWidth = new int[5];
        lineHeight = new int[5];
        gap = new int[5];
        loaded = new boolean[5];
        fontIds = new int[5];

        for (int i = 0; i < fontIds.length; i++)
            fontIds[i] = -1;

        leading = new int[5];
        offsets = new short[5][];
        glyphAdvance = new byte[5][];
        lineIndex = new byte[5][];
    }

    public static void loadFont(int font, short texId, short loaderId, byte defaultAdvance, short index, int gwGap, int lineGap) {
        glyphIndex[font] = new short[256];
        glyphAdvance[font] = new byte[256];

        byte[] widths = BfcFile.loadFile(loaderId);
        short dx = 0, w;
        short[] charList = BfcFile.readShortArray(index);
        short[] chars = charList;
        int count = charList.length;
        int texture = texId;

        fontIds[font] = texture;
        TextureBank.ensureLoaded(fontIds[font]);

        offsets[font] = new short[count];
        lineIndex[font] = new byte[count];

        for (short i = 0; i < 256; i++) {
            glyphIndex[font][i] = -1;
            glyphAdvance[font][i] = defaultAdvance;
        }

        int w2 = TextureBank.getWidth(texture);
        int y2 = 0;

        // lay glyphs out in rows across the texture width
        for (w = 0; w < count; w++) {
            glyphIndex[font][chars[w]] = w;
            glyphAdvance[font][chars[w]] = widths[w];

            if (widths[w] + dx > w2) {
                dx = 0;
                y2++;
            }

            lineIndex[font][w] = (byte) y2;

            offsets[font][w] = dx;

            dx += widths[w];
            dx++;
        }

        lineHeight[font] = TextureBank.getHeight(fontIds[font]) / (y2 + 1) - 1;
        charWidth[font] = TextureBank.getWidth(fontIds[font]) / count;
        gap[font] = gwGap;
        leading[font] = lineGap;

        loaded[font] = true;

        if (!loaded[font])
            charWidth[font] = 0;
    }

    public static boolean isLoaded(int font) {
        return fontIds[font] >= 0;
    }
}
