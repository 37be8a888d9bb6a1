/*
 * Tracks two 31-bit sets of key bits, ordinary and pad, as per-frame input. Key events and touch
 * regions OR bits into pressed and released as they arrive. advance, called once per frame,
 * latches those into down and prevDown, and isDown, isPressed and isReleased answer from them. A
 * key pressed and released between two advance calls still reads as down for one frame, because
 * advance copies pressed into down before removing the released bits, and the following advance
 * clears it.
 */
package qhd.dk.progressivemedia.rflib.input;

import android.view.KeyEvent;

public final class KeyState {

	private static int down = 0;

	private static int padDown = 0;

	private static int padPrevDown = 0;

	private static int padPressed = 0;

	private static int padReleased = 0;

	private static int pressed = 0;

	private static int prevDown = 0;

	private static int released = 0;

	public static synchronized void advance() {
		KeyState.prevDown = KeyState.down;
		KeyState.down = KeyState.pressed;
		KeyState.pressed &= ~KeyState.released;
		KeyState.released = 0;
		KeyState.padPrevDown = KeyState.padDown;
		KeyState.padDown = KeyState.padPressed;
		KeyState.padPressed &= ~KeyState.padReleased;
		KeyState.padReleased = 0;
	}

	// keys with the sign bit set belong to the pad set
	public static void addPress(int key) {
		if ((key & 0x80000000) != 0x0) {
			key &= Integer.MAX_VALUE;
			KeyState.padPressed |= key;
		} else {
			KeyState.pressed |= key;
		}
	}

	public static synchronized boolean onKeyDown(final KeyEvent event) {
		final int key = toKeyMask(event.getKeyCode());
		KeyState.pressed |= key;
		// Returns false for key codes with no mapping, although their marker bit is still ORed
		// into pressed.
		return key != 1073741824;
	}

	public static void addRelease(int key) {
		if ((key & Integer.MIN_VALUE) != 0x0) {
			key &= Integer.MAX_VALUE;
			KeyState.padReleased |= key;
		} else {
			KeyState.released |= key;
		}
	}

	public static synchronized boolean onKeyUp(final KeyEvent event) {
		final int key = toKeyMask(event.getKeyCode());
		KeyState.released |= key;
		return key != 1073741824;
	}

	public static boolean isDown(final int key) {
		if ((key & Integer.MIN_VALUE) != 0x0) {
			// The sign bit is stripped first, so comparing with 0 is a plain any-bit test.
			return (key & Integer.MAX_VALUE & KeyState.padDown) > 0;
		}
		return (KeyState.down & key) != 0x0;
	}

	public static boolean isPressed(final int key) {
		if ((key & Integer.MIN_VALUE) != 0x0) {
			final int realKey = key & Integer.MAX_VALUE;
			return (KeyState.padDown & realKey) != 0x0 && (realKey & KeyState.padPrevDown) == 0x0;
		}
		// True only on the frame a bit goes from up to down; isReleased tests the reverse.
		return (KeyState.down & key) != 0x0 && (KeyState.prevDown & key) == 0x0;
	}

	public static boolean isReleased(final int key) {
		if ((key & Integer.MIN_VALUE) != 0x0) {
			final int realKey = key & Integer.MAX_VALUE;
			return (KeyState.padPrevDown & realKey) != 0x0 && (realKey & KeyState.padDown) == 0x0;
		}
		return (KeyState.prevDown & key) != 0x0 && (KeyState.down & key) == 0x0;
	}

	// 1073741824 marks a key code that is not handled
	private static int toKeyMask(final int keyCode) {
		// Several codes share one mask; for example 23, 29, 62 and 66 all yield 1, so any of them
		// drives the same game key.
		int mask = 0;
		switch (keyCode) {
		case 4: {
			mask = 4;
			break;
		}
		case 19: {
			mask = 32;
			break;
		}
		case 20: {
			mask = 64;
			break;
		}
		case 21: {
			mask = 8;
			break;
		}
		case 22: {
			mask = 16;
			break;
		}
		case 23:
		case 29:
		case 62:
		case 66: {
			mask = 1;
			break;
		}
		case 47:
		case 99: {
			mask = 2;
			break;
		}
		case 100: {
			mask = 65536;
			break;
		}
		case 102: {
			mask = 16384;
			break;
		}
		case 103: {
			mask = 32768;
			break;
		}
		default: {
			mask = 1073741824;
			break;
		}
		}
		return mask;
	}
}
