package xlarge.dk.progressivemedia.rflib.texture;

import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;

public final class BitmapFont {

	public static short[][] glyphIndex;
	public static int[] charWidth;
	public static int[] spacing;
	public static int[] lineHeight;
	protected static int[] fontHandles;
	protected static int[] baseline;
	protected static short[][] glyphOffsets;
	protected static byte[][] glyphAdvances;
	protected static byte[][] lineIndex;
	private static boolean[] loaded;

	public BitmapFont() {
	}

	public static int fitChars(int maxWidth, int font, String text, int start) {
		if(loaded[font]) {
			int length = text.length();

			int pos;
			int remaining;
			for(pos = start; pos < length; maxWidth = remaining - spacing[font]) {
				char ch = text.charAt(pos);
				if(ch < 0) {
					++pos;
					break;
				}

				remaining = maxWidth - glyphAdvances[font][ch & 255];
				if(remaining < 0) {
					break;
				}

				++pos;
			}

			return pos - start;
		} else {
			return (maxWidth + spacing[font]) / (charWidth[font] + spacing[font]);
		}
	}

	public static int textWidth(String text, int font) {
		if(!loaded[font]) {
			return text.length() * (charWidth[font] + spacing[font]) - spacing[font];
		} else {
			int length = text.length();
			int width = 0;

			for(int i = 0; i < length; ++i) {
				char ch = text.charAt(i);
				width += glyphAdvances[font][ch & 255];
			}

			width += (length - 1) * spacing[font];
			return width;
		}
	}

	public static void init() {
		glyphIndex = new short[5][];
		charWidth = new int[5];
		lineHeight = new int[5];
		spacing = new int[5];
		loaded = new boolean[5];
		fontHandles = new int[5];

		for(int i = 0; i < 5; ++i) {
			fontHandles[i] = -1;
		}

		baseline = new int[5];
		glyphOffsets = new short[5][];
		glyphAdvances = new byte[5][];
		lineIndex = new byte[5][];
	}

	public static void loadFont(int font, short spriteId, short advancesFile, byte defaultAdvance, short charsFile, int fontSpacing, int fontBaseline) {
		glyphIndex[font] = new short[256];
		glyphAdvances[font] = new byte[256];
		byte[] advances = AssetArchive.readFile(advancesFile);
		short[] chars = AssetArchive.readShortArray(charsFile);
		int glyphCount = chars.length;
		fontHandles[font] = spriteId;
		TextureManager.loadSprite(fontHandles[font]);
		glyphOffsets[font] = new short[glyphCount];
		lineIndex[font] = new byte[glyphCount];

		for(short ch = 0; ch < 256; ++ch) {
			glyphIndex[font][ch] = -1;
			glyphAdvances[font][ch] = defaultAdvance;
		}

		short x = 0;
		int sheetWidth = TextureManager.getWidth(fontHandles[font]);
		int line = 0;

		// lay the glyphs out left to right, wrapping to a new row when the sheet width is exceeded
		for(short glyph = 0; glyph < glyphCount; ++glyph) {
			short ch = chars[glyph];
			glyphIndex[font][ch] = glyph;
			glyphAdvances[font][ch] = advances[glyph];
			if(advances[glyph] + x > sheetWidth) {
				++line;
				x = 0;
			}

			lineIndex[font][glyph] = (byte)line;
			glyphOffsets[font][glyph] = x;
			x = (short)(x + advances[glyph] + 1);
		}

		lineHeight[font] = TextureManager.getHeight(fontHandles[font]) / (line + 1) - 1;
		charWidth[font] = TextureManager.getWidth(fontHandles[font]) / glyphCount;
		spacing[font] = fontSpacing;
		baseline[font] = fontBaseline;
		loaded[font] = true;
		if(!loaded[font]) {
			charWidth[font] = 0;
		}

	}

	public static boolean isLoaded(int font) {
		return fontHandles[font] >= 0;
	}

	public static int[] wrapText(int maxWidth, String text, int font) {
		if(fontHandles[font] == -1) {
			return null;
		} else {
			int length = text.length();
			int capacity = length / 8;
			if(capacity < 10) {
				capacity = 10;
			}

			int[] starts = new int[capacity];
			int count = 0;
			int newlines = 0;
			int pos = 0;
			boolean lineStart = false;
			boolean atStart = true;

			while(pos < length) {
				int fit;
				int end;
				switch(text.charAt(pos)) {
					case '\n':
						if(!atStart && newlines > 0) {
							if(count >= starts.length) {
								return null;
							}

							starts[count] = pos;
							++count;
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
					lineStart = false;
					atStart = false;
					fit = fitChars(maxWidth, font, text, pos);
					end = pos + fit;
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

					if(i >= length || breakPos <= 0 || text.charAt(i) == ' ') {
						breakPos = i;
					}

					if(breakPos >= 99999) {
						breakPos = 99999;
						length = 0;
					}

					if(pos > breakPos) {
						pos = breakPos;
					}

					if(count >= starts.length) {
						return null;
					}

					starts[count] = pos;
					++count;
					pos = breakPos;
				}
			}

			int[] result = new int[count];

			for(int i = 0; i < count; ++i) {
				result[i] = starts[i];
			}

			return result;
		}
	}
}
