/*
 * Runs a title menu whose update both handles input and draws each frame, so init must run first
 * to build the three item paths and reset the clocks. Input is read only after an 800-unit intro
 * and while no transition is pending. An open rate prompt or choice dialog takes input first. A
 * button press calls startPhase, which records the next screen and the time, and one second later
 * EffectPlayer.start receives them. A left-side panel scrolls open and shut, and a shared fade
 * value moves the buttons in during the intro and out during a transition.
 */
package zallavel.dk.progressivemedia.level;

import com.flurry.android.FlurryAgent;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.game.PurchaseStore;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.game.UnitStats;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.script.ChoiceDialog;
import zallavel.dk.progressivemedia.script.Interpolator;
import zallavel.dk.progressivemedia.script.MenuEntry;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.dk.progressivemedia.script.RatePrompt;
import zallavel.dk.progressivemedia.animation.Sprite;
import zallavel.dk.progressivemedia.rflib.audio.SoundManager;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.core.FrameLimiter;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.render.TextDraw;
import zallavel.render.FrameSpeed;

public final class PlayScreen {

	/**
	 * Length of the intro. Input waits until elapsedTime passes it, and the buttons fade in over
	 * its first half.
	 */
	private static float phaseLength = 800F;
	private static int nextScreen, nextParam;
	/**
	 * phaseStart stays 0 until a transition starts. startPhase is only reached after the intro, so
	 * a started phase never records 0.
	 */
	private static float elapsedTime, phaseStart;
	private static Interpolator rightPath, leftPath, centerPath;
	private static boolean scrolling;
	private static float scrollY, scrollLimit;
	private static ChoiceDialog dialog;
	/**
	 * Runs parallel to itemFlags: the sprite for each panel item. The matching itemFlags value is
	 * passed when the item is drawn and is also the value update checks with KeyState.isPressed.
	 */
	private static int[] itemIds = {418, 412, 414, 423, 398, 417};
	private static int[] itemFlags = {-2147483584, -2147483640, -2147483616, -2147483392, -2147483646, -2147483632};
	private static int[] frameIds = {0x79, 0x7a, 0x7b};
	private static int[] patternIds = {0x26F, 0x271, 0x270, 0x271, 0x271, 0x271, 0x26D, 0x271, 0x26E};

	public static void update() {
		// The menu logic is skipped while EffectPlayer.update returns true, but the drawing below
		// still runs.
		if (!EffectPlayer.update()) {
			elapsedTime += FrameSpeed.get();
			if (RatePrompt.handleResult()) {
				if (!RatePrompt.isActive())
					GraphicsData.loadFrameSet(5);
			} else if (dialog != null) {
				int op = dialog.getSelectedId();
				if (op >= 0) {
					SoundPlayer.playClick();
					// After any choice the dialog is dismissed and frame set 5 is reloaded. Ids
					// 4063242 to 4063244 pick entries 0 to 2, 4063246 picks 3 and 4063245 picks 4.
					if (op == 3997697) {
						PurchaseStore.getStore(0);
					}
					if (op == 4063242)
						EntityFlags.setCurrent(0);
					if (op == 4063243)
						EntityFlags.setCurrent(1);
					if (op == 4063244)
						EntityFlags.setCurrent(2);
					if (op == 4063246)
						EntityFlags.setCurrent(3);
					if (op == 4063245)
						EntityFlags.setCurrent(4);
					ChoiceDialog.dismiss();
					dialog = null;
					
					GraphicsData.loadFrameSet(5);
				}
			} else {
				if (elapsedTime > phaseLength) {
					if (phaseStart == 0) {
						// Each later startPhase in the same frame overwrites the earlier one. The
						// nonzero phaseStart then stops these checks on later frames.
						if (!EntityFlags.locked && EntityFlags.isDone(199))
							startPhase(4, 0);
						if (KeyState.isPressed(-2147483520)) {
							String prompt = StringTable.getString(3997696);
							// Fills the currency and amount placeholders before the prompt is
							// shown with its two options.
							prompt = GameUtil.replaceFirst(prompt, "{CURRENCY}", PurchaseStore.getProductName());
							prompt = GameUtil.replaceFirst(prompt, "{AMOUNT}", PurchaseStore.getProductTitle(0));
							dialog = new ChoiceDialog(prompt, new int[] {3997697, 3997698});
						}
						if (KeyState.isPressed(-2147483392)) {
							dialog = new ChoiceDialog(null, new int[] {4063242, 4063243, 4063244, 4063246, 4063245});
						}
						if (KeyState.isPressed(1)) {
							SoundPlayer.playPickup();
							
							FlurryAgent.logEvent("Pressed Play");
							// The first play after EntityFlags.initialized goes to screen 7 once
							// and clears the flag. Later plays go to screen 4 with the selected
							// unit's level.
							if (EntityFlags.initialized) {
								startPhase(7, 0); 
								EntityFlags.initialized = false;
							}							
							else
								startPhase(4, UnitStats.levelOf(EntityFlags.selected));
						}
						if (KeyState.isPressed(-2147483647)) {
							scrolling = !scrolling;
							SoundPlayer.playClick();
						}
						if (KeyState.isPressed(-2147483632)) {
							startPhase(5, 0);
							SoundPlayer.playClick();
						}
						if (KeyState.isPressed(-2147483646)) {
							FlurryAgent.logEvent("Pressed Info");
							startPhase(5, 1);
							SoundPlayer.playClick();
						}
						if (KeyState.isPressed(-2147483584)) {
							startPhase(5, 2);
							SoundPlayer.playClick();
						}
						if (KeyState.isPressed(-2147483136)) {
							startPhase(5, 3);
							SoundPlayer.playClick();
						}
						if (KeyState.isPressed(-2147483616)) {
							startPhase(7, 1);
							SoundPlayer.playClick();
						}
						if (KeyState.isPressed(-2147483640)) {
							// A volume below 0.1 of the 256 maximum counts as muted, so the button
							// toggles between full volume with music and silence.
							if (SoundManager.getMasterVolume()/256.0f < 0.1f) {
								MenuEntry.setVolume(1.0f);
								MusicPlayer.playTrack(6);
								SoundPlayer.playClick();
							} else {
								MenuEntry.setVolume(0);
								MusicPlayer.stopTrack(false);
							}
						}
					} 
				}
				// The panel opens at one unit per frame-speed step up to scrollLimit, and closes
				// 1.5 times as fast down to 0.
				if (scrolling)
					scrollY = MathUtil.min(scrollY + FrameSpeed.get(), scrollLimit);
				else
					scrollY = MathUtil.max(scrollY - 1.5f * FrameSpeed.get(), 0f); 				

				if (phaseStart != 0 && elapsedTime - phaseStart > 1000)
					EffectPlayer.start(nextScreen, nextParam);				
			}
		}
		
		// proc rises from 0 to 1 over the second after a phase starts.
		float proc = phaseStart != 0 ? Easing.ease(1, 0, 1, (elapsedTime-phaseStart)/1000, 1.0f) : 0;
		
		// The background scrolls left at 0.3 per time unit, wraps every 768, and slides a further
		// 1.5 widths out as proc reaches 1.
		float bgx = -((((int)(elapsedTime*0.3f)) % 768)+1.5f*proc*768f);
		GameUtil.drawTiledBackground(bgx, 0);
		
		SpriteDraw.drawSpriteScaled(119, 427, 72, 0.9f);
		
		// The emblem drifts on two cosine waves. It slides in from -854 during the intro and moves
		// out by 854 as proc grows.
		float fxx = 341.6f + 640f * Sprite.unitScale * MathUtil.cosFraction(elapsedTime/2539) + Easing.ease(2, -854, 0, elapsedTime, phaseLength);		
		fxx += Easing.ease(1, 0, 854, proc, 1.0f);
		float fyy = 240 + 480f * Sprite.unitScale * MathUtil.cosFraction(elapsedTime/1977);

		SpriteDraw.drawSpriteScaledEx(frameIds[((int)(elapsedTime/60))%frameIds.length], fxx, fyy, false, 0, 1.0f, 0.8f);		
		SpriteDraw.drawSpriteScaledEx(120, fxx, fyy, false, 0, 1.0f, 0.8f);

		
		float ftrans = 1;
		// ftrans goes from 0 to 1 over the first 400 of the intro and back to 0 over 400 once a
		// phase starts, carrying the buttons along their paths.
		if (elapsedTime < phaseLength)
			ftrans = Easing.ease(2, 0, 1, elapsedTime, phaseLength/2);
		if (proc != 0)
			ftrans = Easing.ease(1, 1, 0, elapsedTime-phaseStart, phaseLength/2);
		
		// rightPath exists only when init saw the lock off, and it is drawn only under the same
		// test.
		if (!EntityFlags.locked)
			drawItem(422, -2147483520, rightPath, ftrans);
		
		// play button
		drawItem(396, 1, centerPath, ftrans);
		float scx = leftPath.getX(ftrans), scy = leftPath.getY(ftrans);
		
		// scrolling menu
		if (!(scrollY < 32)) {
			// The panel is drawn only once it is open past 32. Its items start 28 below the top,
			// sit 52 apart and stop at the toggle's height.
			float ch = scrollY;
			GameUtil.drawNinePatch(patternIds, 0.7f, scx - 28.800001f, scy - ch, 57.600002f, ch);
			float y = scy - ch + 4*7;
			for (int k = 0; k < itemIds.length; k++) {
				int frm = itemIds[k];
				// The volume and 414 items switch to alternate sprites depending on the muted and
				// ready state.
				if (frm == 412 && SoundManager.getMasterVolume()/256.0f < 0.1f)
					frm = 413;
				if (frm == 414 && EntityFlags.ready)
					frm = 415;
				if (ch < scrollLimit)
					GameUtil.drawScaledSprite(frm, 5, itemFlags[k], scx, y, 1.0f, 0);
				else
					GameUtil.drawScaledSprite(frm, 5, itemFlags[k], scx, y, 1.0f, 1.3f);
				y += 6*8 + 4;
				if (y >= scy)
					break;
			}
		}		
		// scroll menu toggle
		drawItem(399, -2147483647, leftPath, ftrans);
				
		if (dialog != null) dialog.draw();

		RatePrompt.draw();		
		FrameLimiter.tick();
	}
	
	private static void startPhase(int nscreen, int param) {
		nextScreen = nscreen;
		nextParam = param;
		phaseStart = elapsedTime;
		scrolling = false;
	}

	private static void drawItem(int spriteId, int frameId, Interpolator ipt, float ftrans) {
		GameUtil.drawScaledSprite(spriteId, 5, frameId, ipt.getX(ftrans), ipt.getY(ftrans), 1.0f, 2);
		if (ipt == centerPath) {
			String label = StringTable.getString(4456448);
			TextDraw.drawText(ipt.getX(ftrans) - Font.measureWidth(label,0)/2, ipt.getY(ftrans)-16, label, 0);
		}
	}

	public static void init() {
		GraphicsData.loadFrameSet(5);
		if (!EntityFlags.locked)
			rightPath = new Interpolator(902, 432, 806);
		leftPath = new Interpolator(-48, 432, 48); 
		centerPath = new Interpolator(427, 528, 427);
		// Resetting both clocks replays the intro and clears any pending transition.
		elapsedTime = phaseStart = 0;
		// 6 items × 40 × 1.35 + 38 gives a panel limit of 362.
		scrollLimit = itemIds.length * 40 * 1.35f + 38;
		PurchaseStore.init();
		RatePrompt.checkMilestone();
		MusicPlayer.playTrack(6);
	}

	public static void unload() {
		TextureBank.unloadRange(119, 8);
	}

}
