package normal.dk.progressivemedia.game.screen;

import normal.dk.progressivemedia.data.ResourceEntry;
import normal.dk.progressivemedia.data.ResourceCache;
import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.game.AchievementList;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.MessageQueue;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.rflib.browser.UrlLauncher;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.dk.progressivemedia.rflib.texture.Renderer;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.timing.FrameUpdater;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.dk.progressivemedia.script.Scroller;
import normal.util.Gauge;
import normal.util.Sprite;
import normal.util.TextDraw;

/**
 * Polymorphic menu screen supporting multiple display modes selected by an integer.
 * The four modes are:
 * <ul>
 *   <li>0: Pages of text from the string table.</li>
 *   <li>1: A single page chosen by the control mode.</li>
 *   <li>2: Achievements list with three entries per page.</li>
 *   <li>3: Promotional entries from the resource cache.</li>
 * </ul>
 * In modes 0-2, items are drawn as horizontally scrollable pages with
 * swipe navigation. In mode 3, each cached promotion is drawn as a
 * card the user can tap to open its link.
 */
public final class ListMenu 
{
	/** Index of the currently active menu mode. */
	private static int mode;

	/** Current animation progress for the slide-in transition (0 to maxProgress). */
	private static float progress;
	
	/** Total number of pages/items in the current menu mode. */
	private static int length;
	
	/** Array of localized label strings for the current mode's menu items. */
	private static String[] labels;
	
	/** Cached wrapped line counts for vertical centering of each label. */
	private static int[] lines;
	
	/** Current animation state: 0 = intro slide-in, 1 = idle, 2 = outro slide-out. */
	private static int state;

	/** Maximum pixel distance for the slide animation, and elapsed background time. */
	private static float maxProgress = 400, time;
	
	/** Touch coordinates for promotion gallery link activation. */
	private static float touchX = -1, touchY = -1;

	/** Localized string indices for the mode 0 pages. */
	private static int[] iconsMain = new int[]
	                                         {
			4325376,
			4325377,
			4325378,
			4325379,
			4325380,
			4325381,
			4325382,
			4325383,
			4325384,
	                                         }, 
	                                         //Mode 1 page for key controls
	                                         iconsSingle = new int[]
	                                                                {
			4194304,					
	                                                                }, 
	                                                                //Mode 1 page for tilt controls
	                                                                iconsAlt = new int[]
	                                                                                   {
			4259840,					
	                                                                                   };
	 
	/** Nine-slice panel sprite frame indices used for button backgrounds. */
	private static int[] slices = new int[]
	                                      { 
			443, 442, 444,
			440, 439, 441,
			437, 436, 438
	                                      };

	/** Dimensions of a single dialog panel in the menu. */
	private static float dialogWidth = 432f, dialogHeight = 256f;

	/** Pagination and slide-scrolling controller for multi-item menus. */
	private static Scroller browse;

	/**
	 * Per-frame update for the list menu. Advances the animation state machine,
	 * steps the scroller, and delegates rendering to drawItem for each visible page.
	 */
	public static void update() 
	{
		// Runs every frame regardless of state or timeline, so the background keeps scrolling
		// during transitions.
		time += Gauge.getSpeed();		

		//Handle state
		switch(state)
		{
			//Draw in animation
			case 0:
				// Intro slide. progress drives the eased Y position of the back button.
				progress += Gauge.getSpeed();
				
				if(progress >= maxProgress)
				{
					// Clamp so the eased back button stops exactly at its end position.
					progress = maxProgress;
					// Moves from 0 to 1. State 1 has no case and holds progress at maxProgress.
					state++;
				}
				break;

				//Draw out animation
			case 2:
				// Outro runs the slide backwards.
				progress -= Gauge.getSpeed();

				if(progress <= 0)
				{
					// Clamp at zero so Easing never receives a negative progress.
					progress = 0;
				}
				break;
		}
		
		//Check if timeline is busy
		if(!Timeline.update())
		{
			//Move pages
			browse.update();

			//Go back in hierarchy
			if (KeyInput.isPressed(4))
			{
				//Play sound effect
				SoundEffects.playClick();

				//Return to menu
				Timeline.start(1, 0);
				
				//Start outro
				state = 2;
			}
		}

		//Calc and run bg
		float animX = -(int) (time * .3f) % 512;
		// The minus binds before %, so animX stays in (-512, 0]. For example, time 2000 gives -600
		// % 512 = -88.
		SceneDraw.drawTiledBackground(animX, 0);

		//Draw next page
		float ox = browse.getOffset() * 480;		
		// A negative offset means the pages are moving left, so the next page enters from the
		// right. For example, offset -0.25 gives ox = -120 and the next page at 360.
		if (browse.getOffset() < 0) 
		{
			drawItem(browse.getIndex() + 1, (int)(ox + 480));
		}

		//Draw focus page
		drawItem(browse.getIndex(), (int)ox);

		//Draw previous page
		if (browse.getOffset() > 0) 
		{
			// A positive offset shows the previous page on the left. drawItem skips out-of-range
			// indices, so the first and last pages need no check here.
			drawItem(browse.getIndex() - 1, (int)(ox - 480));
		}

		//Show marks
		float space = (480f - dialogWidth) / 4f;
		// space = (480 - 432) / 4 = 12. With 9 pages, tox = (480 - 96) / 2 = 192, so the marks
		// span 192 to 288, centred on 240.
		float tox = (480f - (length - 1) * space) / 2f;
		for (int n = 0; n < length; n++) 
		{			
			int icon = 401;
			if(n == browse.getIndex())
			{
				// The current page uses sprite 402; all other pages use 401.
				icon = 402;
			}
			Sprite.drawSprite(icon, n * space + tox, 292);
		}

		//Draw back
		SceneDraw.drawScaledSprite(393, 6, 
				4, 35.7f, Easing.ease(2, 360, 292, progress, maxProgress), 1, 2);		
		
		//Force buffer to screen
		FrameUpdater.runFrame();	
	}
	
	/**
	 * Handles a touch event on the list menu. Initiates horizontal movement detection
	 * on press and stores coordinates for promotion link resolution.
	 *
	 * @param x      The normalized X coordinate (0 to 1).
	 * @param y      The normalized Y coordinate (0 to 1).
	 * @param action The touch action type; only 0 is handled.
	 */
	public static void onTouch(float x, float y, int action) 
	{
		if (action == 0) 
		{
			// Coordinates are stored only when the scroller accepts the press. They are scaled
			// from normalized input to the 480x320 layout: x = 0.5 becomes 240.
			if (browse.startMove(x)) 
			{
				//Store coordinates
				touchX = x * 480;
				touchY = y * 320;
			}
		}
	}

	/**
	 * Handles a horizontal scroll event. Only processed for
	 * action 0 and delegates to the scroller.
	 *
	 * @param dx      The horizontal scroll value.
	 * @param action  The movement action code; only 0 is handled.
	 */
	public static void onScroll(float dx, int action) 
	{
		if (action == 0) 
		{
			// Drag start goes to the scroller. Any other action code is ignored.
			browse.beginDrag(dx);
		}
	}

	/**
	 * Sets the menu mode and initializes the number of items
	 * and label strings accordingly. Resets the scroller and animation state.
	 *
	 * @param type The menu mode to activate (0-3).
	 */
	public static void setMode(int type) 
	{
		//Initiate Sprite Bank
		SpriteTable.loadLayout(6);
		
		//Remember mode
		mode  = type;

		//Get icons from mode
		int[] icons = null;
		// Modes 0 and 1 fill icons. Modes 2 and 3 set length directly and leave labels null, so
		// the block below only runs for 0 and 1.
		if (mode == 0) 
		{
			//Text pages
			icons = iconsMain;
		} 
		else if (mode == 1) 
		{
			//Choose page by control mode
			if(FlagTable.ready)
			{
				// ready is true when tilt controls were chosen, so the tilt page is shown.
				icons = iconsAlt;
			}
			else
			{
				icons = iconsSingle;
			}
		} 
		else if (mode == 2) 
		{
			//Calculate length
			length = AchievementList.getCount() / 3;
			// Rounds up: 7 achievements give 2 + 1 = 3 pages.
			if (AchievementList.getCount() % 3 > 0) 
			{
				length++;
			}
			
			//Reset labels
			labels = null;
		} 
		else if (mode == 3) 
		{
			//Calculate length
			length = 1;
			
			//Request promotions
			ResourceCache.clear(StringTable.getString(4063247));
			
			//Reset labels
			labels = null;
		}

		//Populate string array
		if (icons != null) 
		{
			//Setup labels
			labels = new String[icons.length];
			for (int n = 0; n < icons.length; n++) 
			{
				//Set label to item
				labels[n] = StringTable.getString(icons[n]);
			}
			// length must equal the label count, because drawItem indexes labels and lines by
			// item.
			length = labels.length;
		}
		
		//Initiate fixed height
		lines = new int[length];

		//Initiate scroller
		browse = new Scroller(length, false);
		// Every setMode builds a new scroller that starts on the first page.
		browse.setPosition(0);

		//Initiate progress
		progress = 0;

		//Initiate state
		touchX = -1;
		state = 0;
	}

	/**
	 * Draws a single menu item at the specified page offset. In promotion mode
	 * (mode 3), renders promotion cards as image/description pairs with touch-link
	 * detection. In modes 0 and 1, renders a 9-slice panel with the wrapped label;
	 * the first page is centered vertically. Items outside the valid range are skipped.
	 *
	 * @param item The item index to draw.
	 * @param off  The pixel X offset for horizontal scroll animation.
	 */
	private static void drawItem(int item, int off) 
	{
		//Check item range
		if (item < 0 || item >= length)
		{
			// Guards the neighbour pages drawn past either end. It also keeps labels and lines
			// within bounds.
			return;
		}

		//Achievements mode
		if(mode == 2)
		{
			//Offset drawing
			off += 240;
			
			//Entry position
			float y = 62.5f;

			//Show three entries
			for (int n = 0; n < 3; n++) 
			{
				//Get real index
				int index = item * 3 + n;
				
				//Check index
				if (index >= AchievementList.getCount()) 
				{
					// The last page can hold fewer than three entries.
					return;
				}

				//Draw achievement with hidden status marker
				MessageQueue.drawPanel(off, y, !FlagTable.isVisited(index), 
						AchievementList.getName(index), AchievementList.getDescription(index));
				
				// Entries sit 65 px apart: y = 62.5, 127.5, 192.5.
				y += 65;
			}
		}
		//Promotion mode
		else if(mode == 3)
		{
			//Calc abs position
			off += 240;

			//Get cached promotions
			ResourceEntry[] cache = ResourceCache.getEntries();
			
			//No promotions available
			if(cache == null || cache.length == 0)
			{
				//Show message
				TextDraw.drawText(0, 144, 480, 320, 
						StringTable.getString(4063233),
						0, 999, true);
			}
			else
			{
				//Calculate length based on content
				if(length == 1 && cache.length > 1)
				{
					//Set length
					length = cache.length / 1;

					//Calculate length again
					if (cache.length % 1 > 0) 
					{
						// With one entry per page, cache.length % 1 is always 0, so length equals
						// cache.length.
						length++;
					}

					//Recreate scroller
					if(browse.getCount() != length)
					{
						// This runs once. After length grows past 1 the outer check fails, so the
						// scroller is rebuilt and returned to page 0 only when promotions first
						// arrive.
						browse = new Scroller(length, false);
						browse.setPosition(0);
					}
				}

				//Draw all entries
				for(int n = 0; n <= 0; n++)
				{
					//Get real index
					int index = item * 1 + n;

					//Valid promotion available
					if(index < cache.length)
					{
						//Draw Window background
						SceneDraw.drawNineSlice(slices, 1, off - 180f, 30, 360f, 200);
						//Draw promotion logo
						int ind = cache[index].getIcon();
						// A negative icon means no image, and the text then takes the icon's space
						// (313.8 px wide instead of 262.98). The image is scaled to 46.2 px wide:
						// a 92 px sprite gets scale 0.502.
						if(ind >= 0)
						{
							//Draw image
							Sprite.drawSprite(ind, off - 180f + 23.1f, 53.1f, 46.2f / SpriteStore.getWidth(ind));
							//Draw text (wrapped)
							TextDraw.drawText(off - 180f + 23.1f + 55.440002f, 53.1f, 
									262.97998f, 160f, 
									cache[index].getTitle() + "\n\n" +
											cache[index].getDescription(), 
											1, 9999, false);
						}
						//Draw description only (wrapped)
						else
						{
							//Draw text (wrapped)
							TextDraw.drawText(off - 180f + 23.1f, 53.1f, 
									313.8f, 160f, 
									cache[index].getTitle() + "\n\n" +
									cache[index].getDescription(), 
									1, 9999, false);
						}
						//Check touch area
						if(touchX >= 0)
						{
							// The hit box matches the card: x within off ± 180 and y from 30 to
							// 230. touchX is reset to -1 after the first mode-3 drawItem call, so
							// a tap is consumed in that call.
							if(touchX > off - 180f && touchX < 180f + off && 
									touchY > 30 && touchY < 230)
							{
								//Open URL
								UrlLauncher.openUrl(cache[index].getUrl());
							}
						}
					}
				}
			}

			//Reset pending promotion
			touchX = -1;
		}
		//Option mode
		else
		{
			//Calculate absolute position
			int x = (int) (off + (480f - dialogWidth) / 2f);
			// The panel is centred horizontally at off + 24. Vertically, the spare space is
			// divided by 4: y = (320 - 256) / 4 = 16. The panel ends at 272, above the page marks
			// at 292.
			int y = (int) (0 + (320f - dialogHeight) / 4f);
			
			//Calc entry extent
			int w = (int) (dialogWidth);
			int h = (int) (dialogHeight);

			//Draw Window background
			SceneDraw.drawNineSlice(slices, 1, x, y, w, h);
			
			//Calculate border size
			int b = SpriteStore.getWidth(slices[0]);
			
			//Calc center position of the box
			x += b;
			// Inset by the corner slice width so the text stays inside the panel border.
			y += b;

			//Calc extent of the box
			w -= b * 2;
			// The border is removed on both sides, so twice b.
			h -= b * 2;

			//Fetch lines
			if(lines[item] == 0)
			{
				//Retrieve
				lines[item] = FontData.wrapLines(w, labels[item], 2).length;
			}

			//Calculate offset
			int tox = 0;
			// Only the first page is centred vertically; the rest are top-aligned. lines[item] ==
			// 0 means not measured yet, and setMode resets it.
			if(item == 0)
			{
				// Assumes 20 px per wrapped line. For example, inner height 200 with 4 lines gives
				// (200 - 80) / 2 = 60.
				tox = (h - lines[item] * 20) / 2;
			}
			
			//Draw text at the captured position
			Renderer.wrapText(x, y + tox, w, h, labels[item], 2, 0, 99999, true);
		}
	}

	/**
	 * Releases the item labels and scroller references to free memory when the
	 * menu is replaced. The sprite bank is retained.
	 */
	public static void reset(){
		labels = null;
		// After reset, update, onTouch, onScroll and onRelease all dereference browse, so setMode
		// must run before the screen is used again.
		browse = null;
	}

	/**
	 * Handles a release event, forwarding to the scroller's
	 * drag handler.
	 *
	 * @param dx      The horizontal scroll value.
	 * @param action  The movement action code; only 0 is handled.
	 */
	public static void onRelease(float dx, int action) 
	{
		if (action == 0) 
		{
			// Release goes to the scroller's drag handler. Any other action code is ignored.
			browse.drag(dx);
		}
	}
}
