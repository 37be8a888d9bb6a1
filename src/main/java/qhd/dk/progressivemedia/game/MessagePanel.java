/*
 * Keeps up to four pending messages in parallel title and text arrays and moves the front one
 * through a 2500-unit cycle of slide-in, hold and slide-out. init must run before push, update or
 * draw, because the arrays start null. update advances elapsed only while slot 0 has text.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.game.Renderer;
import qhd.game.Text;

// Small queue of title/text messages. The head message slides in, holds, slides out,
// then the remaining messages move up one slot.
public final class MessagePanel {

	private static float fadeInTime = 250.0f, holdTime = 2000.0f, fadeOutTime = 250.0f;
	private static float elapsed;
	private static String []titles;
	private static String []texts;

	public static void init() {
		titles = new String[5];
		texts = new String[5];
	}

	public static void update(float deltaTime) {
		if (texts[0] != null)
			elapsed += deltaTime;

		if (elapsed >= fadeInTime + holdTime + fadeOutTime) {
			for (int i = 0; i < titles.length - 1; i++) {
				titles[i] = titles[i + 1];
				texts[i] = texts[i + 1];
			}

			elapsed = 0.0f;
		}
	}

	// alt picks panel sprite 626 instead of 627
	public static void drawMessage (float xcenter, float y, boolean alt, String title, String text) {
		if (alt) Renderer.drawSprite(626, xcenter, y);
		else Renderer.drawSprite(627, xcenter, y);

		text = title + "\n" + text;

		// x works out to xcenter - 98.5. y centers the wrapped lines in a 58.2 band: two lines
		// give a height of 42, so y + 27.5.
		Text.drawWrappedText(
				xcenter - 196.5F + 78.6F + 19.4F
				, (int)(y + (58.2F - (Font.wrapText(275, text, 3).length * 20 + 2)) / 2.0F + 19.4F)
				, 275.6F, 97.0F
				, text
				, 3
				, 9999
				, false
				);
	}

	public static void push(String title, String text) {
		// Only slots 0 to 3 are filled, so with all four taken the message is dropped and no sound
		// plays. A message that lands in slot 0 restarts elapsed.
		for (int i = 0; i < titles.length - 1; i++) {
			if (titles[i] == null) {
				titles[i] = title;
				texts[i] = text;
				SoundEffects.playSlotFour();
				if (i == 0) elapsed = 0.0f;
				break;
			}
		}
	}

	public static void draw() {
		if(texts[0] != null)
			drawMessage(480, 540 - (elapsed < fadeInTime? Easing.interpolate(2, 0.0F, 116.4F, elapsed, fadeInTime) :
				elapsed > fadeInTime + holdTime?Easing.interpolate(1, 116.4F, 0.0F, elapsed - fadeInTime - holdTime, fadeOutTime) : 116.4F)
				, false, titles[0], texts[0]);
	}
}
