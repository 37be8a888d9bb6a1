/*
 * Shows queued name/text messages one at a time in a panel that slides up from the bottom edge.
 * push() appends a message, update() times the head message, and draw() positions it. Each message
 * lasts showTime + holdTime + fadeTime = 2500 ms, after which the queue shifts left by one. init()
 * must run before the other methods.
 */
package large.dk.progressivemedia.game;

import large.engine.Sprite;
import large.engine.Text;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.rflib.texture.FontTable;

public final class MessageQueue {

	private static String[] names;
	private static String[] texts;
	private static float elapsed;
	private static float showTime = 250.0F;
	private static float holdTime = 2000.0F;
	private static float fadeTime = 250.0F;

	public static void init() {
		names = new String[5];
		texts = new String[5];
	}

	public static void update(float dt) {
		if (texts[0] != null) {
			elapsed += dt;
		}
		// elapsed grows only while a head message exists, so an empty queue never shifts.
		if (elapsed >= showTime + holdTime + fadeTime) {
			for (int i = 0; i < names.length
					- 1; i++) {
				names[i] = names[i + 1];
				texts[i] = texts[i + 1];
			}
			elapsed = 0.0F;
		}
	}

	public static void push(String name, String content) {
		// Only the first four of the five slots are ever filled; when all four are taken, the new
		// message is dropped.
		for (int i = 0; i < names.length
				- 1; i++) {
			if (names[i] == null) {
				names[i] = name;
				texts[i] = content;
				EffectTriggers.triggerBurst4();
				// A message that lands in slot 0 becomes the head at once and starts its timer
				// from zero.
				if (i == 0) {
					elapsed = 0.0F;
				}
				break;
			}
		}
	}

	public static void draw() {
		if (texts[0] != null) {
			float scrollY = 116.4F;
			if (elapsed < showTime) {
				scrollY = ScriptRunner.easeInterpolate(2,
						0.0F, 116.4F, elapsed, showTime);
			} else if (elapsed > showTime + holdTime) {
				scrollY = ScriptRunner.easeInterpolate(1,
						116.4F, 0.0F,
						elapsed - showTime - holdTime, fadeTime);
			}
			drawPanel(400.0F, 480.0F - scrollY, false,
					names[0], texts[0]);
		}
	}

	public static void drawPanel(float panelX, float panelY, boolean iconOnly,
			String name, String text) {
		if (iconOnly) {
			Sprite.draw(626, panelX, panelY);
		} else {
			Sprite.draw(627, panelX, panelY);
		}
		String combined = name + "\n" + text;
		int lineCount = FontTable.wrapLines(275, combined,
				3).length;
		int textH = lineCount * 20
				+ 2;
		// For two wrapped lines, textH is 42, so textY = panelY + (58.2 - 42) / 2 + 19.4 = panelY
		// + 27.5, which centers the block in the panel.
		int textY = (int) (panelY + (58.2F - textH)
				/ 2.0F + 19.4F);
		Text.draw(panelX - 196.5F + 78.6F
				+ 19.4F, textY, 275.6F,
				97.0F, combined, 3,
				9999, false);
	}
}
