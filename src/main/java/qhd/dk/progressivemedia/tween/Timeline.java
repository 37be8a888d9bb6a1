/*
 * Plays a keyframe animation loaded from a bundle resource, driving a set of SpriteLayer parts and
 * sound events. Each command starts with a head word: the high byte is the target (a part index,
 * 255 for sound events, 254 ignored), bits 4 to 7 the type and the low nibble the property. Type
 * 15 is an instant command [head, step, value]; any other type is a tween [head, startStep,
 * startValue, endStep, endValue] eased by that type. update walks the commands in order with a
 * cursor, keeps unfinished tweens in activeSlots, and refreshes drawOrder, which the draw methods
 * read.
 */
package qhd.dk.progressivemedia.tween;

import qhd.dk.progressivemedia.rflib.audio.AudioManager;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;

public final class Timeline {

	/**
	 * Command positions of running tweens, with -1 marking a free slot; the count comes from the
	 * file, and a tween that finds no free slot is not stored.
	 */
	private short[] activeSlots;
	private int cursor;
	/**
	 * Raw time units; elapsedSteps is elapsed / 10, and command times and duration are in steps.
	 */
	private int elapsed;
	private int elapsedSteps;
	private int duration;
	/**
	 * Duration in raw units, used to wrap loop restarts.
	 */
	private int loopLength;
	private SpriteLayer[] parts;
	/**
	 * Part index at each depth, changed by property 7 commands.
	 */
	private short[] order;
	private int[] drawOrder;
	private boolean looping;
	private int loopOffset;
	private short[] commands;

	public static Timeline load(short resId) {
		Timeline tl;
		// An id of -1 gives an empty timeline with no parts or commands.
		if (resId == -1) {
			tl = new Timeline();
			tl.commands = new short[0];
			tl.parts = new SpriteLayer[0];
			tl.drawOrder = new int[0];
		} else {
			BundleFile.openFile(resId);
			tl = new Timeline();
			tl.duration = BundleFile.readShort();
			tl.loopLength = tl.duration * 10;

			// Bit 0 of the flags byte turns on looping, and only then does the file hold a loop
			// start, read below in steps and stored times 10.
			tl.looping = (BundleFile.readUnsignedByte() & 1) > 0;
			final int partCount = BundleFile.readUnsignedByte();

			tl.order = new short[partCount];
			tl.drawOrder = new int[partCount];
			tl.parts = new SpriteLayer[partCount];

			for (int i = 0; i < partCount; i++) {
				tl.parts[i] = new SpriteLayer();
				tl.order[i] = (short) i;
			}

			if (tl.looping)
				tl.loopOffset = (short) (BundleFile.readUnsignedShort()) * 10;

			tl.activeSlots = new short[BundleFile.readShort()];
			tl.commands = new short[BundleFile.readShort()];
			for (int i = 0; i < tl.commands.length; i++)
				tl.commands[i] = BundleFile.readShort();

			tl.elapsed = 0;
			tl.elapsedSteps = 0;
			tl.cursor = 0;
			for (int i = 0; i < tl.activeSlots.length; i++)
				tl.activeSlots[i] = -1;

			// preload the sounds started by environment commands
			for (int i = 0; i < tl.commands.length;) {
				// Instant property 0 commands on target 255 play a sound in dispatchEvent, so
				// those sounds are loaded here ahead of time.
				if ((tl.commands[i + 0] & 0xf0) >> 4 == 15) {
					if ((tl.commands[i + 0] & 0xff00) >> 8 == 255 && (tl.commands[i + 0] & 0xf) >> 0 == 0)
						AudioManager.load(tl.commands[i + 2]);
					i += 3;
				} else {
					i += 5;
				}
			}

			// Applies every command due at step 0, so the parts hold their first frame.
			tl.reset(0);
		}
		return tl;
	}

	private static void dispatchEvent(int propIndex, int value) {
		if (propIndex == 0) {
			AudioManager.playFull(value);
		} else if (propIndex == 1) {
			AudioManager.stopSound(value);
		}
	}

	private void applyCommands(boolean forward) {
		for (int i = 0; i < commands.length;) {
			// type 15 is an instant command of 3 entries, any other type a tween of 5
			if ((commands[i + 0] & 0xf0) >> 4 == 15) {
				// Property 0 on a part is its sprite id, so the texture named by the value is
				// unloaded going forward or loaded going back.
				if ((commands[i + 0] & 0xf) >> 0 == 0) {
					final int targetId = (commands[i + 0] & 0xff00) >> 8;
					if (targetId != 255 && targetId != 254) {
						if (forward)
							TextureManager.unload(commands[i + 2]);
						else
							TextureManager.ensureLoaded(commands[i + 2]);
					}
				}
				i += 3;
			} else {
				i += 5;
			}
		}
	}

	/**
	 * Applies one command at the current step; only tweens return true, which tells update whether
	 * the entry is 5 or 3 shorts long.
	 */
	private boolean executeCommand(int entryPos) {
		boolean active = false;

		final int targetId = (commands[entryPos + 0] & 0xff00) >> 8;
		final int typeId = (commands[entryPos + 0] & 0xf0) >> 4;
		final int propIndex = (commands[entryPos + 0] & 0xf) >> 0;

		if (typeId == 15) {
			// target 255 is the environment, 254 is ignored
			if (targetId == 255) {
				dispatchEvent(propIndex, commands[entryPos + 2]);
			} else if (targetId != 254) {
				if (propIndex == 7) {
					// A relative depth shift; with order [0,1,2,3], target 3 and -2, the entries
					// at depths 1 and 2 move up one and 3 lands at depth 1, giving [0,3,1,2]. If
					// the target is not found, it starts from depth 0.
					final short newDepth = commands[entryPos + 2];
					int idx = 0;
					int depth = 0;
					for (; idx < order.length; idx++) {
						if (order[idx] == targetId) {
							depth = idx;
							break;
						}
					}
					final int targetDepth = depth + newDepth;
					if (newDepth < 0) {
						// move to a lower depth
						int k = depth;
						while (k > targetDepth) {
							order[k] = order[k - 1];
							k--;
						}
					}
					if (newDepth > 0) {
						// move to a higher depth
						int k = depth;
						while (k < targetDepth) {
							order[k] = order[k + 1];
							k++;
						}
					}
					order[targetDepth] = (short) targetId;
				} else {
					if (propIndex == 4) {
						// Rotation values are scaled by 40 so that SpriteLayer's division by 14400
						// reads them as degrees.
						parts[targetId].setProperty(propIndex, (short) (commands[entryPos + 2] * 40));
					} else {
						parts[targetId].setProperty(propIndex, commands[entryPos + 2]);
					}
				}
			}
		} else {
			// tween
			final int elapsedCommand = elapsedSteps - commands[entryPos + 1];
			final int delta = commands[entryPos + 3] - commands[entryPos + 1];
			int startValue = commands[entryPos + 2];
			int endValue = commands[entryPos + 4];
			if (propIndex == 4) {
				startValue *= 40;
				endValue *= 40;
			}
			// The unsigned scale properties are masked so a value like 40000, stored as -25536,
			// interpolates from the right number.
			if (propIndex == 3 || propIndex == 9 || propIndex == 10) {
				startValue = startValue & 0xffff;
				endValue = endValue & 0xffff;
			}
			// Once elapsed reaches the tween length, Easing returns endValue exactly, so a tween
			// passed over in one large step still finishes on its end value.
			final int v = (int) Easing.interpolate(typeId, startValue, endValue, elapsedCommand, delta);
			if (targetId == 255) {
				dispatchEvent(propIndex, v);
			} else if (targetId != 254) {
				parts[targetId].setProperty(propIndex, (short) v);
			}
			active = true;
		}
		return active;
	}

	public final void draw() {
		for (int i = 0; i < drawOrder.length; i++) {
			// Draws at the fixed point (480, 270) with no rotation, full alpha and unit scale.
			parts[drawOrder[i]].draw(480f, 270f, false, 0, 1, 1, 1);
		}
	}

	public final void drawAt(float x, float y, float r, float a, float s) {
		for (int i = 0; i < drawOrder.length; i++) {
			parts[drawOrder[i]].draw(x, y, false, r, a, s, s);
		}
	}

	public final void drawWith(float x, float y, boolean mirrored, float r, float a, float s1, float s2) {
		for (int i = 0; i < drawOrder.length; i++) {
			parts[drawOrder[i]].draw(x, y, mirrored, r, a, s1, s2);
		}
	}

	/**
	 * Returns true once the step count has reached duration.
	 */
	public final boolean update(int delta) {
		boolean inactive = false;
		if (elapsedSteps >= duration) {
			inactive = true;
		} else {
			elapsed += delta;
			elapsedSteps = elapsed / 10;
			if (looping && elapsedSteps >= duration) {
				// Restarts past the loop start by the overshoot; with duration 100, loop start 20
				// and elapsed 1030, this resets to 230, fast-forwarding to step 23.
				reset(loopOffset + elapsed - loopLength);
			} else {
				// process active commands
				for (int i = 0; i < activeSlots.length; i++) {
					// Running tweens update first; each slot is freed on the update that reaches
					// its end step, after it has applied its end value.
					if (activeSlots[i] >= 0) {
						executeCommand(activeSlots[i]);
						if (elapsedSteps >= commands[activeSlots[i] + 3])
							activeSlots[i] = -1; // set inactive
					}
				}
				// check queue
				while (cursor < commands.length && elapsedSteps >= commands[cursor + 1]) {
					if (executeCommand(cursor)) {
						if (elapsedSteps < commands[cursor + 3]) {
							// insert to active queue
							for (int i = 0; i < activeSlots.length; i++) {
								if (activeSlots[i] == -1) {
									activeSlots[i] = (short) (cursor);
									break;
								}
							}
						}
						cursor += 5;
					} else
						cursor += 3;
				}
				// reorder draw stack
				for (int i = 0; i < drawOrder.length; i++) {
					// drawOrder holds the part at each depth, as order does.
					drawOrder[i] = order[i];
				}
				// A looping timeline restarts before reaching here, so this is only true for one
				// that does not loop.
				inactive = elapsedSteps >= duration;
			}
		}
		return inactive;
	}

	public final int getElapsed() {
		return elapsed;
	}

	/**
	 * Returns all parts and depths to their defaults, then replays the timeline up to offset
	 * modulo the loop length.
	 */
	public final void reset(int offset) {
		elapsed = 0;
		elapsedSteps = 0;
		cursor = 0;
		for (int i = 0; i < parts.length; i++) {
			parts[i].reset();
			order[i] = (short) i;
		}
		for (int i = 0; i < activeSlots.length; i++)
			activeSlots[i] = -1;
		// The modulo keeps the step below duration, so this update does not loop back into reset.
		update(offset % loopLength);
	}

	public final void applyForward() {
		applyCommands(true);
	}

	public final void applyBackward() {
		applyCommands(false);
	}

	/**
	 * Unions the part rectangles; parts (0,0,10,10) and (-5,2,4,4) give (-5,0,15,10). With no
	 * parts, the result stays all zero.
	 */
	public final int[] getBounds() {
		int[] bounds = new int[4];
		for (int i = 0; i < bounds.length; i++)
			bounds[i] = 0;
		for (int i = 0; i < parts.length; i++) {
			final int[] partRect = parts[i].getRect();
			if (i == 0) {
				// The first part's array is adopted as the running result, and getRect builds a
				// new array on each call.
				bounds = partRect;
			} else {
				if (partRect[0] < bounds[0]) {
					bounds[2] += bounds[0] - partRect[0];
					bounds[0] = partRect[0];
				}
				if (partRect[1] < bounds[1]) {
					bounds[3] += bounds[1] - partRect[1];
					bounds[1] = partRect[1];
				}
				int delta = partRect[0] + partRect[2] - (bounds[0] + bounds[2]);
				if (delta > 0)
					bounds[2] = bounds[2] + delta;
				delta = partRect[1] + partRect[3] - (bounds[1] + bounds[3]);
				if (delta > 0)
					bounds[3] = bounds[3] + delta;
			}
		}
		return bounds;
	}
}
