/*
 * Shows one message at a time in a nine-patch box that slides in, with an optional two-frame face
 * sprite and a reveal cursor that jumps word by word. start sets up a message, update draws and
 * advances it, and isFinished reports when it has lingered long enough. State 1 marks an active
 * message.
 */
package zallavel.dk.progressivemedia.game;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;

import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.dk.progressivemedia.rflib.texture.TextRenderer;
import zallavel.dk.progressivemedia.rflib.core.FrameTimer;

import zallavel.render.FrameSpeed;

public final class TextScroller {
	private static int state;
	private static int faceIndex;
	private static int textLength;
	private static int blinkPhase;
	private static long startTime;
	private static boolean finished = true;
	private static int charPos;
	private static int elapsedScore;
	private static String text;
	private static int[][] faceTable = new int[][]{
		{17, 18},
		{15, 16},
		{19, 20},
		{23, 24},
		{25, 26},
		{21, 22},
		{-1, -1}
	};
	private static int[] rowOrder = new int[]{1, 5, 2, 8, 7, 9, 3, 6, 4};

	public static void reset() {
		state = 0;
		finished = true;
	}

	public static void start(String msg, int face) {
		// Height of the box being replaced, taken from its line count: 20 per line plus 18.
		int oldHeight = textLength * 20 + 18;
		faceIndex = face;
		textLength = Font.breakLines(580, msg, 2).length;
		text = msg;
		startTime = FrameTimer.now();
		elapsedScore = 0;
		if (state == 1) {
			// Keep the slide-in progress when a message replaces one already shown
			int newHeight = textLength * 20 + 18;
			// For example, 2 lines (58) replaced by 4 lines (98) moves startTime back by 58*400/98
			// = 236.
			startTime -= (long) (oldHeight * 400 / newHeight);
		}

		state = 1;
		blinkPhase = 0;
		charPos = 0;
		finished = false;
	}

	public static boolean isFinished() {
		return finished;
	}

	public static void update() {
		if (state == 1) {
			long now = FrameTimer.now();
			int elapsed = (int) (now - startTime);
			// Box height is at least 52, so a single line's 38 is raised to 52.
			int h = (int) MathUtil.max(textLength * 20 + 18, MathUtil.max(50.0F, 52.0F));

			if (charPos == 0 && elapsed < 400) {
				// Slides from fully hidden (13-h) down to y 13 over 400 time units, only before
				// the first cursor step.
				int y = (int) Easing.ease(2, 13 - h, 13.0F, elapsed, 400.0F);
				GameUtil.drawNinePatch(rowOrder, 1.0F, 85.0F, y, 684.0F, h);
			} else {
				GameUtil.drawNinePatch(rowOrder, 1.0F, 85.0F, 13.0F, 684.0F, h);
				int tx = 111;
				int sprite;
				int wrapW;
				// Face index 6 holds -1, so its text starts at 111 and wraps at 632 rather than
				// 163 and 580. The parity of blinkPhase alternates the two face frames.
				if (faceTable[faceIndex] != null && (sprite = faceTable[faceIndex][blinkPhase & 1]) != -1) {
					SpriteDraw.drawSprite(sprite, 124.0F, h / 2 + 13);
					tx = 163;
					wrapW = 580;
				} else {
					wrapW = 632;
				}

				int boxH = h - 18;
				// Centers the text block (20 per line plus 2) vertically in the box height minus
				// its 18 padding.
				int ty = (boxH - (textLength * 20 - -2)) / 2 + 22;
				TextRenderer.drawWrapped(tx, ty, wrapW, boxH, text, 2, 0, 9999, false);
				// Steps at most every 150 units. Each step moves charPos past at least one
				// character, up to the next space or period.
				if (now > startTime) {
					startTime = now + 150L;
					++charPos;

					while (charPos < text.length()) {
						char cur = text.charAt(charPos);
						if (cur == ' ' || cur == '.') {
							break;
						}

						++charPos;
					}

					if (charPos >= text.length()) {
						blinkPhase = 0;
						elapsedScore += (int) FrameSpeed.get();
						// After the end is reached, elapsedScore grows only on these steps. The
						// message finishes above 4 per character for texts over 35 characters,
						// else above 140; a 50-character text needs more than 200.
						if (elapsedScore > (text.length() > 35 ? text.length() * 4 : 140)) {
							finished = true;
						}
					} else {
						++blinkPhase;
					}
				}
			}
		}
	}
}
