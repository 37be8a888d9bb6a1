/*
 * Runs the title screen once per frame: tick handles input, then draws a scrolling background, a
 * drifting character, tweened buttons and a slide-out menu. A rating prompt result takes priority
 * over an open choice dialog, which in turn takes priority over key input. Key presses call
 * schedule, which records an action and the start time; buttons and sprites then ease away, and
 * after 1000 timer units the action goes to EffectScheduler.start. init must run first, because it
 * creates the Tween2D buttons and resets the timers that tick reads.
 */
package xlarge.dk.progressivemedia.game.progress;

import com.flurry.android.FlurryAgent;

import xlarge.api.Fader;
import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.UnitStats;
import xlarge.dk.progressivemedia.game.UnlockManager;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.effects.motion.Sprite;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.script.ChoiceDialog;
import xlarge.dk.progressivemedia.script.MusicPlayer;
import xlarge.dk.progressivemedia.script.RatingPrompt;
import xlarge.dk.progressivemedia.script.Tween2D;
import xlarge.dk.progressivemedia.rflib.audio.SoundManager;
import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.timing.FramePacer;

public final class GameScreen {
	/**
	 * Accumulated frame speed since init; it drives all intro, exit and idle animation.
	 */
	private static float timer;
	private static Tween2D menuButton;
	/**
	 * Timer value when an exit was scheduled, or zero when none is pending.
	 */
	private static float exitStart;
	private static Tween2D scrollX;
	private static Tween2D playButton;
	/**
	 * exitAction and exitArg are the arguments passed to EffectScheduler.start once the exit delay
	 * runs out.
	 */
	private static int exitAction;
	private static int exitArg;
	private static boolean unlockOpen;
	/**
	 * Current open height of the slide-out menu, clamped between 0 and scrollLimit.
	 */
	private static float scrollOffset;
	private static float scrollLimit;
	/**
	 * Choice dialog, either the purchase prompt or the five-way flag picker; while it is set, key
	 * input is skipped.
	 */
	private static ChoiceDialog unlockDialog;
	private static float introTime = 800.0f;
	private static int[] menuRowSprites = new int[] { 418, 412, 414, 423, 398, 417 };
	/**
	 * Each key is matched by position to the sprite in menuRowSprites and used as the row's button
	 * key.
	 */
	private static int[] menuRowKeys = new int[] { -2147483584, -2147483640, -2147483616, -2147483392, -2147483646, -2147483632 };
	private static int[] browSprives = new int[] { 121, 122, 123 };
	private static int[] frameSprites = new int[] { 623, 625, 624, 625, 625, 625, 621, 625, 622 };

	public static void tick() {
		// While EffectScheduler.update returns true, timer and input are frozen, but the screen is
		// still drawn.
		if (!EffectScheduler.update()) {
			timer += FrameSpeed.getFrameSpeed();
			if (RatingPrompt.handleResult()) {
				if (!RatingPrompt.isShowing()) {
					SpriteTable.loadLayout(5);
				}
			} else if (unlockDialog != null) {
				int selected = unlockDialog.getSelected();
				if (selected >= 0) {
					SoundEffects.stopVoice();
					// The purchase dialog's first choice starts purchase 0; the five flag choices
					// call UnitFlags.select 0 to 4, and 4063246 maps to 3 before 4063245 maps to
					// 4.
					if (selected == 3997697) {
						UnlockManager.getPurchase(0);
					}

					if (selected == 4063242) {
						UnitFlags.select(0);
					}

					if (selected == 4063243) {
						UnitFlags.select(1);
					}

					if (selected == 4063244) {
						UnitFlags.select(2);
					}

					if (selected == 4063246) {
						UnitFlags.select(3);
					}

					if (selected == 4063245) {
						UnitFlags.select(4);
					}

					// Any selection closes the dialog and reloads layout 5, the same layout init
					// loads.
					ChoiceDialog.playOpen();
					unlockDialog = null;
					SpriteTable.loadLayout(5);
				}
			} else {
				// input is only taken once the intro is over and no transition is pending
				if (timer > introTime && exitStart == 0f) {
					// Input sits behind exitStart == 0, so only one exit can be scheduled at a time.
					if (!UnitFlags.locked && UnitFlags.isLocked(199)) {
						schedule(4, 0);
					}

					// The message gets the product id in place of {CURRENCY} and product 0's name
					// in place of {AMOUNT}.
					if (KeyState.isPressed(-2147483520)) {
						String message = StringTable.getString(3997696);
						message = BackgroundTiler.replaceFirst(message, "{CURRENCY}", UnlockManager.getProductId());
						message = BackgroundTiler.replaceFirst(message, "{AMOUNT}", UnlockManager.getProductName(0));
						int[] cho = new int[] { 3997697, 3997698 };
						unlockDialog = new ChoiceDialog(message, cho);
					}

					if (KeyState.isPressed(-2147483392)) {
						int[] flagChoices = new int[] { 4063242, 4063243, 4063244, 4063246, 4063245 };
						unlockDialog = new ChoiceDialog(null, flagChoices);
					}

					// With UnitFlags.ready set, play schedules action 7 once and clears the flag;
					// otherwise it schedules action 4 with UnitStats.getTens of the cursor.
					if (KeyState.isPressed(1)) {
						SoundEffects.playBonus();
						FlurryAgent.logEvent("Pressed Play");
						if (UnitFlags.ready) {
							schedule(7, 0);
							UnitFlags.ready = false;
						} else {
							schedule(4, UnitStats.getTens(UnitFlags.cursor));
						}
					}

					if (KeyState.isPressed(-2147483647)) {
						unlockOpen = !unlockOpen;
						SoundEffects.stopVoice();
					}

					if (KeyState.isPressed(-2147483632)) {
						schedule(5, 0);
						SoundEffects.stopVoice();
					}

					if (KeyState.isPressed(-2147483646)) {
						FlurryAgent.logEvent("Pressed Info");
						schedule(5, 1);
						SoundEffects.stopVoice();
					}

					if (KeyState.isPressed(-2147483584)) {
						schedule(5, 2);
						SoundEffects.stopVoice();
					}

					if (KeyState.isPressed(-2147483136)) {
						schedule(5, 3);
						SoundEffects.stopVoice();
					}

					if (KeyState.isPressed(-2147483616)) {
						schedule(7, 1);
						SoundEffects.stopVoice();
					}

					// Treats a master volume below 0.1 of 256 as muted: it unmutes and starts
					// track 6, or otherwise fades to 0 and stops music.
					if (KeyState.isPressed(-2147483640)) {
						if (SoundManager.getMasterVolume() / 256f < 0.1f) {
							Fader.setFadeLevel(1f);
							MusicPlayer.play(6);
							SoundEffects.stopVoice();
						} else {
							Fader.setFadeLevel(0f);
							MusicPlayer.stop(false);
						}
					}
				}

				// The menu opens at one unit per frame speed and closes 1.5 times faster.
				if (unlockOpen) {
					scrollOffset = MathUtil.minFloat(scrollOffset + FrameSpeed.getFrameSpeed(), scrollLimit);
				} else {
					scrollOffset = MathUtil.maxFloat(scrollOffset - 1.5f * FrameSpeed.getFrameSpeed(), 0f);
				}

				// Checked every tick once the delay has passed, so EffectScheduler.start is called
				// again on each tick that gets this far.
				if (exitStart != 0f && timer - exitStart > 1000f) {
					EffectScheduler.start(exitAction, exitArg);
				}
			}
		}

		float exitProgress;
		if (exitStart != 0f) {
			// Exit progress rises from 0 to 1 over the 1000 units after exitStart.
			exitProgress = Easing.ease(1, 0f, 1f, (timer - exitStart) / 1000f, 1f);
		} else {
			exitProgress = 0f;
		}

		// The background scrolls 0.3 pixels per timer unit and wraps every 1024; an exit adds up
		// to 1536 more.
		float x = -(((int)(timer * 0.3f)) % 1024 + 1.5f * exitProgress * 1024f);
		BackgroundTiler.drawTiledBackground(x, 0f);
		SpriteRenderer.drawSpriteScaled(119, 640f, 112.8f, 0.9f);
		// The character bobs on two cosine periods; it slides in from -1280 during the intro and
		// out by 1280 during an exit.
		x = 512f + 640f * Sprite.unitScale * MathUtil.cosTurns(timer / 2539f) + Easing.ease(2, -1280f, 0f, timer, introTime);
		x += Easing.ease(1, 0f, 1280f, exitProgress, 1f);
		float y = 376f + 480f * Sprite.unitScale * MathUtil.cosTurns(timer / 1977f);
		// Cycles the three frame sprites, changing every 60 timer units.
		SpriteRenderer.drawSpriteMirrored(browSprives[((int)(timer / 60f)) % browSprives.length], x, y, false, 0f, 1f, 0.8f);
		SpriteRenderer.drawSpriteMirrored(120, x, y, false, 0f, 1f, 0.8f);
		// Buttons ease in over the first half of introTime (400) and ease back out over 400 units
		// after an exit starts.
		float buttonProgress = 1f;
		if (timer < introTime) {
			buttonProgress = Easing.ease(2, 0f, 1f, timer, introTime / 2f);
		}

		if (exitProgress != 0f) {
			buttonProgress = Easing.ease(1, 1f, 0f, timer - exitStart, introTime / 2f);
		}

		if (!UnitFlags.locked) {
			drawButton(422, -2147483520, scrollX, buttonProgress);
		}

		drawButton(396, 1, playButton, buttonProgress);
		float menuX = menuButton.xAt(buttonProgress);
		float menuY = menuButton.yAt(buttonProgress);
		float menuHeight = scrollOffset;
		// the slide-out menu is only drawn once it is open far enough
		if (!(menuHeight < 32f)) {
			BackgroundTiler.drawNineSlice(frameSprites, 0.7f, menuX - 38.4f, menuY - menuHeight, 76.8f, menuHeight);
			// Rows start 37.1 below the menu top and step 68.9 down; the loop stops at the first
			// row that reaches the button's y.
			float rowY = menuY - menuHeight + 37.1f;
			for (int row = 0; row < menuRowSprites.length; ++row) {
				int spriteId = menuRowSprites[row];
				// The sound row shows sprite 413 instead of 412 under the same mute test as the
				// volume key.
				if (spriteId == 412 && SoundManager.getMasterVolume() / 256f < 0.1f) {
					spriteId = 413;
				}

				if (spriteId == 414 && UnitFlags.changed) {
					spriteId = 415;
				}

				// Rows get 0 as the last drawSpriteScaled argument until the menu is fully open,
				// then 1.3.
				if (menuHeight < scrollLimit) {
					BackgroundTiler.drawSpriteScaled(spriteId, 5, menuRowKeys[row], menuX, rowY, 1f, 0f);
				} else {
					BackgroundTiler.drawSpriteScaled(spriteId, 5, menuRowKeys[row], menuX, rowY, 1f, 1.3f);
				}

				rowY += 68.899994f;
				if (rowY >= menuY) {
					break;
				}
			}
		}

		drawButton(399, -2147483647, menuButton, buttonProgress);
		if (unlockDialog != null) {
			unlockDialog.draw();
		}

		RatingPrompt.draw();
		FramePacer.runFrame();
	}

	/**
	 * Only one exit is pending at a time, because tick reads input only while exitStart is zero.
	 */
	private static void schedule(int action, int arg) {
		exitAction = action;
		exitArg = arg;
		// An exitStart of zero means no exit is pending. Input needs timer
		// above introTime, so the stored time is never zero. Closing the menu here stops it
		// reopening during the exit.
		exitStart = timer;
		unlockOpen = false;
	}

	/**
	 * The play button alone also gets a centred text label 33 pixels above its tweened position.
	 */
	private static void drawButton(int spriteId, int key, Tween2D button, float progress) {
		BackgroundTiler.drawSpriteScaled(spriteId, 5, key, button.xAt(progress), button.yAt(progress), 1f, 2f);
		if (button == playButton) {
			String label = StringTable.getString(4456448);
			TextRenderer.drawTextAt(button.xAt(progress) - BitmapFont.textWidth(label, 0) / 2, button.yAt(progress) - 33f, label, 0);
		}
	}

	/**
	 * scrollX is created only when UnitFlags is unlocked, matching the guard in tick that draws
	 * it.
	 */
	public static void init() {
		SpriteTable.loadLayout(5);
		if (!UnitFlags.locked) {
			scrollX = new Tween2D(1355.2f, 676.8f, 1204.8f);
		}

		menuButton = new Tween2D(-75.200005f, 676.8f, 75.200005f);
		playButton = new Tween2D(640f, 827.2f, 640f);
		timer = 0f;
		exitStart = 0f;
		// With six rows: 6 * 53 * 1.35 + 50.5 = 479.8.
		scrollLimit = menuRowSprites.length * 53 * 1.35f + 50.5f;
		UnlockManager.init();
		RatingPrompt.begin();
		MusicPlayer.play(6);
	}

	/**
	 * Unloads TextureManager range (119, 8), which includes sprite 119 drawn behind the character.
	 */
	public static void stopSound() {
		TextureManager.unloadRange(119, 8);
	}
}
