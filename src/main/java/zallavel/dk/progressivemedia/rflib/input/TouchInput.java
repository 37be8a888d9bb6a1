/*
 * Turns screen touches into game input. onTouchEvent feeds scaled, offset coordinates into
 * TouchTracker's slots. update, run once per frame, takes a snapshot of those slots and passes
 * each active one to processRegions, which tests it against the region table set by setRegions.
 * Depending on its type, a region presses or releases KeyState codes, or forwards drag positions
 * to the level screens chosen by SceneController.currentState.
 */
package zallavel.dk.progressivemedia.rflib.input;

import android.view.MotionEvent;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

import zallavel.dk.progressivemedia.level.LevelScreen;
import zallavel.dk.progressivemedia.level.LevelSelectScreen;
import zallavel.dk.progressivemedia.rflib.core.SceneController;

import zallavel.render.FixedMath;

public final class TouchInput {
	
	private static int[] regions; 
	/**
	 * This holds one entry per region and per slot, 50 by 5, allocated on the first setRegions
	 * call. A region table must therefore hold at most 50 regions.
	 */
	private static int[][] regionState;
	private static int currentSet = -1;
	private static int apiLevel = PMOS.API_LEVEL;

	public static int offsetX = 0;
	public static int offsetY = 0;

	public static float scale = 1.0f;

	/* 8-way steering mask layout (index = row * 3 + column)
	 0  1  2
	 3  4  5
	 6  7  8 */
	private static int[] keyMasks = { 128, 32, 256, 8, 0, 16, 512, 64, 1024 };

	/**
	 * On devices below API 5 this is the id of the single touch. It moves to the next of 5 values
	 * after each release, so every new touch gets a fresh id.
	 */
	private static int nextPointerSlot = 0;
	
	public static synchronized void init() {
		TouchTracker.init();
	}

	/*
	 * Each region takes 7 ints: type and actions, x, y, width, height, key bits
	 * and one more. Positions are 16.16 fractions of the 854x480 screen.
	 */
	private static void processRegions(int x, int y, int touchState, int pointer)
	{
		// touchState is 1 for press, 2 for move and 3 for release.
		if ((pointer >= 0) && (pointer < 5) && (regions != null) && ((touchState == 1) || (touchState == 2) || (touchState == 3)))
		{
			// Pixels become 16.16 fractions of the screen; for example, x 427 gives (427 << 16) /
			// 854 = 32768, which is half the width.
			int fracX = (x << 16) / 854;
			int fracY = (y << 16) / 480;

			for (int k = 0; k < regions.length; k += 7)
			{
				switch (regions[(k + 0)] & 0xF)
				{
				// Type 0 is a button. A touch inside presses the region's code once per slot, and
				// a release, or a move that leaves the region, releases it.
				case 0:
				{
					int region = k / 7;
					if ((touchState != 3) && containsPoint(fracX, fracY, k))
					{
						if (regionState[region][pointer] == 0)
						{
							KeyState.pressCode(regions[(k + 5)]);
							regionState[region][pointer] = 1;
						}
						break;
					}
					if (regionState[region][pointer] == 1)
					{
						KeyState.releaseCode(regions[(k + 5)]);
						regionState[region][pointer] = 0;
					}
					break;
				}
				case 1:
				{
					int region = k / 7;
					if (containsPoint(fracX, fracY, k))
					{
						int padX = FixedMath.fixedDiv(fracX - regions[(k + 1)], regions[(k + 3)]);
						int padY = FixedMath.fixedDiv(fracY - regions[(k + 2)], regions[(k + 4)]);
						// A press packs the start position into one int, x in the high 16 bits and
						// y in the low 16, so later moves can measure against it.
						if (touchState == 1)
						{
							// remember where the drag started
							regionState[region][pointer] = ((padX & 0xFFFF) << 16) + (padY & 0xFFFF);
							break;
						}
						if (touchState == 2)
						{
							if (regionState[region][pointer] != 0)
							{
								int dx = padX - (regionState[region][pointer] >> 16 & 0xFFFF);
								int dy = padY - (regionState[region][pointer] & 0xFFFF);
								// Each axis offset is divided by 8192 and clamped to -1..1, which
								// picks a cell of the 3x3 layout; bit 0x8000 of the code inverts
								// both axes. For example, dx 10000 and dy -20000 give 1 and -1, so
								// cell (-1+1)*3+1+1 = 2 and mask 256.
								int cell = (regions[(k + 5)] & 0x8000) > 0
										? (Math.min(1, Math.max(-1, -dy / 8192)) + 1) * 3 + 1
										+ Math.min(1, Math.max(-1, -dx / 8192))
										: (Math.min(1, Math.max(-1, dy / 8192)) + 1) * 3 + 1
										+ Math.min(1, Math.max(-1, dx / 8192));
								int keyBits = regions[(k + 5)];
								// Only directions present in the region's code can be pressed.
								// Every other bit of that code is released, so moving to another
								// cell swaps the pressed direction.
								int pressed = keyMasks[cell] & keyBits;
								if (pressed > 0) {
									KeyState.pressCode(pressed);
								}
								KeyState.releaseCode((pressed ^ regions[(k + 5)]));
							}
							break;
						}
						if (touchState == 3)
						{
							// With bit 0x1 in the code, a release less than 8192 from the start on
							// both axes counts as a tap and presses code 1. That bit is released
							// again just below, but endFrame still shows it for one frame.
							if ((regions[(k + 5)] & 0x1) > 0)
							{
								int moveX = padX - (regionState[region][pointer] >> 16 & 0xFFFF);
								int moveY = padY - (regionState[region][pointer] & 0xFFFF);
								if ((Math.abs(moveX) < 8192) && (Math.abs(moveY) < 8192))
									KeyState.pressCode(1);
							}
							KeyState.releaseCode(regions[(k + 5)]);
							regionState[region][pointer] = 0;
						}
						break;
					}
					if ((touchState == 2) && (regionState[region][pointer] != 0)) {
						KeyState.releaseCode(regions[(k + 5)]);
					}
					regionState[region][pointer] = 0;
					break;
				}
				// Type 2 forwards horizontal drag positions, plus a final press position, to
				// LevelScreen when currentState is 4, and to LevelSelectScreen when it is 5.
				case 2:
				{
					int region = k / 7;
					int mode;
					if (!containsPoint(fracX, fracY, k))
					{
						if (regionState[region][pointer] == 0) {
							break;
						}
						// leaving the pad counts as a release
						mode = 3;
					}
					else
					{
						mode = touchState;
					}
					int padX = FixedMath.fixedDiv(fracX - regions[(k + 1)], regions[(k + 3)]);
					int padY = FixedMath.fixedDiv(fracY - regions[(k + 2)], regions[(k + 4)]);
					// Only a press inside the region starts a drag. A slot that has no drag and
					// moves in from outside is ignored.
					if (regionState[region][pointer] == 0)
					{
						if (mode == 1)
						{
							if (SceneController.currentState == 4) {
								LevelScreen.beginDrag((float)padX/65536.0f);
							}
							if (SceneController.currentState == 5) {
								LevelSelectScreen.onDrag((float)padX/65536.0f, pointer);
							}
							regionState[region][pointer] = 1;
						}
						break;
					}
					if (mode == 2)
					{
						if (SceneController.currentState == 4) {
							LevelScreen.drag((float)padX/65536.0f);
						}
						if (SceneController.currentState == 5) {
							LevelSelectScreen.onFling((float)padX/65536.0f, pointer);
						}
						break;
					}
					if ((mode == 3) && (regionState[region][pointer] == 1))
					{
						if (SceneController.currentState == 4) {
							LevelScreen.release((float)padX/65536.0f);
						}
						if (SceneController.currentState == 5) {
							LevelSelectScreen.onPress((float)padX/65536.0f, (float)padY/65536.0f, pointer);
						}
						regionState[region][pointer] = 0;
					}
					break;
				}
				case 3:
					if ((touchState == 1) && containsPoint(fracX, fracY, k))
					{
						KeyState.pressCode(regions[(k + 5)]);
						KeyState.releaseCode(regions[(k + 5)]);
					}
					break;
				case 4:
				{
					// each trigger owns a 4-bit action group above the type bits
					int actions = regions[(k + 0)] & ~0xF;
					boolean inside = containsPoint(fracX, fracY, k);
					int region = k / 7;
					boolean active = regionState[region][pointer] != 0;
					int trigger;
					// The trigger numbers mean: 1 is a press inside while idle, 2 a move inside
					// while active, 3 a release while active, 4 a move inside while idle, 5 any
					// event outside while active, and 0 anything else.
					if (active && (touchState == 3)) {
						trigger = 3;
					} else if (!inside && active) {
						trigger = 5;
					} else if (inside) {
						if (active && (touchState == 2)) {
							trigger = 2;
						} else if (!active && (touchState == 1)) {
							trigger = 1;
						} else if (!active && (touchState == 2)) {
							trigger = 4;
						} else {
							trigger = 0;
						}
					} else {
						trigger = 0;
					}
					// Each trigger's action is the 4-bit group at bit trigger*4. Group 0 holds the
					// type, and those bits were masked off, so trigger 0 never acts. For example,
					// a word of 0xA054 gives action 5 on trigger 1 and action 0xA on trigger 3.
					int action = actions >> trigger * 4 & 0xF;
					if (action != 0)
					{
						if ((action & 0x1) > 0) {
							// Bit 1 marks the slot active, and bit 2 clears it; if both are set,
							// bit 2 wins. Bit 4 presses the code, and bit 8 releases it.
							regionState[region][pointer] = 1;
						}
						if ((action & 0x2) > 0) {
							regionState[region][pointer] = 0;
						}
						if ((action & 0x4) > 0) {
							KeyState.pressCode(regions[(k + 5)]);
						}
						if ((action & 0x8) > 0) {
							KeyState.releaseCode(regions[(k + 5)]);
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}

	public static void setRegions(int set, int[] newRegions)
	{
		if (regionState == null)
			regionState = new int[50][5];
		
		// A new table is installed only when the set number changes. Calling again with the same
		// number keeps the current table and its region states.
		if (currentSet != set) {
			regions = newRegions;
			currentSet = set;
			clearRegionStates();
		}
	}

	public static synchronized void onTouchEvent(MotionEvent event) {
		if (apiLevel < 5) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				TouchTracker.press(nextPointerSlot,
						(int) (event.getX() * scale) - offsetX,
						(int) (event.getY() * scale) - offsetY);
				break;
			case MotionEvent.ACTION_UP:
				TouchTracker.release(nextPointerSlot,
						(int) (event.getX() * scale) - offsetX,
						(int) (event.getY() * scale) - offsetY);
				nextPointerSlot = ++nextPointerSlot % 5;
				break;
			case MotionEvent.ACTION_MOVE:
				TouchTracker.move(nextPointerSlot,
						(int) (event.getX() * scale) - offsetX,
						(int) (event.getY() * scale) - offsetY);
				break;
			}
		} else {
			int action = 0xff & event.getAction();
			int pointerIndex = PMVersionWrap.getPointerIndex(event.getAction());
			int pointerId = PMVersionWrap.getPointerId(event, pointerIndex);
			if (action == MotionEvent.ACTION_MOVE) {
				// A move event carries the position of every pointer, so each one is updated by
				// its own id.
				for (int i = 0; i < PMVersionWrap.getPointerCount(event); i++) {
					TouchTracker.move(PMVersionWrap.getPointerId(event, i),
							(int) ((PMVersionWrap.getPointerX(event, i) * scale)
									- (offsetX)),
							(int) ((PMVersionWrap.getPointerY(event, i) * scale)
									- (offsetY)));
				}
			} else {
				// all single-touch presses are as normal:

				int x = (int) ((PMVersionWrap.getPointerX(event, pointerIndex)
						* scale - offsetX));
				int y = (int) ((PMVersionWrap.getPointerY(event, pointerIndex)
						* scale - offsetY));

				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					TouchTracker.press(pointerId, x, y);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					TouchTracker.release(pointerId, x, y);
					break;
				}
			}
		}
	}

	private static boolean containsPoint(int x, int y,
			int base) {
		// base is the index of the region's first int.
		x -= regions[(base + 1)];
		y -= regions[(base + 2)];
		if ((x >= 0) && (y >= 0)
				&& (x <= regions[(base + 3)])
				&& (y <= regions[(base + 4)]))
			return true;
		else
			return false;
	}
	
	public static void update()
	{
		// taps pressed and released within one frame get their release first
		for (int j = 0; j < 5; j++)
		{
			// currentPoints still holds the previous frame's snapshot, in which a state-4 point
			// was handled as a press. Its release is sent here, before syncFrame frees the slot.
			TouchPoint point = TouchTracker.currentPoints[j];
			switch (point.state)
			{
			case 4: 
				processRegions(point.x, point.y, 3, j);
				break;
			}
		}
		syncTouches();
		for (int j = 0; j < 5; j++)
		{
			TouchPoint point = TouchTracker.currentPoints[j];
			// Regions receive the slot index j as the pointer, not the touch id, so regionState is
			// keyed by slot.
			switch (point.state) {
				case 1:
				case 4:
					processRegions(point.x, point.y, 1, j);
					break;
				case 2:
					// A held touch that has not moved since the last sync is skipped.
					if ((point.deltaX == 0)
							&& (point.deltaY == 0))
						break;
					processRegions(point.x, point.y, 2, j);
					break;
				case 3:
					processRegions(point.x, point.y, 3, j);
					break;
			}
		}
	}

	public static void clearRegionStates()
	{
		if (regions != null) {
			for (int i = 0; i < 50; i++)
				for (int j = 0; j < 5; j++)
					regionState[i][j] = 0;
		}
	}

	/**
	 * This shares the class lock with onTouchEvent, so taking a frame snapshot never interleaves
	 * with event handling.
	 */
	private static synchronized void syncTouches() {
		TouchTracker.syncFrame();
	}

}
