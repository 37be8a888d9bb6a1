/*
 * Animates 50 drifting sprites: startLevel allocates the per-bubble arrays, loads one sprite range
 * for the level and scatters start points and targets; update, called each frame while active,
 * eases every bubble toward its target, starts a new leg every 1000 ms and draws it through
 * Camera; stop releases that range and the arrays. All state is static, so only one level runs at
 * a time.
 */
package large.dk.progressivemedia.effects;

import large.engine.FrameTimer;
import large.engine.RandomUtil;
import large.engine.Sprite;
import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.rflib.tables.LcgRandom;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.scene.Camera;

public final class BubbleEffect {
	private static float[] phases;
	private static int[] xs;
	private static int[] ys;
	private static int[] startXs;
	private static int[] startYs;
	private static int[] ages;
	private static int[] types;
	private static boolean active;
	private static int currentLevel;
	private static int[] typeIds;

	private static int[] typeCounts = new int[] { 1, 1, 1, 1, 1 };

	static {
		active = false;
		currentLevel = -1;
		typeIds = new int[] { 107, 108, 110, 111, 109 };
	}

	/**
	 * currentLevel is zero-based and startLevel subtracts one, so this passes the last started
	 * level again; from the initial -1 it passes 0 and the effect stays inactive.
	 */
	public static void advance() {
		startLevel(currentLevel + 1);
	}

	/**
	 * Valid levels are 1 to 5; 0 or less just clears active.
	 */
	public static void startLevel(int startLevel) {
		active = startLevel > 0;

		if (active) {
			startLevel--;
			phases = new float[50];
			xs = new int[50];
			ys = new int[50];
			startXs = new int[50];
			startYs = new int[50];
			ages = new int[50];
			types = new int[50];
			SpriteSheet.loadRange(typeIds[startLevel], typeCounts[startLevel]);

			for (int i = 0; i < 50; i++) {
				phases[i] = (LcgRandom.nextShort() / 65535f);
				// Config bounds are 16.16 fixed point; the shift gives whole units.
				startXs[i] = OverlayPainter.randomRange(0, Config.startX >> 16);
				startYs[i] = OverlayPainter.randomRange(0, Config.startY >> 16);
				xs[i] = startXs[i] + RandomUtil.nextInt(5, 40);
				ys[i] = startYs[i] + RandomUtil.nextInt(-20, 50);
				types[i] = typeIds[startLevel] + RandomUtil.nextInt(typeCounts[startLevel]);
			}

			currentLevel = startLevel;
		}
	}

	public static void update() {
		if (!active) {
			return;
		}
		int dt = (int) FrameTimer.tick();
		for (int i = 0; i < 50; i++) {
			ages[i] += dt;

			if (ages[i] >= 1000) {
				// Subtracting keeps leftover time: age 990 plus a 30 ms frame becomes 20.
				ages[i] -= 1000;

				// A bubble whose target left the bounds respawns on the left edge or the top edge.
				if (xs[i] < 0 || xs[i] > (Config.startX >> 16) || ys[i] < 0 || ys[i] > (Config.startY >> 16)) {
					if (OverlayPainter.randomBool()) {
						startXs[i] = 0;
						startYs[i] = RandomUtil.nextInt(Config.startY >> 16);
					} else {
						startXs[i] = RandomUtil.nextInt(Config.startX >> 16);
						startYs[i] = 0;
					}

					xs[i] = startXs[i] + RandomUtil.nextInt(5, 40);
					ys[i] = startYs[i] + RandomUtil.nextInt(-20, 50);
				} else {
					// Otherwise the old target becomes the new start, so the path continues.
					startXs[i] = xs[i];
					startYs[i] = ys[i];
					xs[i] += RandomUtil.nextInt(5, 40);
					ys[i] += RandomUtil.nextInt(-20, 50);
				}
			}

			int x = (int) ScriptRunner.easeInterpolate(0, startXs[i], xs[i], ages[i], 2000f);
			int y = (int) ScriptRunner.easeInterpolate(0, startYs[i], ys[i], ages[i], 2000f);
			phases[i] += 0.01f + (LcgRandom.nextShort() / 65535f * 0.01f);
			if (phases[i] >= 1) {
				phases[i] -= 1f;
			}
			// Whole units times 65536 give the 16.16 values Camera expects.
			int drawX = Camera.worldToScreenX(x * 65536, y * 65536);
			int drawY = Camera.worldToScreenY(x * 65536, y * 65536);
			Sprite.draw(types[i], drawX, drawY, phases[i]);
		}
	}

	public static void stop() {
		if (active) {
			// currentLevel is the index used when loading, so the same range is released.
			SpriteSheet.unloadRange(typeIds[currentLevel], typeCounts[currentLevel]);

			phases = null;
			xs = (ys = startXs = startYs = ages = types = null);
			active = false;
		}
	}
}
