/*
 * Plays one randomly chosen timeline from the set built by load for 1000 ms. load must run before
 * start, and update and draw do nothing until start. Reaching the 500 ms midpoint hands the start
 * point to GameLoop.setState once.
 */
package large.dk.progressivemedia.effects;

import large.engine.FrameTimer;
import large.engine.RandomUtil;
import large.dk.progressivemedia.rflib.engine.GameLoop;
import large.dk.progressivemedia.timeline.Timeline;

public final class EffectPlayer {
	private static Timeline[] sequences;
	private static boolean playing;
	private static Timeline current;
	private static int elapsed;
	private static int originX;
	private static int originY;

	public static void start(int x, int y) {
		int effectId = RandomUtil.nextInt(sequences.length);
		originX = x;
		originY = y;
		elapsed = 0;
		playing = true;
		current = sequences[(effectId % sequences.length)];
		current.restart(0);
	}

	/**
	 * Advance the effect timeline by the frame delta.
	 *
	 * @return true until the effect has passed its midpoint, including the frame in which it does so
	 */
	public static boolean update() {
		if (current == null) {
			return false;
		}
		int dt = (int) FrameTimer.tick();

		// The midpoint frame advances exactly to 500 and drops the rest of dt: elapsed 480 with a
		// 40 ms frame advances 20.
		if (playing && elapsed + dt >= 500) {
			current.advance(500 - elapsed);
			playing = false;
			elapsed = 500;
			GameLoop.setState(originX, originY);
			return true;
		}

		current.advance(dt);
		elapsed += dt;

		// Clearing current ends drawing; later updates return false.
		if (elapsed >= 1000) {
			current = null;
		}

		return playing;
	}

	public static void draw() {
		if (current != null) {
			current.draw();
		}
	}

	public static void load() {
		short[] effectIds = { -5340 };
		sequences = new Timeline[effectIds.length];
		for (int i = 0; i < sequences.length; i++) {
			sequences[i] = Timeline.load(effectIds[i]);
			sequences[i].ensureTextures();
		}
	}
}
