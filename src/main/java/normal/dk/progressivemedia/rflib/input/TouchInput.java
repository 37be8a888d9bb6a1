/*
 * Turns touch events into button and drag input for the active screen layout. onTouch feeds scaled
 * view coordinates into TouchPointers under this class's lock. Once per frame, updateFrame
 * snapshots the pointers and runs each changed pointer through applyRegions, which tests it
 * against every region of the layout given to setRegions. Depending on its type, a region marks
 * KeyInput bits or forwards normalized drag positions to ReelScreen or ListMenu. Each region keeps
 * a per-pointer state in regionStates, which is cleared whenever the layout changes.
 */
package normal.dk.progressivemedia.rflib.input;

import android.view.MotionEvent;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

import normal.dk.progressivemedia.game.screen.ListMenu;
import normal.dk.progressivemedia.game.screen.ReelScreen;
import normal.dk.progressivemedia.rflib.timing.SceneManager;
import normal.dk.progressivemedia.rflib.util.FixedMath;

public final class TouchInput {
	private static int layoutId;
	private static int[] regions;
	/**
	 * Indexed by region number (offset / 7) and pointer slot, so a layout may hold at most 50
	 * regions.
	 */
	private static int[][] regionStates;
	private static int apiLevel;
	/**
	 * offsetX, offsetY and scale map view coordinates onto layout coordinates as x * scale -
	 * offsetX.
	 */
	public static int offsetX;
	public static int offsetY;
	public static float scale;
	private static int[] buttonBits;
	/**
	 * Pointer id used for every touch below API level 5; it advances after each lift.
	 */
	private static int slot;

	static {
		// Starts at -1 so that the first setRegions call always installs its layout.
		TouchInput.layoutId = -1;
		TouchInput.apiLevel = PMOS.API_LEVEL;
		TouchInput.offsetX = 0;
		TouchInput.offsetY = 0;
		TouchInput.scale = 1.0f;
		// Button bit for each cell of a 3x3 direction grid, row by row; the center cell is 0, so
		// no direction is pressed there.
		TouchInput.buttonBits = new int[] { 128, 32, 256, 8, 0, 16, 512, 64, 1024 };
		TouchInput.slot = 0;
	}

	public static synchronized void initialize() {
		TouchPointers.initialize();
	}

	// Regions are stored 7 ints apiece: type bits, x, y, width, height and key mask at offsets 0 to 5.
	// Touch coordinates are scaled to 16.16 fixed point of a 480x320 layout.
	private static void applyRegions(final int x, final int y, final int phase, final int pointerSlot) {
		// Phase 1 is down, 2 is move and 3 is up; pointerSlot is the TouchPointers array index,
		// not the platform pointer id.
		if (pointerSlot >= 0 && pointerSlot < 5 && TouchInput.regions != null) {
			if (phase == 1 || phase == 2 || phase == 3) {
				// For example x = 240 gives (240 << 16) / 480 = 32768, half the layout width.
				final int x2 = (x << 16) / 480;
				final int y2 = (y << 16) / 320;
				int r = 0;
				while (r < TouchInput.regions.length) {
					final int type = TouchInput.regions[r + 0] & 0xF;
					switch (type) {
					// Held button: pressed when a down or move lands inside, released when the
					// pointer lifts or slides out.
					case 0: {
						final int striped = r / 7;
						if (phase != 3 && hitRegion(x2, y2, r)) {
							if (TouchInput.regionStates[striped][pointerSlot] == 0) {
								KeyInput.markPressed(TouchInput.regions[r + 5]);
								TouchInput.regionStates[striped][pointerSlot] = 1;
							}
							break;
						}
						if (TouchInput.regionStates[striped][pointerSlot] == 1) {
							KeyInput.markReleased(TouchInput.regions[r + 5]);
							TouchInput.regionStates[striped][pointerSlot] = 0;
							break;
						}
						break;
					}
					// Direction pad: a down stores the normalized start position packed as two
					// 16-bit halves, and later moves press the direction bits that match the
					// offset from that start.
					case 1: {
						final int striped = r / 7;
						if (hitRegion(x2, y2, r)) {
							final int normX = FixedMath.divide(x2 - TouchInput.regions[r + 1], TouchInput.regions[r + 3]);
							final int normY = FixedMath.divide(y2 - TouchInput.regions[r + 2], TouchInput.regions[r + 4]);
							if (phase == 1) {
								TouchInput.regionStates[striped][pointerSlot] = ((normX & 0xFFFF) << 16)
										+ (normY & 0xFFFF);
							} else if (phase == 2) {
								if (TouchInput.regionStates[striped][pointerSlot] != 0) {
									final int dxFix = normX - (TouchInput.regionStates[striped][pointerSlot] >> 16 & 0xFFFF);
									final int dyFix = normY - (TouchInput.regionStates[striped][pointerSlot] & 0xFFFF);
									int nato = 0;
									// Picks one of the 3x3 drag directions
									if ((TouchInput.regions[r + 5] & 0x8000) > 0) {
										nato = (Math.min(1, Math.max(-1, -dyFix / 8192)) + 1) * 3 + 1
												+ Math.min(1, Math.max(-1, -dxFix / 8192));
									} else {
										// Each offset is divided by 8192, an eighth of the region,
										// and clamped to -1..1. With dxFix 20000 and dyFix -10000
										// that gives 1 and -1, so the cell is (-1 + 1) * 3 + 1 + 1
										// = 2, which is bit 256.
										nato = (Math.min(1, Math.max(-1, (dyFix / 8192))) + 1) * 3 + 1
												+ Math.min(1, Math.max(-1, (dxFix / 8192)));
									}
									// Mask bits in the chosen direction are pressed and every
									// other mask bit is released, so sliding between cells
									// switches direction.
									final int pressed = TouchInput.buttonBits[nato] & TouchInput.regions[r + 5];
									if (pressed > 0) {
										KeyInput.markPressed(pressed);
									}
									KeyInput.markReleased(pressed ^ TouchInput.regions[r + 5]);
									break;
								}
								break;
							} else if (phase == 3) {
								// With mask bit 1 set, a lift within an eighth of the region from
								// the start on both axes also counts as a tap on bit 1.
								if ((TouchInput.regions[r + 5] & 0x1) > 0) {
									final int dx_screen = normX - (TouchInput.regionStates[striped][pointerSlot] >> 16 & 0xFFFF);
									final int dy_screen = normY - (TouchInput.regionStates[striped][pointerSlot] & 0xFFFF);
									if (Math.abs(dx_screen) < 8192 && Math.abs(dy_screen) < 8192) {
										KeyInput.markPressed(1);
									}
								}
								KeyInput.markReleased(TouchInput.regions[r + 5]);
								TouchInput.regionStates[striped][pointerSlot] = 0;
							}
						} else if (phase == 2 && TouchInput.regionStates[striped][pointerSlot] != 0) {
							// Sliding out of the region while held releases every bit in the mask.
							KeyInput.markReleased(TouchInput.regions[r + 5]);
							TouchInput.regionStates[striped][pointerSlot] = 0;
						} else {
							TouchInput.regionStates[striped][pointerSlot] = 0;
						}
						break;
					}
					case 2: {
						final int striped = r / 7;
						// Slider: leaving the region while held is handled as a lift, and
						// positions are passed on as floats from 0 to 1 of the region size.
						int effectivePhase = phase;
						if (!hitRegion(x2, y2, r)) {
							if (TouchInput.regionStates[striped][pointerSlot] == 0) {
								break;
							}
							effectivePhase = 3;
						}
						final int normX2 = FixedMath.divide(x2 - TouchInput.regions[r + 1], TouchInput.regions[r + 3]);
						final int normY2 = FixedMath.divide(y2 - TouchInput.regions[r + 2], TouchInput.regions[r + 4]);
						if (TouchInput.regionStates[striped][pointerSlot] == 0) {
							if (effectivePhase == 1) {
								// Scene 4 forwards to ReelScreen and scene 5 to ListMenu; other
								// scenes only track the held state.
								if (SceneManager.currentScene == 4) {
									ReelScreen.beginDrag(normX2 / 65536.0f);
								}
								if (SceneManager.currentScene == 5) {
									ListMenu.onScroll(normX2 / 65536.0f, pointerSlot);
								}
								TouchInput.regionStates[striped][pointerSlot] = 1;
							}
							break;
						}
						if (effectivePhase == 2) {
							if (SceneManager.currentScene == 4) {
								ReelScreen.drag(normX2 / 65536.0f);
							}
							if (SceneManager.currentScene == 5) {
								ListMenu.onRelease(normX2 / 65536.0f, pointerSlot);
							}
							break;
						}
						if (effectivePhase == 3 && TouchInput.regionStates[striped][pointerSlot] == 1) {
							if (SceneManager.currentScene == 4) {
								ReelScreen.endDrag(normX2 / 65536.0f);
							}
							if (SceneManager.currentScene == 5) {
								ListMenu.onTouch(normX2 / 65536.0f, normY2 / 65536.0f, pointerSlot);
							}
							TouchInput.regionStates[striped][pointerSlot] = 0;
							break;
						}
						break;
					}
					// Tap: the press and release are marked together, and because KeyInput.update
					// copies presses before applying releases, the bit reads as down for one
					// frame.
					case 3: {
						if (phase == 1 && hitRegion(x2, y2, r)) {
							KeyInput.markPressed(TouchInput.regions[r + 5]);
							KeyInput.markReleased(TouchInput.regions[r + 5]);
							break;
						}
						break;
					}
					case 4: {
						// The upper bits hold a 4-bit action set per transition
						final int mode = TouchInput.regions[r + 0] & 0xFFFFFFF0;
						final boolean hit = hitRegion(x2, y2, r);
						final int buttonId = r / 7;
						int wasDown = 0;
						if (TouchInput.regionStates[buttonId][pointerSlot] != 0) {
							wasDown = 1;
						}
						// Transition index: 1 is down inside, 2 is a move inside while held, 3 is
						// a lift while held, 4 is a move inside while not held, 5 is held but
						// outside, and 0 is anything else. Index 0 reads the type nibble, which
						// mode has masked to zero, so it never acts.
						int index = 0;
						if (wasDown != 0 && phase == 3) {
							index = 3;
						} else if (!hit && wasDown != 0) {
							index = 5;
						} else if (hit) {
							if (wasDown != 0 && phase == 2) {
								index = 2;
							} else if (wasDown == 0 && phase == 1) {
								index = 1;
							} else if (wasDown == 0 && phase == 2) {
								index = 4;
							}
						}
						// Flags 1 and 2 set and clear the held state, 4 presses the mask and 8
						// releases it. For example, type word 0x0000A054 holds and presses on a
						// down (nibble 1 is 5) and clears and releases on a lift (nibble 3 is
						// 0xA).
						final int flags = mode >> index * 4 & 0xF;
						if (flags != 0) {
							if ((flags & 0x1) > 0) {
								TouchInput.regionStates[buttonId][pointerSlot] = 1;
							}
							if ((flags & 0x2) > 0) {
								TouchInput.regionStates[buttonId][pointerSlot] = 0;
							}
							if ((flags & 0x4) > 0) {
								KeyInput.markPressed(TouchInput.regions[r + 5]);
							}
							if ((flags & 0x8) > 0) {
								KeyInput.markReleased(TouchInput.regions[r + 5]);
							}
							break;
						}
						break;
					}
					}
					r += 7;
				}
			}
		}
	}

	/**
	 * A call with the current layout id keeps the installed array, even if a different one is
	 * passed.
	 */
	public static void setRegions(final int layoutId, final int[] regions) {
		if (TouchInput.regionStates == null) {
			TouchInput.regionStates = new int[50][5];
		}
		if (TouchInput.layoutId != layoutId) {
			TouchInput.regions = regions;
			TouchInput.layoutId = layoutId;
			clearStates();
		}
	}

	public static synchronized void onTouch(final MotionEvent event) {
		// Single-pointer path for API levels below 5, using MotionEvent actions 0 for down, 2 for
		// move and 1 for up.
		if (TouchInput.apiLevel < 5) {
			switch (event.getAction()) {
			case 0: {
				TouchPointers.pointerDown(TouchInput.slot, (int) (event.getX() * TouchInput.scale) - TouchInput.offsetX,
						(int) (event.getY() * TouchInput.scale) - TouchInput.offsetY);
				break;
			}
			case 2: {
				TouchPointers.pointerMove(TouchInput.slot, (int) (event.getX() * TouchInput.scale) - TouchInput.offsetX,
						(int) (event.getY() * TouchInput.scale) - TouchInput.offsetY);
				break;
			}
			case 1: {
				TouchPointers.pointerUp(TouchInput.slot, (int) (event.getX() * TouchInput.scale) - TouchInput.offsetX,
						(int) (event.getY() * TouchInput.scale) - TouchInput.offsetY);
				// A lifted id stays busy until the next snapshot, so switching to a fresh id lets
				// a new down in the same frame get its own slot instead of being ignored.
				TouchInput.slot = ++TouchInput.slot % 5;
				break;
			}
			}
		} else {
			final int action = event.getAction();
			final int idx = PMVersionWrap.getPointerIndex(action);
			final int id = PMVersionWrap.getPointerId(event, idx);
			// The low byte is the action: 0 and 5 are first and further pointer down, 1 and 6 are
			// last and further pointer up, and 2 is a move, which carries every active pointer.
			final int masked = action & 0xFF;
			if (masked == 2) {
				for (int i = 0; i < PMVersionWrap.getPointerCount(event); ++i) {
					TouchPointers.pointerMove(PMVersionWrap.getPointerId(event, i),
							(int) (PMVersionWrap.getPointerX(event, i) * TouchInput.scale - TouchInput.offsetX),
							(int) (PMVersionWrap.getPointerY(event, i) * TouchInput.scale - TouchInput.offsetY));
				}
			} else {
				final int x = (int) (PMVersionWrap.getPointerX(event, idx) * TouchInput.scale - TouchInput.offsetX);
				final int y = (int) (PMVersionWrap.getPointerY(event, idx) * TouchInput.scale - TouchInput.offsetY);
				switch (masked) {
				case 0:
				case 5: {
					TouchPointers.pointerDown(id, x, y);
					break;
				}
				case 6:
				case 1: {
					TouchPointers.pointerUp(id, x, y);
					break;
				}
				}
			}
		}
	}

	private static boolean hitRegion(final int x, final int y, final int r) {
		final int rx = x - TouchInput.regions[r + 1];
		final int ry = y - TouchInput.regions[r + 2];
		// Edges are inclusive on all four sides.
		return rx >= 0 && ry >= 0 && rx <= TouchInput.regions[r + 3] && ry <= TouchInput.regions[r + 4];
	}

	/**
	 * The KeyInput marks made here become readable after the next KeyInput.update.
	 */
	public static void updateFrame() {
		for (int i = 0; i < 5; ++i) {
			// A pointer snapshotted last frame as phase 4, down and up before any snapshot, got
			// only a down then; it gets its up here, before syncSnapshot frees its slot.
			final TouchPoint snap = TouchPointers.pointerSnapshot[i];
			switch (snap.phase) {
			case 4: {
				applyRegions(snap.x, snap.y, 3, i);
				break;
			}
			}
		}
		flushPointers();
		for (int i = 0; i < 5; ++i) {
			final TouchPoint snap = TouchPointers.pointerSnapshot[i];
			switch (snap.phase) {
			case 1:
			case 4: {
				applyRegions(snap.x, snap.y, 1, i);
				break;
			}
			case 2: {
				// Moves with no change since the last snapshot are skipped.
				if (snap.deltaX == 0 && snap.deltaY == 0) {
					break;
				}
				applyRegions(snap.x, snap.y, 2, i);
				break;
			}
			case 3: {
				applyRegions(snap.x, snap.y, 3, i);
				break;
			}
			}
		}
	}

	public static void clearStates() {
		if (TouchInput.regions != null) {
			for (int r = 0; r < 50; ++r) {
				for (int i = 0; i < 5; ++i) {
					TouchInput.regionStates[r][i] = 0;
				}
			}
		}
	}

	/**
	 * Shares the class lock with onTouch, so the snapshot copy cannot interleave with event
	 * handling.
	 */
	private static synchronized void flushPointers() {
		TouchPointers.syncSnapshot();
	}
}
