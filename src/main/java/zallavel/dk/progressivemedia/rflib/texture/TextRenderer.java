package zallavel.dk.progressivemedia.rflib.texture;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import zallavel.dk.progressivemedia.rflib.gl.GLState;

import zallavel.render.FixedMath;

public final class TextRenderer {
    // static variables
    public static int screenWidth, screenHeight;
    private static int viewWidth, viewHeight;
    private static int batchState;
    private static int clipX, clipY, clipWidth, clipHeight;

    public static boolean supportsFastBlend;

    static {
        System.loadLibrary("rflib");
        supportsFastBlend = true;
    }

    public static int drawWrapped(int x, int y, int width, int height,
                                       String text, int font, int first, int last,
                                       boolean center) {

        if (!Font.isLoaded(font))
            return -2;

        int end, start = 0, lineEnd, yMax;
        int nln = 0;
        boolean foundWord = false, atStart = true;

        end = text.length();
        yMax = (y + height) - (Font.lineHeight[font] + Font.leading[font] - 1);

        while (start < end && y < yMax) {
            switch (text.charAt(start)) {
                case '\n':
                    if (!atStart && nln > 0) {
                        y += Font.lineHeight[font] + Font.leading[font];

                        if (y > yMax)
                            return start;
                    }

                    nln++;
                    start++;
                    continue;

                case 0xf:
                    start++;
                    continue;

                case ' ':
                    start++;
                    continue;

                default:
                    nln = 0;
                    foundWord = true;
            }

            if (foundWord) {
                atStart = false;

                lineEnd = Font.measureFit(width, font, text, start);
                lineEnd += start;

                if (lineEnd > end)
                    lineEnd = end;

                int pos = start, brk = -1;

                while (pos < lineEnd) {
                    if (text.charAt(pos) == '\n') {
                        brk = pos;
                        break;
                    }

                    if (text.charAt(pos) == ' ' ||
                            text.charAt(pos) == '\u000f')
                        brk = pos;

                    pos++;
                }

                if ((pos >= end) || (brk <= 0) ||
                        (text.charAt(pos) == ' ') || (text.charAt(pos) == '\u000f'))
                    brk = pos;

                if (brk >= last) {
                    brk = last;
                    end = 0; // EOT
                }

                if (start > brk)  // accept space on this line
                    start = brk;

                if (center)
                    drawText(x + ((width - Font.measureWidth(text.substring(start, brk), font)) / 2),
                            y, text.substring(start, brk), font);
                else
                    drawTextRange(x, y, text, font, start, brk);

                y += Font.lineHeight[font] + Font.leading[font];
                start = brk;
                foundWord = false;
            }
        }

        if (start >= end || text.charAt(start) == ' ' || text.charAt(start) == '\u000f')
            start++;

        return start;
    }

    public static final void initRenderer() {
        String hal = GLES11.glGetString(GLES11.GL_RENDERER);

        if (hal.contains("PowerVR")) {
            // PowerVR renderers use blend mode 2 for format 13 textures
            supportsFastBlend = false;
        }

        GLState.init();
        PMGraphics.init();
    }

    public static final void setColorPacked(int c) {
        setColor((c >> 16) & 0xff,
                (c >> 8) & 0xff, c & 0xff);
    }

    public static final void setColor(int r, int g, int b) {
        PMGraphics.setColor(r, g, b);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        PMGraphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillTriangle(int x1, int y1, int x2,
                                          int y2, int x3, int y3) {
        PMGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // the clip origin is always reset to 0,0; x and y are not used
    private static void setClip(int x, int y, int w, int h, boolean _reset) {
        boolean reset = _reset;

        if (clipX != 0 || clipY != 0 || clipWidth != w || clipHeight != h
                || reset) {
            clipX = 0;
            clipY = 0;
            clipWidth = w;
            clipHeight = h;

            GLState.clipTo(0, 0, w, h);
        }
    }

    public static void drawText(int x, int y, String text, int font) {
        drawTextRange(x, y, text, font, 0, text.length());
    }

    private static void drawTextRange(int x, int y, String text, int font,
                                      int first, int last) {

        int clipH = clipHeight;
        int clipTop = clipY;

        if (Font.lineHeight[font] + y < clipTop || clipH + clipTop < y)
            return;

        if (x == 32768) // centre horizontally
            x = (viewWidth - Font.measureWidth(text, font)) / 2;
        int blendMode, startX;

        TextureBank.ensureLoaded(Font.fontIds[font]);
        int texIndex = TextureBank.entries[Font.fontIds[font]].textureIndex;

        switch (TextureBank.formats[texIndex] & 0xf) {
            default:
                blendMode = 0;
                break;

            case 0:
            case 12:
                blendMode = 2;
                break;

            case 13:
                blendMode = (supportsFastBlend ? 1 : 2);
                break;
        }

        for (int pos = first; pos < last; pos++) {
            char c1 = (char) (text.charAt(pos) & 255);

            startX = x;

            if (x <= viewWidth && c1 != 0xf) {
                short fx, fy, fw, fh;

                fx = Font.glyphIndex[font][c1];
                if (Font.glyphAdvance[font] == null)
                    x += Font.charWidth[font];
                else
                    x += Font.glyphAdvance[font][c1];
                x += Font.gap[font];

                if (fx != -1) {
                    fh = (short) Font.lineHeight[font];
                    if (Font.glyphAdvance[font] == null)
                        fw = (short) Font.charWidth[font];
                    else
                        fw = (short) Font.glyphAdvance[font][c1];

                    int u, v;
                    int rx = TextureBank.textures[texIndex].uScale;
                    int ry = TextureBank.textures[texIndex].vScale;

                    u = FixedMath.fixedMul(Font.offsets[font][fx] << 16, rx);
                    v = FixedMath.fixedMul(Font.lineIndex[font][fx] * (Font.lineHeight[font] + 1) << 16, ry);

                    int u2, v2;
                    u2 = FixedMath.fixedMul(fw << 16, rx) + u;
                    v2 = FixedMath.fixedMul(fh << 16, ry) + v;

                    drawImage(TextureBank.textures[texIndex].glName, blendMode, fw, fh, (short) 0, (short) 0, u, v, u2, v2, startX, y, false, 0, 255, 65536, 65536);
                }
            } else
                x = startX;
        }
    }

    public static final void drawImagef(int tex, int srcBlend, short width, short height, short tx, short ty, int u0, int v0, int u1, int v1, float x, float y, boolean mirror, float rot, float alpha, float sx, float sy) {
        PMGraphics.drawImagef(tex, srcBlend, width, height, tx, ty, u0, v0, u1, v1, x, y, mirror, rot, alpha, sx, sy);
    }

    public static final void drawImage(int tex, int srcBlend, short width, short height, short tx, short ty, int u0, int v0, int u1, int v1, int x, int y, boolean mirror, int rot, int alpha, int sx, int sy) {
        PMGraphics.drawImage(tex, srcBlend, width, height, tx, ty, u0, v0, u1, v1, x, y, mirror, rot, alpha, 65536, 65536);
    }

    public static final void endFrame() {
        PMGraphics.flushBuffer();
        setClip(0, 0, viewWidth, viewHeight, false);

        GLState.setClearColor(PMGraphics.getColor() | 0xff000000);
        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
    }

    public static final void setTint(int tint, int alpha, int type) {
        PMGraphics.setTint(tint, alpha, type);
    }

    public static final void fillScreen(int x1, int y1, int x2, int y2) {
        PMGraphics.fillRect(0, 0, 854, 480);
    }

    public static final void flush() {
        PMGraphics.flushBuffer();
    }

    public static final void fillCircle(int x, int y, int r) {
        PMGraphics.fillCircle(x, y, r);
    }

    public static final void beginFrame() {
        if (batchState != -1)
            PMGraphics.flushBuffer();

        viewWidth = 854;
        viewHeight = 480;
        batchState = -1;

        GLState.setViewport((screenWidth - viewWidth) / 2,
                            (screenHeight - viewHeight) / 2,
                            viewWidth, viewHeight);
        GLState.setOrtho(viewWidth, viewHeight);
        setClip(0, 0, viewWidth, viewHeight, true);

        PMGraphics.setTargetSize(viewWidth, viewHeight);
    }

    public static final void drawCircle(int x, int y, int r) {
        PMGraphics.drawCircle(x, y, r);
    }
}
