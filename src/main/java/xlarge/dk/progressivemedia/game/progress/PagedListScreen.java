/*
 * Horizontally paged viewer whose content depends on the mode given to setMode: one string per
 * page in modes 0 and 1, four achievement boxes per page in mode 2 and two feed entries per page
 * in mode 3. A ScrollWheel pager, fed by onScroll, onFling and onTouch for pointer 0, holds the
 * current slot and the snap offset that update turns into a pixel shift for the current page and
 * any neighbour sliding in. setMode must run before update, and again after dispose, since both
 * leave the pager null until it does. Back starts transition 1 and reverses the back button's
 * slide.
 */
package xlarge.dk.progressivemedia.game.progress;

import xlarge.api.FrameSpeed;
import xlarge.api.SpriteRenderer;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.game.store.TimelineEntry;
import xlarge.dk.progressivemedia.game.store.TimelineStore;
import xlarge.dk.progressivemedia.rflib.browser.Browser;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.game.Achievements;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.MessageQueue;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;
import xlarge.dk.progressivemedia.rflib.texture.Renderer;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.timing.FramePacer;
import xlarge.dk.progressivemedia.script.ScrollWheel;
import xlarge.dk.progressivemedia.game.SoundEffects;

/**
 * Paged viewer for text pages, achievements and feed entries.
 * Pages are scrolled via horizontal swipe.
 */
public final class PagedListScreen
{
	
	/**
	 * Length of the back button's slide; scrollPos runs from 0 up to it while state is 0, holds at
	 * state 1 and runs back to 0 at state 2.
	 */
	private static float targetPos = 400;
	private static float scrollPos;
	private static int state;
	private static int dragDir;

	public static void update()
	{
		time += FrameSpeed.getFrameSpeed();

		// Update scroll animation
		switch(state)
			{
			case 0:
				scrollPos += FrameSpeed.getFrameSpeed();
				if(scrollPos >= targetPos)
					{
					scrollPos = targetPos;
					state = 1;
					}
				break;
			case 2:
				scrollPos -= FrameSpeed.getFrameSpeed();
				if(scrollPos <= 0)
					scrollPos = 0;
				break;
			}

		if(!EffectScheduler.update())
			{
			// Update touch
			pager.update();

			// Pressed Back
			if(KeyState.isPressed(4))
				{
				SoundEffects.stopVoice();
				EffectScheduler.start(1, 0);
				state = 2;
				}
			}

		// Background
		BackgroundTiler.drawTiledBackground(-(float) ((int) (time * 0.3f) % 1024), 0);

		// Pages
		float o = pager.getSnapOffset() * 1280;
		int i;
		// A negative snap offset draws the next slot coming in from the right, a positive one the
		// previous slot from the left; drawPage ignores rows outside 0..rowCount-1.
		if(pager.getSnapOffset() < 0)
			drawPage(pager.getSlot() + 1, (int) (o + 1280));
		drawPage(pager.getSlot(), (int) o);
		if(pager.getSnapOffset() > 0)
			drawPage(pager.getSlot() - 1, (int) (o - 1280));

		// Page indicators
		float spacing = (1280 - panW) / 4;
		float left = (1280 - (rowCount - 1) * spacing) / 2;
		for(i = 0; i < rowCount; i++)
			SpriteRenderer.drawSprite(i == pager.getSlot() ? 402 : 401, left + i * spacing, 696.7f);

		// Back button
		BackgroundTiler.drawSpriteScaled(393, 6, 4, 70, Easing.ease(2, 831, 696.7f, scrollPos, targetPos), 1f, 2f);

		FramePacer.runFrame();
	}

	private static int mode;
	private static float px = -1;
	private static float py = -1;
	private static int rowCount;
	private static ScrollWheel pager;
	private static String texts[];
	private static int[] levels = new int[]
		{ 4325376, 4325377, 4325378, 4325379, 4325380, 4325381, 4325382, 4325383, 4325384, };
	private static int[] tilt = new int[]
		{ 4194304 };
	private static int[] keys = new int[]
		{ 4259840 };
	private static int[] frames = new int[]
		{ 443, 442, 444, 440, 439, 441, 437, 436, 438, };
	private static float panW = 1152;
	private static float panH = 601.60004f;
	private static int[] textCount;
	private static float time;

	/**
	 * Initializes the page list display mode.
	 *
	 * @param pageMode - display mode: 0=text pages, 1=controls text, 2=achievements, 3=feed entries
	 */
	public static void setMode(int pageMode)
	{

		SpriteTable.loadLayout(6);

		mode = pageMode;
		int[] ids = null;
		if(mode == 0)
			ids = levels;
		else if(mode == 1)
			{
			if(UnitFlags.changed)
				ids = keys;
			else
				ids = tilt;
			}
		else if(mode == 2)
			{
			// Rounds up to whole pages of four: 10 achievements give 2 pages plus 1 for the
			// remainder, 3 in all.
			rowCount = Achievements.getCount() / 4;
			if(Achievements.getCount() % 4 > 0)
				rowCount++;
			texts = null;
			ids = null;
			}
		else if(mode == 3)
			{
			// Starts with one page; drawPage enlarges it once the store returns more than two
			// entries.
			rowCount = 1;
			TimelineStore.setSource(StringTable.getString(4063247));
			texts = null;
			ids = null;
			}

		if(ids != null)
			{
			texts = new String[ids.length];
			for(int i = 0; i < ids.length; i++)
				texts[i] = StringTable.getString(ids[i]);
			rowCount = texts.length;
			}

		textCount = new int[rowCount];

		// Pager
		pager = new ScrollWheel(rowCount, false);
		pager.setPosition(0);

		// Intro
		px = -1;
		scrollPos = 0;
		state = 0;
	}

	private static void drawPage(int row, int o)
	{
		if(row < 0 || row >= rowCount)
			return;

		if(mode == 2)
			{
			float cx = 1280 / 2 + o;
			float cy = 118;
			for(int i = 0; i < 4; i++)
				{

				int a = row * 4 + i;
				if(a >= Achievements.getCount())
					break;

				MessageQueue.drawBox(cx, cy, !UnitFlags.isDone(a), Achievements.getTitle(a), Achievements.getDescription(a));
				cy += 129;
				}
			}
		else if(mode == 3)
			{
			TimelineEntry[] ts = TimelineStore.getTimelines();
			if(ts == null || ts.length == 0)
				TextRenderer.drawText(0, 343, 1280, 752, StringTable.getString(4063233), 0, 999, true);
			else
				{

				float cx = 1280 / 2 + o;

				// Recomputes rows only while a single page is set, as entries / 2 rounded up, so 5
				// entries give 3 pages; the pager is rebuilt only when its slot count differs.
				if(rowCount == 1 && ts.length > 2)
					{
					// Rows
					rowCount = ts.length / 2;
					if(ts.length % 2 > 0)
						rowCount++;

					// Pager
					if(pager.getSlotCount() != rowCount)
						{
						pager = new ScrollWheel(rowCount, false);
						pager.setPosition(0);
						}
					}

				// Draw
				float cy = 43.384613f;
				for(int i = 0; i < 2; i++)
					{
					int t = row * 2 + i;
					if(t < ts.length)
						{
						// Background
						BackgroundTiler.drawNineSlice(frames, 1, cx - 480, cy, 960, 289.23077f);

						float d = 46.2f;
						int img = ts[t].getSpriteId();
						if(img >= 0)
							{
							// Scales the icon to 92.4 pixels wide and starts the text to its
							// right.
							SpriteRenderer.drawSpriteScaled(img, cx - 480 + d, cy + d, 92.4f / TextureManager.getWidth(img));
							TextRenderer.drawText(cx - 480 + d + 110.880005f, cy + d, 765.95996f, 231.38463f,
									ts[t].getTitle() + "\n\n" + ts[t].getBody(), 1, 9999, false);
							}
						else
							TextRenderer.drawText(cx - 480 + d, cy + d, 867.6f, 231.38463f, ts[t].getTitle() + "\n\n" + ts[t].getBody(),
									1, 9999, false);

						// Open the entry's link when tapped
						if(px >= 0 && px > cx - 480 && px < cx + 480 && py > cy && py < cy + 289.23077f)
							Browser.openUrl(ts[t].getUrl());
						}
					cy += 293.23077f;
					}

				}

			// Cleared after every mode-3 page draw, so a tap is tested only in the drawing pass
			// right after it.
			px = -1;
			}
		else
			{
			// The panel is centred horizontally and sits a quarter of the spare height down: x =
			// 64, y = (752 - 601.6) / 4 = 37.6; the first frame sprite's width then serves as the
			// inner margin on all sides.
			float x = (1280 - panW) / 2;
			float y = (752 - panH) / 4;

			int x2 = (int) (o + x);
			int y2 = (int) (0 + y);
			int w = (int) (panW);
			int h = (int) (panH);

			// Background
			BackgroundTiler.drawNineSlice(frames, 1, x2, y2, w, h);

			// Text
			int tx = TextureManager.getWidth(frames[0]);
			x2 += tx;
			y2 += tx;
			w -= tx * 2;
			h -= tx * 2;

			// Wrapping runs once per page and is cached; the count only feeds the centring of page
			// 0, which takes 35 pixels per line, so 5 lines start (h - 175) / 2 below the top.
			if(textCount[row] == 0)
				{
				int[] strs = BitmapFont.wrapText((int) (float) w, texts[row], 2);
				textCount[row] = strs.length;
				}

			// The first page is centred vertically
			Renderer.drawTextBox(x2, row == 0 ? y2 + (h - textCount[row] * 35) / 2 : y2, w, h, texts[row], 2, 0, 99999, true);
			}

	}

	public static void dispose()
	{
		texts = null;
		pager = null;
	}

	public static void onTouch(float mx, float my, int i)
	{
		// Records a tap only for pointer 0 and only when the pager reports settled at mx; the 1280
		// and 752 factors show mx and my are fractions of the layout.
		if(i == 0 && pager.isSettled(mx))

			{
			px = mx * 1280;
			py = my * 752;
			}
	}

	public static void onScroll(float distX, int pointer)
	{
		if(pointer == 0)
			pager.setAnchor(distX);
	}

	public static void onFling(float velX, int pointer)
	{
		if(pointer == 0)
			pager.drag(velX);
	}

}
