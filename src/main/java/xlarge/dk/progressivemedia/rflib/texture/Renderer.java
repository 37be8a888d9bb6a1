package xlarge.dk.progressivemedia.rflib.texture;

import android.opengl.GLES11;

import dk.torlatro.android.PMGraphics;

import xlarge.dk.progressivemedia.rflib.c.gl.GlState;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;

public final class Renderer {

	public static int deviceWidth;
	public static int deviceHeight;
	private static int virtualWidth;
	private static int virtualHeight;
	private static int frameMode;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	public static boolean useAltBlend;

	public static int drawTextBox(int x, int y, int width, int height, String text, int font, int reserved, int maxEnd, boolean centered) {
		int result;
		if(!BitmapFont.isLoaded(font)) {
			result = -2;
		} else {
			int length = text.length();
			boolean lineStart = false;
			int newlines = 0;
			int pos = 0;
			int bottom = height + y - (BitmapFont.lineHeight[font] + BitmapFont.baseline[font] - 1);
			boolean atStart = true;

			while(pos < length && y < bottom) {
				switch(text.charAt(pos)) {
					case '\n':
						if(!atStart && newlines > 0) {
							y += BitmapFont.lineHeight[font] + BitmapFont.baseline[font];
							if(y > bottom) {
								return pos;
							}
						}

						++newlines;
						++pos;
						break;
					case '\u000f':
						++pos;
						break;
					case ' ':
						++pos;
						break;
					default:
						newlines = 0;
						lineStart = true;
				}

				if(lineStart) {
					atStart = false;
					lineStart = false;
					int fit = BitmapFont.fitChars(width, font, text, pos);
					int end = pos + fit;
					if(end > length) {
						end = length;
					}

					int breakPos = -1;

					int i;
					for(i = pos; i < end; ++i) {
						if(text.charAt(i) == '\n') {
							breakPos = i;
							break;
						}

						if(text.charAt(i) == ' ' || text.charAt(i) == 15) {
							breakPos = i;
						}
					}

					if(i >= length || breakPos <= 0 || text.charAt(i) == ' ' || text.charAt(i) == 15) {
						breakPos = i;
					}

					if(breakPos >= maxEnd) {
						breakPos = maxEnd;
						length = 0;
					}

					if(pos > breakPos) {
						pos = breakPos;
					}

					if(centered) {
						String line = text.substring(pos, breakPos);
						int offset = (width - BitmapFont.textWidth(line, font)) / 2;
						drawText(offset + x, y, line, font);
					} else {
						drawTextRange(x, y, text, font, pos, breakPos);
					}

					y += BitmapFont.lineHeight[font] + BitmapFont.baseline[font];
					pos = breakPos;
				}
			}

			if(pos < length && text.charAt(pos) != ' ' && text.charAt(pos) != 15) {
				result = pos;
			} else {
				result = pos + 1;
			}
		}

		return result;
	}

	public static final void init() {
		if(GLES11.glGetString(GLES11.GL_RENDERER).contains("PowerVR")) {
			useAltBlend = false;
		}

		GlState.init();
		PMGraphics.init();
	}

	public static final void setColorRgb(int rgb) {
		PMGraphics.setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
	}

	public static final void setColorComponents(int red, int green, int blue) {
		PMGraphics.setColor(red, green, blue);
	}

	public static final void drawLine(int x1, int y1, int x2, int y2) {
		PMGraphics.drawLine(x1, y1, x2, y2);
	}

	public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		PMGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	private static void setViewport(int x, int y, int width, int height, boolean force) {
		if(clipX != 0 || clipY != 0 || clipWidth != width || clipHeight != height || force) {
			clipX = 0;
			clipY = 0;
			clipWidth = width;
			clipHeight = height;
			GlState.setScissor(0, 0, clipWidth, clipHeight);
		}

	}

	public static void drawText(int x, int y, String text, int font) {
		drawTextRange(x, y, text, font, 0, text.length());
	}

	private static void drawTextRange(int x, int y, String text, int font, int start, int end) {
		int height = clipHeight;
		int top = clipY;
		if(BitmapFont.lineHeight[font] + y >= top && height + top >= y) {
			// 32768 requests horizontal centring
			if(x == 32768) {
				x = (virtualWidth - BitmapFont.textWidth(text, font)) / 2;
			}

			TextureManager.loadSprite(BitmapFont.fontHandles[font]);
			short texture = TextureManager.sprites[BitmapFont.fontHandles[font]].textureIndex;
			int format = TextureManager.flags[texture] & 15;
			int blendMode = 0;
			switch(format) {
				case 0:
				case 12:
					blendMode = 2;
					break;
				case 13:
					blendMode = useAltBlend?1:2;
			}

			while(start < end) {
				char ch = (char)(text.charAt(start) & 255);
				int nextX;
				if(x <= virtualWidth && ch != 15) {
					short glyph = BitmapFont.glyphIndex[font][ch];
					if(BitmapFont.glyphAdvances[font] == null) {
						nextX = BitmapFont.charWidth[font] + x + BitmapFont.spacing[font];
					} else {
						nextX = BitmapFont.glyphAdvances[font][ch] + x + BitmapFont.spacing[font];
					}

					if(glyph != -1) {
						int glyphHeight = BitmapFont.lineHeight[font];
						int glyphWidth;
						if(BitmapFont.glyphAdvances[font] == null) {
							glyphWidth = BitmapFont.charWidth[font];
						} else {
							glyphWidth = BitmapFont.glyphAdvances[font][ch];
						}

						TextureEntry tex = TextureManager.textures[texture];
						int u0 = FixedMath.multiply(BitmapFont.glyphOffsets[font][glyph] << 16, tex.scaleU) + 0;
						int v0 = FixedMath.multiply((BitmapFont.lineIndex[font][glyph] * (BitmapFont.lineHeight[font] + 1) << 16), tex.scaleV) + 0;
						int u1 = u0 + FixedMath.multiply(glyphWidth << 16, tex.scaleU);
						int v1 = v0 + FixedMath.multiply(glyphHeight << 16, tex.scaleV);
						drawImageFixed(tex.textureId, blendMode, (short)glyphWidth, (short)glyphHeight, (short)0, (short)0, u0, v0, u1, v1, x, y, false, 0, 255, 65536, 65536);
					}
				} else {
					nextX = x;
				}

				++start;
				x = nextX;
			}

		}
	}

	public static final void drawImageScaled(int texture, int blendMode, short width, short height, short originX, short originY, int u0, int v0, int u1, int v1, float x, float y, boolean flip, float rotation, float alpha, float scaleX, float scaleY) {
		PMGraphics.drawImagef(texture, blendMode, width, height, originX, originY, u0, v0, u1, v1, x, y, flip, rotation, alpha, scaleX, scaleY);
	}

	public static final void drawImageFixed(int texture, int blendMode, short width, short height, short originX, short originY, int u0, int v0, int u1, int v1, int x, int y, boolean flip, int rotation, int alpha, int scaleX, int scaleY) {
		PMGraphics.drawImage(texture, blendMode, width, height, originX, originY, u0, v0, u1, v1, x, y, flip, rotation, alpha, 65536, 65536);
	}

	public static final void endFrame() {
		PMGraphics.flushBuffer();
		setViewport(0, 0, virtualWidth, virtualHeight, false);
		GlState.setClearColor(PMGraphics.getColor() | -16777216);
		GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
	}

	public static final void setTint(int red, int green, int blue) {
		PMGraphics.setTint(red, green, blue);
	}

	public static final void fillScreen(int x, int y, int width, int height) {
		PMGraphics.fillRect(0, 0, 1280, 752);
	}

	public static final void flush() {
		PMGraphics.flushBuffer();
	}

	public static final void fillCircle(int x, int y, int radius) {
		PMGraphics.fillCircle(x, y, radius);
	}

	public static final void beginFrame() {
		if(frameMode != -1) {
			PMGraphics.flushBuffer();
		}

		virtualWidth = 1280;
		virtualHeight = 752;
		frameMode = -1;
		GlState.setViewport((deviceWidth - virtualWidth) / 2, (deviceHeight - virtualHeight) / 2, virtualWidth, virtualHeight);
		GlState.setOrtho(virtualWidth, virtualHeight);
		setViewport(0, 0, virtualWidth, virtualHeight, true);
		PMGraphics.setTargetSize(virtualWidth, virtualHeight);
	}

	public static final void drawCircle(int x, int y, int radius) {
		PMGraphics.drawCircle(x, y, radius);
	}

	static {
		System.loadLibrary("rflib");
		useAltBlend = true;
	}

}
