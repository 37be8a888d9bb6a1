/*
 * Keeps per-slot timers that periodically enlarge a registered body's radius and let it shrink
 * back to the radius saved at registration. register records that baseline and sets flag 0x4000 on
 * the body. tickTimers counts down and relaxes the radius, trigger forces an early reset for
 * targetable slots, and drawTimers draws the bodies plus an overlay sized to the saved radius.
 * allocate must run first.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.scene.Camera;

public final class HazardTimer {
	private static float[] timers;
	private static int[] ids;
	private static boolean[] targetable;
	private static boolean[] triggered;
	private static int[] durations;
	private static int[] offsets;
	private static int[] savedValues;

	public static void drawTimers() {
		GameScene.drawSprites(ids, LevelLoader.idTile370, 0f);
		int baseWidth = MathUtil.min(114, 116);
		for (int i = 0; i < ids.length; i++) {
			int m = ids[i];
			// The overlay is drawn only for bodies with flag 4; sprite 371 is scaled so it spans
			// the saved diameter over a baseWidth of 114.
			if ((BodyState.flags[m] & 4) > 0) {
				int x = BodyState.posX[m];
				int y = BodyState.posY[m];
				float scale = (float) Camera.scaleToPixels(savedValues[i] * 2) / baseWidth;
				SpriteDraw.drawSpriteScaledEx(371, Camera.worldToScreenXFloat(x, y), Camera.worldToScreenYFloat(x, y), false, 0f, 1f, scale);
			}
		}
	}

	public static void tickTimers(float normReachableSpeed) {
		for (int i = 0; i < ids.length; i++) {
			// With a duration of zero the countdown stops, so that slot resets only through
			// trigger.
			if (durations[i] > 0) {
				timers[i] -= normReachableSpeed;
			}
			if (BodyState.radius[ids[i]] > savedValues[i]) {
				// The radius shrinks by a twentieth of the excess each tick; e.g. a radius of
				// 200000 over a saved 100000 loses 5000.
				BodyState.radius[ids[i]] -= (BodyState.radius[ids[i]] - savedValues[i]) / 20;
			}
			if (triggered[i] || timers[i] < 0) {
				BodyState.radius[ids[i]] = savedValues[i] + offsets[i];
				// The timer is reloaded as duration * 17 for the next pulse.
				timers[i] = durations[i] * 17.0f;
				triggered[i] = false;
			}
		}
	}

	public static void allocate(int maxBodies) {
		ids = new int[maxBodies];
		targetable = new boolean[maxBodies];
		triggered = new boolean[maxBodies];
		durations = new int[maxBodies];
		offsets = new int[maxBodies];
		savedValues = new int[maxBodies];
		timers = new float[maxBodies];
	}

	public static void register(int slot, int hoverStateIdx, boolean targetableFlag, int duration, int offset) {
		ids[slot] = hoverStateIdx;
		targetable[slot] = targetableFlag;

		triggered[slot] = false;
		durations[slot] = duration;
		offsets[slot] = offset;
		savedValues[slot] = BodyState.radius[hoverStateIdx];
		BodyState.flags[hoverStateIdx] |= 0x4000;
		timers[slot] = duration * 17.0f;
	}

	public static void trigger(int hoverStateIdx) {
		// Every slot holding this body is checked, and each targetable one is flagged and plays
		// its own blast sound; the radius reset itself happens on the next tickTimers.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == hoverStateIdx) {
				if (targetable[i]) {
					triggered[i] = true;
					SoundPlayer.playBlastAt(BodyState.posX[hoverStateIdx], BodyState.posY[hoverStateIdx]);
				}
			}
		}
	}
}
