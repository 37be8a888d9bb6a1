package qhd.dk.progressivemedia.rflib.texture;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.gl.GlState;

/**
 * The drawing API over {@link PMGraphics}.
 *
 * <p>{@code Renderer} forwards colors, primitives and images to
 * {@link PMGraphics}, draws bitmap-font text with {@link Font}, and manages
 * the frame's viewport and scissor region through {@link GlState}.</p>
 *
 * <p>{@link #beginFrame()} sets up a fixed 960×540 target area centered
 * within the screen of {@link #screenWidth}×{@link #screenHeight}.</p>
 */
public final class Renderer {

    /** The width of the screen, used to center the target area. */
    public static int screenWidth;

    /** The height of the screen, used to center the target area. */
    public static int screenHeight;

    /** Current scissor region X; always set to 0 by {@link #setViewport}. */
    private static int viewX;

    /** Current scissor region Y; always set to 0 by {@link #setViewport}. */
    private static int viewY;

    /** Current scissor region width. */
    private static int viewWidth;

    /** Current scissor region height. */
    private static int viewHeight;

    /**
     * Selects the blend mode for text from fonts whose texture format is 13:
     * mode 1 if {@code true}, mode 2 otherwise. Starts {@code true} and is
     * cleared by {@link #init()} on PowerVR GPUs.
     */
    public static boolean useAlternateBlend;

    static {
        System.loadLibrary("rflib");
        useAlternateBlend = true;
    }

    /**
     * Draws word-wrapped, optionally centered text within a rectangular region.
     *
     * <p>Lines are broken with {@link Font#fitChars} at the last space,
     * {@code \u000f} or newline that fits. Drawing stops when the next line
     * would pass the bottom of the box, or at {@code fontId}.</p>
     *
     * @param x        left edge of the box
     * @param y        top edge of the box
     * @param width    maximum line width
     * @param height   height of the box
     * @param text     the string to render
     * @param font     the font ID
     * @param extra    unused
     * @param fontId   character index at which drawing stops
     * @param centered if {@code true}, each line is centered within
     *                 {@code width}
     * @return {@code -2} if the font is not loaded; otherwise the index
     *         where drawing stopped, plus one when that index holds a space
     *         or {@code \u000f} or drawing reached {@code fontId} or the end
     *
     * @see Font#fitChars(int, int, String, int)
     */
    public static int drawWrappedText(int x, int y, int width, int height, String text,
                                      int font, int extra, int fontId, boolean centered) {

        int startY = y;
        if (!Font.isLoaded(font)) return -2;

        int length = text.length();
        int bottomLimit = height + startY - (Font.lineHeight[font] + Font.lineSpacing[font] - 1);
        int consecutiveNewlines = 0;
        boolean lastWasSpace = false;
        boolean skipSpaces = true;
        int time = 0;

        while (time < length && startY < bottomLimit) {
            switch (text.charAt(time)) {
                default:
                    consecutiveNewlines = 0;
                    lastWasSpace = true;
                    break;
                case '\n':
                    if (!skipSpaces && consecutiveNewlines > 0) {
                        startY += Font.lineHeight[font] + Font.lineSpacing[font];
                        if (startY > bottomLimit) {
                            return time;
                        }
                    }
                    consecutiveNewlines++;
                    time++;
                    break;
                case '\u000f':
                case ' ':
                    time++;
                    break;
            }

            // A new line of text starts at this character.
            if (lastWasSpace) {
                skipSpaces = false;
                lastWasSpace = false;

                int breakChars = Font.fitChars(width, font, text, time);
                int lineEnd = time + breakChars;
                if (lineEnd > length) {
                    lineEnd = length;
                }

                int spacePos = -1;
                int charPos;
                for (charPos = time; charPos < lineEnd; charPos++) {
                    if (text.charAt(charPos) == '\n') {
                        spacePos = charPos;
                        break;
                    } else if (text.charAt(charPos) == ' ' || text.charAt(charPos) == '\u000f') {
                        spacePos = charPos;
                    }
                }

                if (charPos >= length || spacePos <= 0 || text.charAt(charPos) == ' ' || text.charAt(charPos) == '\u000f') {
                    spacePos = charPos;
                }

                int trace = spacePos;
                if (trace >= fontId) {
                    trace = fontId;
                    length = 0;
                }

                if (time > trace) {
                    time = trace;
                }

                if (centered) {
                    String substring = text.substring(time, trace);
                    int lineWidth = Font.measureWidth(substring, font);
                    drawText(x + (width - lineWidth) / 2, startY, substring, font);
                } else {
                    drawTextRange(x, startY, text, font, time, trace);
                }
                startY += Font.lineHeight[font] + Font.lineSpacing[font];
                time = trace;
            }
        }

        if (time < length && text.charAt(time) != ' ' && text.charAt(time) != '\u000f') {
            return time;
        }

        return time + 1;
    }

    /**
     * Initializes the renderer: clears {@link #useAlternateBlend} on PowerVR
     * GPUs, then initializes {@link GlState} and {@link PMGraphics}.
     */
    public final static void init() {
        if (GLES11.glGetString(GLES11.GL_RENDERER).contains("PowerVR")) {
                useAlternateBlend = false;
        }
        GlState.init();
        PMGraphics.init();
    }

    /**
     * Sets the draw color from a packed {@code 0xRRGGBB} integer.
     *
     * @param rgb packed color; bits above 23 are ignored
     */
    public final static void setColorPacked(int rgb) {
            PMGraphics.setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    /**
     * Sets the draw color from separate R, G, B components.
     *
     * @param r Red.   [0, 255]
     * @param g Green. [0, 255]
     * @param b Blue.  [0, 255]
     */
    public final static void setColor(int r, int g, int b) {
            PMGraphics.setColor(r, g, b);
    }

    /**
     * Draws a line between two points using the current draw color.
     */
    public final static void drawLine(int x1, int y1, int x2, int y2) {
            PMGraphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Sets the scissor region to {@code (0, 0, width, height)}.
     *
     * <p>The stored region is updated and
     * {@link GlState#setScissor(int, int, int, int)} called only if the
     * region differs from the current one or {@code forceApply} is set.
     * The {@code x} and {@code y} arguments are not used.</p>
     *
     * @param x          unused
     * @param y          unused
     * @param width      new region width
     * @param height     new region height
     * @param forceApply apply even if the region is unchanged
     *
     * @see #beginFrame()
     */
    private static void setViewport(int x, int y, int width, int height, boolean forceApply) {
        if (Renderer.viewX != 0 || Renderer.viewY != 0
                || Renderer.viewWidth != width || Renderer.viewHeight != height
                || forceApply) {
            Renderer.viewX = 0;
            Renderer.viewY = 0;
            Renderer.viewWidth = width;
            Renderer.viewHeight = height;
            GlState.setScissor(0, 0, width, height);
        }
    }

    /** Draws a whole string with the given font at the given position. */
    public static void drawText(int x, int y, String str, int fontId) {
        int length = str.length();
        drawTextRange(x, y, str, fontId, 0, length);
    }

    /**
     * Draws a subrange of a string, glyph by glyph.
     *
     * <p>Nothing is drawn if the text row lies outside the scissor region
     * vertically. If {@code x == 32768}, the whole string is centered
     * within the target width. Characters beyond the target width and
     * {@code \u000f} characters are skipped without advancing.</p>
     *
     * @param x         left edge X, or {@code 32768} to center
     * @param y         top edge Y
     * @param textValue the full string
     * @param fontId    the font to use
     * @param start     inclusive start index into {@code textValue}
     * @param end       exclusive end index into {@code textValue}
     *
     * @see Font#measureWidth(String, int)
     */
    private static void drawTextRange(int x, int y, String textValue, int fontId, int start, int end) {
        int cachedViewHeight = viewHeight;
        int cachedViewY = viewY;

        if (Font.lineHeight[fontId] + y < cachedViewY
                || cachedViewHeight + cachedViewY < y) {
            return;
        }

        if (x == 0x8000) {
            x = (virtualWidth - Font.measureWidth(textValue, fontId)) / 2;
        }

        TextureManager.ensureLoaded(Font.fontIds[fontId]);

        short textureResourceID = TextureManager.sprites[Font.fontIds[fontId]].texture;
        int type = TextureManager.textureFormats[textureResourceID] & 0xF;
        int blendMode = 0;

        switch (type) {
            default:
                break;
            case 12:
            case 0:
                blendMode = 2;
                break;

            case 13:
                blendMode = useAlternateBlend ? 1 : 2;
                break;
        }

        for (int index = start; index < end; index++) {
            char currentChar = (char) (textValue.charAt(index) & 0xff);

            // X position of the next glyph.
            int width;
            if (x <= virtualWidth && currentChar != 0xf) {
                short currentGlyph = Font.glyphMap[fontId][currentChar];

                width = Font.glyphWidths[fontId] == null
                        ? Font.glyphWidth[fontId] + x + Font.letterSpacing[fontId]
                        : Font.glyphWidths[fontId][currentChar] + x + Font.letterSpacing[fontId];

                if (currentGlyph != -1) {
                    int GetSpriteWidth = Font.lineHeight[fontId];
                    int GetSpriteHeight = Font.glyphWidths[fontId] == null
                            ? Font.glyphWidth[fontId]
                            : Font.glyphWidths[fontId][currentChar];

                    TextureInfo sprite = TextureManager.textures[textureResourceID];

                    int u1 = FixedMath.multiply(Font.glyphOffsets[fontId][currentGlyph] << 16, sprite.scaleU);
                    int v1 = FixedMath.multiply((Font.lineHeight[fontId] + 1) * Font.lineIndices[fontId][currentGlyph] << 16, sprite.scaleV);
                    int u2 = u1 + FixedMath.multiply(GetSpriteHeight << 16, sprite.scaleU);
                    int v2 = v1 + FixedMath.multiply(Font.lineHeight[fontId] << 16, sprite.scaleV);

                    drawImage(sprite.glId, blendMode, (short) GetSpriteHeight, (short) GetSpriteWidth, (short) 0, (short) 0, 0 + u1, 0 + v1, 0 + u2, 0 + v2, x, y, false, 0, 255, 65536, 65536);
                }
            } else {
                width = x;
            }
            x = width;
        }
    }

    /**
     * Draws a textured image region through {@link PMGraphics#drawImage}.
     * The last two arguments are ignored; {@code 65536} is passed in their
     * place.
     */
    public final static void drawImage(int textureId, int filter, short glyphWidth, short lineHeight, short glyphOffsetX, short lineIndex, int glyphX, int glyphY, int endX, int endY, int screenX, int screenY, boolean xTransform, int opacity, int rotX, int alpha, int renderFlags) {
        PMGraphics.drawImage(textureId, filter, glyphWidth, lineHeight, glyphOffsetX, lineIndex, glyphX, glyphY, endX, endY, screenX, screenY, xTransform, opacity, rotX, 65536, 65536);
    }

    /**
     * Float variant of {@link #drawImage}; passes all arguments to
     * {@link PMGraphics#drawImagef}.
     */
    public final static void drawImageFloat(int textureId, int filter, short glyphWidth, short lineHeight, short glyphOffsetX, short lineIndex, int glyphX, int glyphY, int endX, int endY, float screenX, float screenY, boolean xTransform, float opacity, float rotX, float alpha, float renderFlags) {
        PMGraphics.drawImagef(textureId, filter, glyphWidth, lineHeight, glyphOffsetX, lineIndex, glyphX, glyphY, endX, endY, screenX, screenY, xTransform, opacity, rotX, alpha, renderFlags);
    }

    /**
     * Flushes pending geometry, resets the scissor region to the target
     * area, and clears the color buffer to the current draw color (opaque).
     *
     * @see #beginFrame()
     */
    public final static void clearScreen() {
        PMGraphics.flushBuffer();
        setViewport(0, 0, virtualWidth, virtualHeight, false);
        GlState.setClearColor(PMGraphics.getColor() | 0xFF000000);
        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Sets the tint color applied to subsequent drawing.
     *
     * @param r Red.   [0, 255]
     * @param g Green. [0, 255]
     * @param b Blue.  [0, 255]
     */
    public final static void setTint(int r, int g, int b) {
            PMGraphics.setTint(r, g, b);
    }

    /**
     * Fills the whole 960×540 target area with the current draw color;
     * the arguments are not used.
     *
     * @param rx       unused
     * @param ry       unused
     * @param width    unused
     * @param height   unused
     */
    public final static void fillRect(int rx, int ry, int width, int height) {
                PMGraphics.fillRect(0, 0, 960, 540);
    }

    /** Draws all pending buffered geometry. */
    public final static void flush() {
        PMGraphics.flushBuffer();
    }

    /**
     * Draws a filled triangle with the current draw color.
     *
     * @param x1 X coordinate of vertex 0
     * @param y1 Y coordinate of vertex 0
     * @param x2 X coordinate of vertex 1
     * @param y2 Y coordinate of vertex 1
     * @param x3 X coordinate of vertex 2
     * @param y3 Y coordinate of vertex 2
     */
    public final static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            PMGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Draws a circle outline with the current draw color. */
    public final static void drawCircle(int x, int y, int radius) {
            PMGraphics.drawCircle(x, y, radius);
    }

    /**
     * Draws a filled circle with the current draw color.
     *
     * @param x      center X
     * @param y      center Y
     * @param radius radius
     */
    public final static void fillCircle(int x, int y, int radius) {
            PMGraphics.fillCircle(x, y, radius);
    }

    /**
     * Starts a frame: sets the 960×540 target area, centers the GL viewport
     * on the screen, sets the orthographic projection and scissor region,
     * and sets the target size of {@link PMGraphics}.
     */
    public final static void beginFrame() {
        if (batchState != -1) {
                PMGraphics.flushBuffer();
        }
        virtualWidth = 960;
        virtualHeight = 540;
        batchState = -1;
        GlState.setViewport((screenWidth - virtualWidth) / 2, (screenHeight - virtualHeight) / 2, virtualWidth, virtualHeight);
        GlState.setOrtho(virtualWidth, virtualHeight);
        setViewport(0, 0, virtualWidth, virtualHeight, true);
        PMGraphics.setTargetSize(virtualWidth, virtualHeight);
    }

    /** Width of the target area. */
    private static int virtualWidth;

    /** Height of the target area. */
    private static int virtualHeight;

    /**
     * Set to {@code -1} by {@link #beginFrame()}, which flushes pending
     * geometry first whenever it has another value.
     */
    private static int batchState;
}
