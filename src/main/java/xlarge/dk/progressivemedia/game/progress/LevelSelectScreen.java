/*
 * Draws one page of ten level slots in a 2x5 grid for the current folder, choosing each slot's
 * sprites from its UnitFlags state. Presses on a slot, the cutscene button or back become
 * EffectScheduler transitions. open must run before update: it loads layout 4, caches the
 * per-folder background frames and resets the scroll state. update both reads input and draws, so
 * input is skipped while EffectScheduler.update returns true but the page keeps rendering.
 * scrollAnim feeds the back button's eased position, running forward on entry and backward once
 * any of these transitions starts.
 */
package xlarge.dk.progressivemedia.game.progress;

import com.flurry.android.FlurryAgent;

import xlarge.api.FrameSpeed;
import xlarge.api.SpriteRenderer;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.UnitStats;
import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.input.TouchController;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.timing.FramePacer;
import xlarge.dk.progressivemedia.script.MusicPlayer;

/**
 * Level grid browser.
 * Shows a 2x5 grid of levels with lock status.
 */
public final class LevelSelectScreen
{
	
	/**
	 * Runs from 0 to scrollSpeed; scrollDir 0 advances it, 1 holds it at the end, 2 runs it back
	 * to 0.
	 */
	private static float scrollAnim;
	private static int scrollDir;
	private static int folderIdx;

	private static float scrollSpeed = 400;

	/**
	 * Updates and draws the level select screen each frame,
	 * launching selected levels and handling the cutscene and back buttons.
	 */
	public static void update()
	{
		// Update scroll animation
		switch(scrollDir)
			{
			case 0:
				scrollAnim += FrameSpeed.getFrameSpeed();
				if(scrollAnim >= scrollSpeed)
					{
					scrollAnim = scrollSpeed;
					scrollDir = 1;
					}
				break;
			case 2:
				scrollAnim -= FrameSpeed.getFrameSpeed();
				if(scrollAnim <= 0)
					scrollAnim = 0;
				break;
			}

		if(!EffectScheduler.update())
			{
			// Activate level
			for(int i = 0; i < keyCodes.length; i++)
				if(KeyState.isPressed(keyCodes[i]))
				{
					// Slot i maps to level UnitStats.combine(folderIdx, i); the transition starts
					// only when UnitFlags.isLocked returns true for it, and it receives that level
					// plus one.
					if(UnitFlags.isLocked(UnitStats.combine(folderIdx, i)))
					{
					SoundEffects.stopVoice();
					EffectScheduler.start(0, UnitStats.combine(folderIdx, i) + 1);
					scrollDir = 2;
					}
				}

			// Cutscene button
			if(KeyState.isPressed(-2146959360))
				{
				SoundEffects.stopVoice();
				EffectScheduler.start(6, folderIdx);
				FlurryAgent.logEvent("Pressed Cutscene");
				scrollDir = 2;
				}

			// Pressed Back
			if(KeyState.isPressed(4))
				{
				SoundEffects.stopVoice();
				EffectScheduler.start(4, folderIdx);
				scrollDir = 2;
				}
			}

		BackgroundTiler.drawFitted(frames[folderIdx]);

		// "Level X"
		String t = StringTable.getString(4063237) + " " + (folderIdx + 1);
		TextRenderer.drawTextAt(640 - BitmapFont.textWidth(t, 0) / 2, 61f, t, 0);

		// Level name
		t = UnitStats.getName(folderIdx);
		TextRenderer.drawTextAt(640 - BitmapFont.textWidth(t, 0) / 2, 127f, t, 0);

		// Draw levels
		for(int y = 0; y < 2; y++)
			for(int x = 0; x < 5; x++)
				{
				// Columns sit at multiples of 1280 / 6, from 213.3 to 1066.7; rows at (y + 2.3) *
				// 150.4, giving 345.9 and 496.3.
				float dx = (x + 1) * 213.33333f;
				float dy = (y + 2.3f) * 150.4f;

				int curLevel = y * 5 + x;
				// Slots past UnitStats.getTotal are left empty, so the last folder can show fewer
				// than ten.
				if(UnitStats.combine(folderIdx, curLevel) < UnitStats.getTotal())
					{
					if(UnitFlags.isLocked(UnitStats.combine(folderIdx, curLevel)))
						{
						BackgroundTiler.drawSpriteScaled(394, 4, keyCodes[y * 5 + x], dx, dy, 1f, 1.2f);

						if(UnitFlags.isHidden(UnitStats.combine(folderIdx, curLevel)))
							SpriteRenderer.drawSprite(411, dx, dy);
						if(UnitFlags.isActive(UnitStats.combine(folderIdx, curLevel)))
							SpriteRenderer.drawSprite(397, dx, dy);

						t = "" + (curLevel + 1);
						TextRenderer.drawTextAt(dx - BitmapFont.textWidth(t, 4) / 2, dy - 34, t, 4);
						}
					else
						SpriteRenderer.drawSprite(395, dx, dy);
					}
				}

		BackgroundTiler.drawSpriteScaled(410, 4, -2146959360, 1222.4f, 60.600002f, 1f, 1.5f);
		BackgroundTiler.drawSpriteScaled(393, 4, 4, 70, Easing.ease(2, 831, 696.7f, scrollAnim, scrollSpeed), 1f, 2f);

		FramePacer.runFrame();

	}

	/**
	 * One input code per grid slot, in the same y * 5 + x order as the drawing loop.
	 */
	private static int keyCodes[] =
		{ -2147483647, -2147483646, -2147483644, -2147483640, -2147483632, -2147483616, -2147483584, -2147483520, -2147483392, -2147483136, };
	private static int[] frames;

	/**
	 * Initializes the level select screen with the given level page.
	 *
	 * @param levelPage - the level page index to start from
	 */
	public static void open(int levelPage)
	{
		SpriteTable.loadLayout(4);
		TouchController.clearSlotState();

		TextureManager.unloadRange(134, 31);

		// Read from the archive once and kept across openings.
		if(frames == null)
			frames = AssetArchive.readIntArray((short) 21602);

		// Default
		folderIdx = levelPage;
		// Restarts the back button's entry slide.
		scrollAnim = 0;
		scrollDir = 0;

		// Music
		MusicPlayer.play(levelPage + 0);
	}

}
