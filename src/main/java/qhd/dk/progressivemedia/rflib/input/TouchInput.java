/*
 * Turns raw touch events into game input through a table of screen regions. onTouch only records
 * pointers into the live slots of TouchSlots. update, run once per frame, snapshots those slots
 * and feeds each one's press (1), move (2) or release (3) through processRegion. processRegion
 * hit-tests every region and either emits KeyState presses and releases or, depending on
 * GameLoop.currentStep, forwards scroll positions to LevelSelectScreen or PagedMenu. Per-region,
 * per-slot progress lives in regionState, which loadRegions allocates and clearStates zeroes.
 */
package qhd.dk.progressivemedia.rflib.input;

import android.view.MotionEvent;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

import qhd.dk.progressivemedia.screen.LevelSelectScreen;
import qhd.dk.progressivemedia.screen.PagedMenu;
import qhd.dk.progressivemedia.rflib.engine.GameLoop;
import qhd.dk.progressivemedia.rflib.util.FixedMath;

public final class TouchInput {

	/**
	 * Starting at -1 makes the first loadRegions call always install its table.
	 */
	private static int mapId = -1;

	private static int apiLevel;

	/**
	 * Raw event coordinates are multiplied by scale, and then offsetX and offsetY are subtracted.
	 */
	public static int offsetX;

	public static int offsetY;

	public static float scale;

	private static int[] regions;

	/**
	 * Indexed as [region][slot]. Most region types store 0 or 1; type 1 stores the start point
	 * packed as two 16-bit halves.
	 */
	private static int[][] regionState;

	/**
	 * Direction bits indexed by row × 3 + column over a 3×3 grid of clamped dy and dx; the centre
	 * entry is 0.
	 */
	private static int[] flagTable;

	private static int activeSlot;

	static {
		TouchInput.apiLevel = PMOS.API_LEVEL;
		TouchInput.offsetX = 0;
		TouchInput.offsetY = 0;
		TouchInput.scale = 1.0f;
		flagTable = new int[] { 128, 32, 256, 8, 0, 16, 512, 64, 1024 };
		TouchInput.activeSlot = 0;
	}

	public static synchronized void reset() {
		TouchSlots.init();
	}

	// regions hold 7 ints each: type and flags, x, y, width, height, key mask, unused
	private static void processRegion(final int x, final int y, final int state, final int slot) {
		if (slot < 0 || slot >= 5) {
			return;
		}
		if (TouchInput.regions == null) {
			return;
		}
		if (state != 1 && state != 2 && state != 3) {
			return;
		}
		// screen position in 16.16 fixed point relative to a 960x540 layout
		final int xM = x << 16;
		// For example, x = 480 gives (480 << 16) / 960 = 32768, which is 0.5.
		final int xN = xM / 960;
		final int yM = y << 16;
		final int yN = yM / 540;
		int i = 0;
		while (i < TouchInput.regions.length) {
			switch (TouchInput.regions[i + 0] & 0xF) {
			// Type 0 is a hold button: the key stays pressed while the slot touches inside, and is
			// released when the touch leaves or lifts. regionState prevents a repeated press from
			// the same slot.
			case 0: {
				final int idx = i / 7;
				if (state != 3 && hitTest(xN, yN, i)) {
					if (TouchInput.regionState[idx][slot] == 0) {
						KeyState.addPress(TouchInput.regions[i + 5]);
						TouchInput.regionState[idx][slot] = 1;
					}
					break;
				}
				if (TouchInput.regionState[idx][slot] == 1) {
					KeyState.addRelease(TouchInput.regions[i + 5]);
					TouchInput.regionState[idx][slot] = 0;
				}
				break;
			}
			case 1: {
				final int idx = i / 7;
				if (hitTest(xN, yN, i)) {
					// xAfter and yAfter are the touch offset inside the region, divided by the
					// region's width and height using FixedMath.divide.
					final int xMMinusRgloN = xN - TouchInput.regions[i + 1];
					final int xAfter = FixedMath.divide(xMMinusRgloN, TouchInput.regions[i + 3]);
					final int xSMinusWgloN = yN - TouchInput.regions[i + 2];
					final int yAfter = FixedMath.divide(xSMinusWgloN, TouchInput.regions[i + 4]);
					if (state == 1) {
						TouchInput.regionState[idx][slot] = ((xAfter & 0xFFFF) << 16) + (yAfter & 0xFFFF);
					} else if (state == 2) {
						// A start recorded exactly at offset 0,0 packs to 0 and is treated as no
						// press.
						if (TouchInput.regionState[idx][slot] != 0) {
							final int dx = xAfter - ((TouchInput.regionState[idx][slot] >> 16) & 0xFFFF);
							final int dy = yAfter - (TouchInput.regionState[idx][slot] & 0xFFFF);
							// Each displacement is divided by 8192 and clamped to -1..1, and bit
							// 0x8000 of the key mask inverts both axes. For dx = 16384 and dy = 0
							// the index is (0+1)×3+1+1 = 5, so flagTable[5] = 16 is pressed if it
							// is in the mask, and every other mask bit is released.
							final int dir = (TouchInput.regions[i + 5] & 0x8000) > 0 ? ((Math.min(1, Math.max(-1, -dy / 8192)) + 1) * 3 + 1 + Math.min(1, Math.max(-1, -dx / 8192))) : ((Math.min(1, Math.max(-1, dy / 8192)) + 1) * 3 + 1 + Math.min(1, Math.max(-1, dx / 8192)));
							final int dirBit = TouchInput.flagTable[dir] & TouchInput.regions[i + 5];
							if (dirBit > 0) {
								KeyState.addPress(dirBit);
							}
							KeyState.addRelease(dirBit ^ TouchInput.regions[i + 5]);
						}
					} else if (state == 3) {
						// With bit 1 in the mask, a lift within 8192 of the start on both axes
						// counts as a tap and presses key 1, which the release below clears again.
						if ((TouchInput.regions[i + 5] & 0x1) > 0) {
							final int dx = xAfter - ((TouchInput.regionState[idx][slot] >> 16) & 0xFFFF);
							final int dy = yAfter - (TouchInput.regionState[idx][slot] & 0xFFFF);
							if (Math.abs(dx) < 8192 && Math.abs(dy) < 8192) {
								KeyState.addPress(1);
							}
						}
						KeyState.addRelease(TouchInput.regions[i + 5]);
						TouchInput.regionState[idx][slot] = 0;
					}
				} else {
					if (state == 2 && TouchInput.regionState[idx][slot] != 0) {
						KeyState.addRelease(TouchInput.regions[i + 5]);
					}
					TouchInput.regionState[idx][slot] = 0;
				}
				break;
			}
			case 2: {
				final int idx = i / 7;
				// Type 2 is a scroll area: a touch that leaves while active is handled as a
				// release, and a touch outside while idle is ignored.
				final int mystate = hitTest(xN, yN, i) ? state : (TouchInput.regionState[idx][slot] != 0 ? 3 : 0);
				if (mystate != 0) {
					final int xMMinusRgloN2 = xN - TouchInput.regions[i + 1];
					final int xAfter2 = FixedMath.divide(xMMinusRgloN2, TouchInput.regions[i + 3]);
					final int xSMinusWgloN2 = yN - TouchInput.regions[i + 2];
					final int yAfter2 = FixedMath.divide(xSMinusWgloN2, TouchInput.regions[i + 4]);
					// Positions reach the screens as floats, as fractions of the region size, and
					// moves are forwarded only while regionState is 1.
					if (TouchInput.regionState[idx][slot] == 0) {
						if (mystate == 1) {
							if (GameLoop.currentStep == 4) {
								LevelSelectScreen.scrollBy(xAfter2 / 65536.0f);
							}
							if (GameLoop.currentStep == 5) {
								PagedMenu.onScroll(xAfter2 / 65536.0f, slot);
							}
							TouchInput.regionState[idx][slot] = 1;
						}
					} else if (mystate == 2) {
						if (GameLoop.currentStep == 4) {
							LevelSelectScreen.nudge(xAfter2 / 65536.0f);
						}
						if (GameLoop.currentStep == 5) {
							PagedMenu.onRelease(xAfter2 / 65536.0f, slot);
						}
					} else if (mystate == 3 && TouchInput.regionState[idx][slot] == 1) {
						if (GameLoop.currentStep == 4) {
							LevelSelectScreen.dragTo(xAfter2 / 65536.0f);
						}
						if (GameLoop.currentStep == 5) {
							PagedMenu.onPress(xAfter2 / 65536.0f, yAfter2 / 65536.0f, slot);
						}
						TouchInput.regionState[idx][slot] = 0;
					}
				}
				break;
			}
			case 3: {
				// Type 3 is a tap button: press and release are queued together on touch down.
				if (state == 1 && hitTest(xN, yN, i)) {
					KeyState.addPress(TouchInput.regions[i + 5]);
					KeyState.addRelease(TouchInput.regions[i + 5]);
					break;
				}
				break;
			}
			case 4: {
				// the upper bits hold a 4-bit action nibble per transition
				final int bits = (TouchInput.regions[i + 0] & 0xFFFFFFF0);
				final boolean oMyState = hitTest(xN, yN, i);
				final int idx = i / 7;
				final boolean myState = TouchInput.regionState[idx][slot] != 0;
				int col = 0;
				// Type 4 picks a column per transition: 1 is a press inside while idle, 2 a move
				// inside while active, 3 a release while active, 4 a move inside while idle and 5
				// being outside while active. Column 0 reads the cleared type nibble and does
				// nothing.
				if (myState && state == 3) {
					col = 3;
				} else if (!oMyState && myState) {
					col = 5;
				} else if (oMyState && myState && state == 2) {
					col = 2;
				} else if (oMyState && !myState && state == 1) {
					col = 1;
				} else if (oMyState && !myState && state == 2) {
					col = 4;
				}
				final int output = bits >> col * 4 & 0xF;
				// Nibble bits: 1 sets active, 2 clears it (applied after 1, so it wins), 4 presses
				// the key mask and 8 releases it. For example, the word 0xA054 gives column 1 the
				// nibble 5 (activate and press) and column 3 the nibble 0xA (deactivate and
				// release).
				if (output != 0) {
					if ((output & 0x1) > 0) {
						TouchInput.regionState[idx][slot] = 1;
					}
					if ((output & 0x2) > 0) {
						TouchInput.regionState[idx][slot] = 0;
					}
					if ((output & 0x4) > 0) {
						KeyState.addPress(TouchInput.regions[i + 5]);
					}
					if ((output & 0x8) > 0) {
						KeyState.addRelease(TouchInput.regions[i + 5]);
					}
				}
			}
			}
			i += 7;
		}
	}

	public static void loadRegions(final int id, final int[] data) {
		if (TouchInput.regionState == null) {
			TouchInput.regionState = new int[50][5];
		}
		// Passing the same id keeps the current table and states, even if a different array is
		// passed.
		if (TouchInput.mapId != id) {
			TouchInput.regions = data;
			TouchInput.mapId = id;
			clearStates();
		}
	}

	public static synchronized void onTouch(final MotionEvent event) {
		if (TouchInput.apiLevel < 5) {
			switch (event.getAction()) {
			case 0: {
				TouchSlots.press(TouchInput.activeSlot, (int) (event.getX() * TouchInput.scale) - TouchInput.offsetX, (int) (event.getY() * TouchInput.scale) - TouchInput.offsetY);
				break;
			}
			case 1: {
				TouchSlots.release(TouchInput.activeSlot, (int) (event.getX() * TouchInput.scale) - TouchInput.offsetX, (int) (event.getY() * TouchInput.scale) - TouchInput.offsetY);
				// Each lift moves to the next pointer id, so a new press that comes before sync
				// frees the released slot is not matched to that slot by findSlot.
				TouchInput.activeSlot = ++TouchInput.activeSlot % 5;
				break;
			}
			case 2: {
				TouchSlots.move(TouchInput.activeSlot, (int) (event.getX() * TouchInput.scale) - TouchInput.offsetX, (int) (event.getY() * TouchInput.scale) - TouchInput.offsetY);
				break;
			}
			}
		} else {
			final int action = event.getAction();
			final int pIdx = PMVersionWrap.getPointerIndex(action);
			final int pid = PMVersionWrap.getPointerId(event, pIdx);
			// Masking with 255 strips the pointer index bits and leaves the action code; 5 and 6
			// are secondary pointers going down and up.
			final int maskedAction = action & 255;
			if (maskedAction == 2) {
				for (int loop = 0; loop < PMVersionWrap.getPointerCount(event); ++loop) {
					TouchSlots.move(PMVersionWrap.getPointerId(event, loop), (int) (PMVersionWrap.getPointerX(event, loop) * TouchInput.scale - TouchInput.offsetX), (int) (PMVersionWrap.getPointerY(event, loop) * TouchInput.scale - TouchInput.offsetY));
				}
			} else {
				final int xPlo = (int) (PMVersionWrap.getPointerX(event, pIdx) * TouchInput.scale - TouchInput.offsetX);
				final int yPlo = (int) (PMVersionWrap.getPointerY(event, pIdx) * TouchInput.scale - TouchInput.offsetY);
				switch (maskedAction) {
				case 0:
				case 5: {
					TouchSlots.press(pid, xPlo, yPlo);
					break;
				}
				case 1:
				case 6: {
					TouchSlots.release(pid, xPlo, yPlo);
					break;
				}
				}
			}
		}
	}

	private static boolean hitTest(final int x, final int y, final int idx) {
		final int xMMinus = x - TouchInput.regions[idx + 1];
		final int ySMinus = y - TouchInput.regions[idx + 2];
		return xMMinus >= 0 && ySMinus >= 0 && xMMinus <= TouchInput.regions[idx + 3] && ySMinus <= TouchInput.regions[idx + 4];
	}

	public static void update() {
		int i = 0;
		// A slot pressed and released within one frame got its press on the last update, so its
		// release is delivered here, before sync frees it. For a quick tap, frame N sees state 4
		// after sync and presses; frame N+1 releases first, and sync then sets the slot to 0.
		while (i < 5) {
			switch (TouchSlots.snapshot[i].state) {
			case 4: {
				processRegion(TouchSlots.snapshot[i].x, TouchSlots.snapshot[i].y, 3, i);
				break;
			}
			}
			++i;
		}
		syncSlots();
		for (i = 0; i < 5; ++i) {
			switch (TouchSlots.snapshot[i].state) {
			case 1:
			case 4: {
				processRegion(TouchSlots.snapshot[i].x, TouchSlots.snapshot[i].y, 1, i);
				break;
			}
			case 2: {
				// Moves with no delta accumulated since the last sync are skipped.
				if (TouchSlots.snapshot[i].deltaX == 0 && TouchSlots.snapshot[i].deltaY == 0) {
					break;
				}
				processRegion(TouchSlots.snapshot[i].x, TouchSlots.snapshot[i].y, 2, i);
				break;
			}
			case 3: {
				processRegion(TouchSlots.snapshot[i].x, TouchSlots.snapshot[i].y, 3, i);
				break;
			}
			}
		}
	}

	public static void clearStates() {
		if (TouchInput.regions == null) {
			return;
		}
		for (int i = 0; i < 50; ++i) {
			for (int j = 0; j < 5; ++j) {
				TouchInput.regionState[i][j] = 0;
			}
		}
	}

	/**
	 * Synchronized on the class like onTouch, so a snapshot is never taken partway through an
	 * event.
	 */
	private static synchronized void syncSlots() {
		TouchSlots.sync();
	}
}
