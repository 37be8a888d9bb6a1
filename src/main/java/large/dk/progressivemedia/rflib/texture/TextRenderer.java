package large.dk.progressivemedia.rflib.texture;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import large.dk.progressivemedia.rflib.storage.SaveState;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.render.GlState;

public final class TextRenderer {
    public static boolean usePremultiplied;
    public static int screenWidth;
    public static int screenHeight;
    private static int viewWidth;
    private static int viewHeight;
    private static int currentFont;
    private static int offsetX;
    private static int offsetY;
    private static int viewportWidth;
    private static int viewportHeight;

    public static int drawWrapped(int startX, int startY, int maxWidth, int maxHeight, String value, int fontId, int lineSpacing, int totalLength, boolean centered) {
        if (!FontTable.isLoaded(fontId)) {
            return -2;
        }
        int length = value.length();
        int lineHeight = startY;
        int bottom = (maxHeight + startY) - ((FontTable.maxLines[fontId] + FontTable.baseline[fontId]) - 1);
        int blankLineCount = 0;
        int charIndex = 0;
        boolean isWord = false;
        boolean atLineStart = true;
        while (charIndex < length && lineHeight < bottom) {
            switch (value.charAt(charIndex)) {
                case '\n':
                    if (!atLineStart && blankLineCount > 0) {
                        lineHeight += FontTable.maxLines[fontId] + FontTable.baseline[fontId];
                        if (lineHeight > bottom) {
                            return charIndex;
                        }
                    }
                    blankLineCount++;
                    charIndex++;
                    break;
                case '\u000f':
                    charIndex++;
                    break;
                case ' ':
                    charIndex++;
                    break;
                default:
                    blankLineCount = 0;
                    isWord = true;
                    break;
            }
            if (isWord) {
                atLineStart = false;
                int wordEnd = FontTable.fitLength(maxWidth, fontId, value, charIndex) + charIndex;
                if (wordEnd > length) {
                    wordEnd = length;
                }
                int breakAt = -1;
                int i = charIndex;
                while (i < wordEnd) {
                    if (value.charAt(i) == '\n') {
                        breakAt = i;
                        break;
                    }
                    if (value.charAt(i) == ' ' || value.charAt(i) == '\u000f') {
                        breakAt = i;
                    }
                    i++;
                }
                if (i >= length || breakAt <= 0 || value.charAt(i) == ' ' || value.charAt(i) == '\u000f') {
                    wordEnd = i;
                } else {
                    wordEnd = breakAt;
                }
                if (wordEnd >= totalLength) {
                    length = 0;
                    wordEnd = totalLength;
                }
                if (charIndex > wordEnd) {
                    charIndex = wordEnd;
                }
                if (centered) {
                    drawString(startX + (maxWidth - FontTable.measureWidth(value.substring(charIndex, wordEnd), fontId)) / 2, lineHeight, value.substring(charIndex, wordEnd), fontId);
                } else {
                    drawStringRange(startX, lineHeight, value, fontId, charIndex, wordEnd);
                }
                lineHeight += FontTable.maxLines[fontId] + FontTable.baseline[fontId];
                charIndex = wordEnd;
                isWord = false;
            }
        }
        if (charIndex >= length || value.charAt(charIndex) == ' ' || value.charAt(charIndex) == '\u000f') {
            charIndex++;
        }
        return charIndex;
    }

    public static final void init() {
        if (GLES11.glGetString(GLES11.GL_RENDERER).contains("PowerVR")) {
            usePremultiplied = false;
        }
        GlState.init();
        PMGraphics.init();
    }

    public static final void setColorPacked(int color) {
        PMGraphics.setColor((color >> 16) & 255, (color >> 8) & 255, color & 255);
    }

    public static final void setColorRgb(int red, int green, int blue) {
        PMGraphics.setColor(red, green, blue);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        PMGraphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        PMGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void setViewport(int x, int y, int w, int h, boolean force) {
        if (TextRenderer.offsetX != 0 || TextRenderer.offsetY != 0 || TextRenderer.viewportWidth != w || TextRenderer.viewportHeight != h || force) {
            TextRenderer.offsetX = 0;
            TextRenderer.offsetY = 0;
            TextRenderer.viewportWidth = w;
            TextRenderer.viewportHeight = h;
            GlState.setClipRect(0, 0, w, h);
        }
    }

    public static void drawString(int xx, int yy, String str, int fontIdx) {
        drawStringRange(xx, yy, str, fontIdx, 0, str.length());
    }

    private static void drawStringRange(int xx, int yy, String str, int fontIdx, int startIdx, int endIdx) {
        int viewH = viewportHeight;
        int oy = offsetY;
        if (FontTable.maxLines[fontIdx] + yy >= oy && viewH + oy >= yy) {
            // 32768 means: center horizontally in the view
            if (xx == 32768) {
                xx = (viewWidth - FontTable.measureWidth(str, fontIdx)) / 2;
            }
            int i = startIdx;
            SpriteSheet.ensureTexture(FontTable.fontId[fontIdx]);
            short textureIndex = SpriteSheet.sprites[FontTable.fontId[fontIdx]].textureIndex;
            int textureFlags = SpriteSheet.textureFlags[textureIndex] & 15;
            int drawCommand = 0;
            switch (textureFlags) {
                case 0:
                case 12:
                    drawCommand = 2;
                    break;
                case 13:
                    drawCommand = usePremultiplied ? 1 : 2;
                    break;
            }
            int currentX = xx;
            while (i < endIdx) {
                char ch = (char) (str.charAt(i) & 255);
                if (currentX > viewWidth || ch == '\u000f') {
                    xx = currentX;
                } else {
                    short glyphIdx = FontTable.glyphIndex[fontIdx][ch];
                    xx = FontTable.glyphWidths[fontIdx] == null ? (currentX + FontTable.fixedWidth[fontIdx]) + FontTable.spacing[fontIdx] : (FontTable.glyphWidths[fontIdx][ch] + currentX) + FontTable.spacing[fontIdx];
                    if (glyphIdx != (short) -1) {
                        int glyphHeight = FontTable.maxLines[fontIdx];
                        int glyphWidth;
                        if (FontTable.glyphWidths[fontIdx] == null) {
                            glyphWidth = FontTable.fixedWidth[fontIdx];
                        } else {
                            glyphWidth = FontTable.glyphWidths[fontIdx][ch];
                        }
                        SaveState texture = SpriteSheet.textures[textureIndex];
                        // source rectangle in 16.16 fixed point texture coordinates
                        int sx0 = Label.fixedMultiply(FontTable.glyphOffsets[fontIdx][glyphIdx] << 16, texture.texWidth);
                        int sy0 = Label.fixedMultiply(FontTable.glyphLines[fontIdx][glyphIdx] * (FontTable.maxLines[fontIdx] + 1) << 16, texture.texHeight);
                        int sx1 = Label.fixedMultiply(glyphWidth << 16, texture.texWidth);
                        int sy1 = Label.fixedMultiply(glyphHeight << 16, texture.texHeight);
                        sx1 += sx0;
                        sy1 += sy0;
                        drawImageFixed(texture.index, drawCommand, (short) glyphWidth, (short) glyphHeight, (short) 0, (short) 0, sx0, sy0, sx1, sy1, currentX, yy, false, 0, 255, 65536, 65536);
                    }
                }
                i++;
                currentX = xx;
            }
        }
    }

    public static final void drawImageScaled(int texture, int blend, short width, short height, short pivotX, short pivotY, int u0, int v0, int u1, int v1, float x, float y, boolean mirror, float turns, float alpha, float scaleX, float scaleY) {
        PMGraphics.drawImagef(texture, blend, width, height, pivotX, pivotY, u0, v0, u1, v1, x, y, mirror, turns, alpha, scaleX, scaleY);
    }

    public static final void drawImageFixed(int texture, int blend, short width, short height, short pivotX, short pivotY, int u0, int v0, int u1, int v1, int x, int y, boolean mirror, int angle, int alpha, int scaleX, int scaleY) {
        PMGraphics.drawImage(texture, blend, width, height, pivotX, pivotY, u0, v0, u1, v1, x, y, mirror, angle, alpha, 65536, 65536);
    }

    public static final void present() {
        PMGraphics.flushBuffer();
        setViewport(0, 0, viewWidth, viewHeight, false);
        GlState.setClearColor(PMGraphics.getColor() | -16777216);
        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
    }

    public static final void setTint(int red, int green, int blue) {
        PMGraphics.setTint(red, green, blue);
    }

    public static final void fillScreen(int x, int y, int width, int height) {
        PMGraphics.fillRect(0, 0, 800, 480);
    }

    public static final void flush() {
        PMGraphics.flushBuffer();
    }

    public static final void fillCircle(int centerX, int centerY, int radius) {
        PMGraphics.fillCircle(centerX, centerY, radius);
    }

    public static final void beginFrame() {
        if (currentFont != -1) {
            PMGraphics.flushBuffer();
        }
        viewWidth = 800;
        viewHeight = 480;
        currentFont = -1;
        GlState.setViewport((screenWidth - viewWidth) / 2, (screenHeight - viewHeight) / 2, viewWidth, viewHeight);
        GlState.setScreenSize(viewWidth, viewHeight);
        setViewport(0, 0, viewWidth, viewHeight, true);
        PMGraphics.setTargetSize(viewWidth, viewHeight);
    }

    public static final void drawCircle(int centerX, int centerY, int radius) {
        PMGraphics.drawCircle(centerX, centerY, radius);
    }

    static {
        System.loadLibrary("rflib");
        usePremultiplied = true;
    }
}
