/*
 * Runs a world-selection carousel as a static state machine that update advances once per frame,
 * reading input, drawing the ring of world tiles and finishing with FrameUpdater.runFrame. start
 * builds a Scroller over Stats.getWorldCount() entries, loads per-world sprite and orbit data
 * once, and picks the first state; finish drops the scroller. beginDrag, drag and endDrag feed
 * scaled touch amounts into that same scroller, so start must run before any of them. State 0
 * slides in to slideMax and becomes 1 (waiting for a choice), 2 slides out, and 3 and 4 play
 * scripted runs that inject key presses.
 */
package normal.dk.progressivemedia.game.screen;

import com.flurry.android.FlurryAgent;

import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.game.Stats;
import normal.dk.progressivemedia.game.UnlockManager;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.storage.GameStateSaver;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.timing.FrameUpdater;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.dk.progressivemedia.script.OptionMenu;
import normal.dk.progressivemedia.script.Scroller;
import normal.util.Gauge;
import normal.util.MathUtil;
import normal.util.Sprite;
import normal.util.TextDraw;

public final class ReelScreen {
	/**
	 * Rises from 0 to slideMax in state 0 and falls back to 0 in state 2; it eases the front
	 * tile's zoom and the bottom sprite's height.
	 */
	private static float slideProgress;

	private static int state;

	private static float slideMax = 500.0F;

	private static float speedScale = 2F;

	/**
	 * Sub-step inside the scripted states 3 and 4.
	 */
	private static int phase;

	/**
	 * Set when a world is entered, so the front tile zooms toward the centre as slideProgress
	 * changes.
	 */
	private static boolean spinning;

	private static boolean flashing;

	/**
	 * Time since start; it times state 3 and every orbit cycle.
	 */
	private static float elapsed;

	/**
	 * Clock for state 4, reset to 0 after each injected step so that state repeats.
	 */
	private static float phaseTime;

	private static float scrollOffset;

	private static OptionMenu dialog;

	/**
	 * Result of the last Scroller.startMove; together with a release in state 1 it selects the
	 * front world.
	 */
	private static boolean wheelMoved;

	private static Scroller wheel;

	private static int[] frontSprites;

	/**
	 * Per-world companion sprite; a negative entry means the world has no orbiting sprite.
	 */
	private static int[] backSprites;

	private static float[] periods;

	/**
	 * Orbit rotation per world in turns, read as degrees and divided by 360.
	 */
	private static float[] phases;

	/**
	 * Interleaved control points: even indices are x and odd ones are y, each group of four
	 * feeding one cubic curve for tile placement.
	 */
	private static float[] tileCurveX = { 0.0F, 0.15F, 0.9F, 0.0F, 0.45F, -0.5F, 0.0F, -0.45F };

	// Control points of the orbiting sprite's path: first half-cycle at 0, second at 8
	private static float[] orbitPoints = { 0.6F, 0F, 0.6F, -0.3F, -0.6F, -0.3F, -0.6F, 0F, 0.6F, 0F, 0.6F, 0.3F, -0.6F, 0.3F, -0.6F, 0F };

	public static void update() {
		float speed = Gauge.getSpeed();
		elapsed += speed;
		phaseTime += speed;
		scrollOffset += speed;

		switch (state) {
		case 0:
			if ((slideProgress += Gauge.getSpeed()) >= slideMax) {
				slideProgress = slideMax;
				state = 1;
				flashing = false;
			}
			break;

		case 2:
			if ((slideProgress -= Gauge.getSpeed()) <= 0.0F) slideProgress = 0.0F;
			break;

		case 3:
			// State 3 injects one press and release of key 16 after 1000 units, then returns to
			// state 0 with particles on after 2000.
			if (phase == 0 && elapsed > 1000.0F) {
				KeyInput.markPressed(16);
				KeyInput.markReleased(16);
				phase = 1;
			} else if (phase == 1 && elapsed > 2000.0F) {
				state = 0;
				SpriteTable.loadLayout(3);
				phase = 0;
				scrollOffset = 0.0F;
				flashing = true;
			}
			break;

		case 4:
			// State 4 steps the wheel once per 2000 units of phaseTime until the wheel's index
			// reaches the last world, then it drops to state 0.
			if (phase == 0 && phaseTime > 1000.0F) {
				KeyInput.markPressed(16);
				KeyInput.markReleased(16);
				phase = 1;
				scrollOffset = -700.0F;
				flashing = true;
				if (wheel.getIndex() == Stats.getWorldCount() - 1) {
					state = 0;
					slideProgress = 0.0F;
					SpriteTable.loadLayout(3);
					phase = 0;
				}
			} else if (phase == 1 && phaseTime > 2000.0F) {
				phaseTime = 0.0F;
				phase = 0;
			}
			break;
		}

		// An open dialog takes all input; a non-negative choice closes it and restores layout 3.
		if (dialog != null) {
			int choice = dialog.getSelectedChoice();
			if (choice >= 0) {
				SoundEffects.playClick();

				if (choice == 3997697) UnlockManager.fetchProduct(0);

				OptionMenu.hideOverlay();
				dialog = null;
				wheelMoved = false;
				SpriteTable.loadLayout(3);
			}
		} else if (!Timeline.update()) {
			if (state == 1 && !FlagTable.locked && FlagTable.isDone(199)) unlockAll();

			// Key 1 selects in any state; a release only selects after the wheel was actually
			// moved in state 1.
			if ((state == 1 && wheelMoved && KeyInput.isReleased(-2147483647)) || KeyInput.isPressed(1))
				if (FlagTable.isDone(Stats.compose(wheel.getIndex(), 0))) {
					if (FlagTable.isLocked(wheel.getIndex()))
						Timeline.start(3, wheel.getIndex());
					else
						Timeline.start(6, wheel.getIndex());

					state = 2;
					spinning = true;
					SoundEffects.playSound();
				} else {
					String title = SceneDraw.replaceFirst(SceneDraw.replaceFirst(StringTable.getString(3997696), "{CURRENCY}",
							UnlockManager.getPurchasedId()), "{AMOUNT}", UnlockManager.getFirstPurchase(0));
					dialog = new OptionMenu(title, new int[] { 3997697, 3997698 });
				}

			if (state == 1 && KeyInput.isPressed(4)) {
				Timeline.start(1, 0);
				state = 2;
				SoundEffects.playClick();
				spinning = false;
			}

			wheel.update();
		}

		int index = wheel.getIndex();
		float offset = wheel.getOffset();

		// The background shifts 85.33 pixels per wheel step, with the drag offset giving the
		// fractional part.
		SceneDraw.drawTiledBackground(-85.333336F * (index - offset), 0.0F);

		// Title and hint only show while the wheel is within a quarter step of rest.
		if (MathUtil.abs(offset) < 0.25F) {
			String label = StringTable.getString(4063237) + " " + (index + 1);
			TextDraw.drawText((480 - FontData.measureWidth(label, 0)) * 0.5F, 64.0F, label, 0);

			String hint = Stats.getText(index);

			if (!(FlagTable.isDone(Stats.compose(index, 0)))) hint = StringTable.getString(4063238);

			TextDraw.drawText((480 - FontData.measureWidth(hint, 0)) * 0.5F, 96.0F, hint, 0);
		}

		int count = Stats.getWorldCount();
		// Stats.getWorldCount() must be positive, because it is used as a divisor and modulus.
		float step = 1.0F / count;

		// Tiles draw from the back slot to slot 0, so the current world is drawn last and sits on
		// top.
		for (int slot = count - 1; slot >= 0; slot--) {
			int idx = (index + slot) % count;

			// Adding 100.25 keeps pos positive before truncation. With 4 worlds at rest, slots 0
			// to 3 give frac 0.25, 0, 0.75 and 0.5, which wrapFraction turns into wave 0, 0.5, 1
			// and 0.5.
			float pos = 100.25F - offset * step - slot * step;
			float frac = pos - (int)pos;
			
			float wave = wrapFraction(frac);
			float scale = Easing.ease(2, 1.0F, 0.05F, wave, 1.0F);

			float x = 240.0F + 480.0F * SceneDraw.cubicInterpolate(wave, tileCurveX[0], tileCurveX[2], tileCurveX[4], tileCurveX[6]);

			// Slots 1 and 3 share wave 0.5; mirroring only the one with frac in (0.25, 0.75) puts
			// them on opposite sides.
			if (frac > 0.25F && frac < 0.75F) x = 480.0F - x;

			float y = 160.0F + 320.0F * SceneDraw.cubicInterpolate(wave, tileCurveX[1], tileCurveX[3], tileCurveX[5], tileCurveX[7]);

			// The locked look (front sprite plus overlay 432) is used for worlds not yet entered,
			// for locked worlds in state 3, and in state 4 for worlds the stepping wheel has not
			// yet passed.
			if (!FlagTable.isDone(Stats.compose(idx, 0))
					|| (state == 3 && !FlagTable.isLocked(idx))
					|| (state == 4 && idx > 0 && (idx > index || (idx == index && phase == 1 && wheel
							.getOffset() > 0.0F)))) {
				Sprite.drawSprite(frontSprites[idx], x, y, false, 0.0F, 0.5F, scale);
				Sprite.drawSprite(432, x, y, scale);
			} else {
				// The front tile eases from its ring position toward the centre (240, 160), its
				// scale multiplied by up to 7.
				if (slot == 0 && spinning) {
					scale *= Easing.ease(1, 7.0F, 1.0F, slideProgress, slideMax);
					x = Easing.ease(1, 240.0F, x, slideProgress, slideMax);
					y = Easing.ease(1, 160.0F, y, slideProgress, slideMax);
				}

				if (backSprites[idx] < 0) {
					Sprite.drawSprite(frontSprites[idx], x, y, scale);
				} else {
					float cycle = elapsed / periods[idx];
					float frac2 = cycle - (int)cycle;
					float wave2 = wrapFraction(frac2);

					float w = SpriteStore.getWidth(frontSprites[idx]) * scale;
					float shadowScale = scale * Easing.ease(4, 0.2F, 0.7F, wave2, 1);
					// The orbit runs forward along the points at 0 for the first half cycle, then
					// backward along those at 8; frac2 0.75 gives curveT 0.5 with base 8.
					float curveT = frac2 * 2;

					int base;
					if (curveT >= 1.0F) {
						curveT = 2.0F - curveT;
						base = 8;
					} else {
						base = 0;
					}

					// Each control point is scaled by the tile width and rotated by the world's
					// phase before the cubic is evaluated.
					float bx = x + SceneDraw.cubicInterpolate(curveT, SceneDraw.rotateX(orbitPoints[base + 0] * w, orbitPoints[base + 1] * w, phases[idx]), SceneDraw.rotateX(orbitPoints[base + 2] * w, orbitPoints[base + 3] * w,
							phases[idx]), SceneDraw.rotateX(orbitPoints[base + 4] * w, orbitPoints[base + 5] * w, phases[idx]), SceneDraw.rotateX(orbitPoints[base + 6] * w, orbitPoints[base + 7] * w,
							phases[idx]));

					float ctrl1 = SceneDraw.rotateY(orbitPoints[base + 0] * w, orbitPoints[base + 1] * w, phases[idx]);
					float ctrl2 = SceneDraw.rotateY(orbitPoints[base + 2] * w, orbitPoints[base + 3] * w, phases[idx]);
					float ctrl3 = SceneDraw.rotateY(orbitPoints[base + 4] * w, orbitPoints[base + 5] * w, phases[idx]);
					float lastCtrl = orbitPoints[base + 6] * w;
					float[] bezier = orbitPoints;
					// Moving base by 7 makes bezier[base] the y of the fourth point.
					base += 7;

					float by = y + SceneDraw.cubicInterpolate(curveT, ctrl1, ctrl2, ctrl3, SceneDraw.rotateY(lastCtrl, bezier[base] * w, phases[idx]));

					// The companion draws behind the tile for the first half of its wave and in
					// front for the rest, giving depth.
					if (wave2 < 0.5F) Sprite.drawSprite(backSprites[idx], bx, by, shadowScale);

					Sprite.drawSprite(frontSprites[idx], x, y, scale);

					if (wave2 >= 0.5F) Sprite.drawSprite(backSprites[idx], bx, by, shadowScale);
				}

				if (slot == 0 && flashing) ParticleEmitter.play(20, scrollOffset, x, y);

			}
		}

		// In states other than 3 and 4, the bottom sprite's y eases between 360 and 292 with
		// slideProgress.
		if (state != 3 && state != 4) SceneDraw.drawScaledSprite(393, 3, 4, 35.7F, Easing.ease(
				2, 360.0F, 292.0F, slideProgress, slideMax), 1.0F, 2.0F);

		if (dialog != null) dialog.draw();

		FrameUpdater.runFrame();
	}

	public static void beginDrag(float amount) {
		// Every drag amount is doubled by speedScale before reaching the scroller.
		wheel.beginDrag(speedScale * amount);
	}

	public static void start(int startIndex) {
		// An unhandled purchase flag enters state 4 at world 0. A negative startIndex requests
		// state 3 for world -startIndex-1, so -3 means world 2.
		if (!FlagTable.locked && FlagTable.isDone(199)) {
			unlockAll();
			startIndex = 0;
		} else if (startIndex < 0) {
			state = 3;
			startIndex = -startIndex - 1;

			if (FlagTable.locked) state = 0;
		} else {
			state = 0;
		}

		// Once everything is unlocked, every level is marked done on each entry.
		if (FlagTable.locked) {
			for (int item = 0; item < Stats.getLevelCount(); item++) {
				FlagTable.setDone(item);
			}
		}

		wheel = new Scroller(Stats.getWorldCount(), true);
		wheel.setPosition(startIndex);

		// Loaded once: the archive holds four ints per world (front sprite, companion, period,
		// phase in degrees).
		if (frontSprites == null) {
			int count = Stats.getWorldCount();
			frontSprites = new int[count];
			backSprites = new int[count];
			periods = new float[count];
			phases = new float[count];

			int[] data = AssetArchive.readIntArray((short)11669);
			int index = 0;

			for (int idx = 0; idx < count; idx++) {
				frontSprites[idx] = data[index++];
				backSprites[idx] = data[index++];
				periods[idx] = data[index++];
				phases[idx] = data[index++] / 360.0F;
			}
		}

		// A world whose ten parts are all marked gets companion sprite 409, replacing the loaded
		// value for the rest of the run.
		for (int slot = 0; slot < backSprites.length; slot++) {
			boolean allMarked = true;

			for (int part = 0; part < 10; part++) {
				if (!FlagTable.isMarked(Stats.compose(slot, part))) {
					allMarked = false;
					break;
				}
			}

			if (allMarked) backSprites[slot] = 409;
		}

		wheelMoved = false;
		slideProgress = 0.0F;
		elapsed = 0.0F;
		phase = 0;
		spinning = false;
		flashing = false;
		ParticleEmitter.loadPresets();

		if (state == 3 || state == 4) SpriteTable.loadLayout(9);
		else SpriteTable.loadLayout(3);

		MusicPlayer.play(7);
	}

	public static void finish() {
		wheel = null;
		SpriteStore.releaseRange(424, 12);
	}

	public static void drag(float amount) {
		wheel.drag(speedScale * amount);
	}

	private static void unlockAll() {
		// Runs at most once because it sets FlagTable.locked; it marks all levels, saves, logs the
		// event and starts state 4.
		if (!(FlagTable.locked))
		{
			for (int item = 0; item < Stats.getLevelCount(); item++)
			{
				FlagTable.setDone(item);
			}
			
			FlagTable.locked = true;
			GameStateSaver.saveState();
			FlurryAgent.logEvent("Purchased Unlock");

			state = 4;
			phase = 0;
			
			// start can call this before the scroller exists, so the null check is needed.
			if (wheel != null) {
				wheel.reset();
			}
			
			phaseTime = 0.0F;
			
			SpriteTable.loadLayout(9);
		}
	}

	public static void endDrag(float amount) {
		// Moving more than 0.2 of a step stops the current sound.
		wheelMoved = wheel.startMove(speedScale * amount);

		if (wheel.getDistance() > 0.2F)
		{
			SoundEffects.stopSound();
		}
	}

	private static float wrapFraction(float v) {
		// Triangle wave over one period: v 0.25 gives 0, v 0.75 gives 1, v 0 or 0.5 gives 0.5;
		// adding 100 keeps truncation correct for inputs above -99.75.
		float shifted = v - 0.25F + 100.0F;
		float frac = shifted - (int)shifted;
		return (frac > 0.5F ? 1.0F - frac : frac) * 2.0F;
	}
}
