/*
 * Collects key presses, and button presses made by touch, as bitmasks and turns them into
 * per-frame state. Event handlers OR bits into pending press and release masks. update, run once
 * per frame, makes the pending presses current, keeps the previous frame for edge checks, and only
 * then removes the released bits. Masks with the high bit set address a separate pad bit set,
 * while plain masks address the key set.
 */
package normal.dk.progressivemedia.rflib.input;

import android.view.KeyEvent;

public final class KeyInput {
	private static int pendingPress;
	private static int pendingRelease;
	private static int keyState;
	private static int prevKeyState;
	private static int padState;
	private static int prevPadState;
	private static int pendingPadPress;
	private static int pendingPadRelease;

	public static synchronized void update() {
		KeyInput.prevKeyState = KeyInput.keyState;
		// Releases are applied after the copy, so a key pressed and released between two updates
		// still reads as down for exactly one frame.
		KeyInput.keyState = KeyInput.pendingPress;
		KeyInput.pendingPress &= ~KeyInput.pendingRelease;
		KeyInput.pendingRelease = 0;
		KeyInput.prevPadState = KeyInput.padState;
		KeyInput.padState = KeyInput.pendingPadPress;
		KeyInput.pendingPadPress &= ~KeyInput.pendingPadRelease;
		KeyInput.pendingPadRelease = 0;
	}

	// A set high bit selects the pad bit set instead of the key bit set
	public static void markPressed(final int keyMask) {
		if ((Integer.MIN_VALUE & keyMask) != 0x0) {
			KeyInput.pendingPadPress |= (0x7FFFFFFF & keyMask);
		} else {
			KeyInput.pendingPress |= keyMask;
		}
	}

	public static synchronized boolean onKeyDown(final KeyEvent event) {
		final int keyMask = toKeyBit(event.getKeyCode());
		KeyInput.pendingPress |= keyMask;
		// Returns false only for unmapped keys, whose placeholder bit is still added to the
		// pending mask.
		return keyMask != 1073741824;
	}

	public static void markReleased(final int keyMask) {
		if ((Integer.MIN_VALUE & keyMask) != 0x0) {
			KeyInput.pendingPadRelease |= (0x7FFFFFFF & keyMask);
		} else {
			KeyInput.pendingRelease |= keyMask;
		}
	}

	public static synchronized boolean onKeyUp(final KeyEvent event) {
		final int keyMask = toKeyBit(event.getKeyCode());
		KeyInput.pendingRelease |= keyMask;
		return keyMask != 1073741824;
	}

	public static boolean isDown(final int keyMask) {
		boolean down;
		if ((Integer.MIN_VALUE & keyMask) != 0x0) {
			// With the high bit stripped the value cannot be negative, so > 0 behaves like != 0.
			down = (((0x7FFFFFFF & keyMask) & KeyInput.padState) > 0);
		} else {
			down = ((keyMask & KeyInput.keyState) != 0x0);
		}
		return down;
	}

	public static boolean isPressed(final int keyMask) {
		boolean pressed;
		if ((Integer.MIN_VALUE & keyMask) != 0x0) {
			final int mask = 0x7FFFFFFF & keyMask;
			pressed = ((KeyInput.padState & mask) != 0x0 && (mask & KeyInput.prevPadState) == 0x0);
		} else {
			// True only on the frame a bit goes from up to down; isReleased checks the opposite
			// edge.
			pressed = ((KeyInput.keyState & keyMask) != 0x0 && (KeyInput.prevKeyState & keyMask) == 0x0);
		}
		return pressed;
	}

	public static boolean isReleased(final int keyMask) {
		boolean released;
		if ((Integer.MIN_VALUE & keyMask) != 0x0) {
			final int mask = 0x7FFFFFFF & keyMask;
			released = ((KeyInput.prevPadState & mask) != 0x0 && (mask & KeyInput.padState) == 0x0);
		} else {
			released = ((KeyInput.prevKeyState & keyMask) != 0x0 && (KeyInput.keyState & keyMask) == 0x0);
		}
		return released;
	}

	// Maps an Android key code to a key bit; unknown keys give 1073741824
	private static int toKeyBit(final int androidKeyCode) {
		int keyBit = 1073741824;
		// Cases are android.view.KeyEvent codes, 19 to 22 being the D-pad directions; several keys
		// share a bit, such as 62, 66, 23 and 29 all giving bit 1.
		switch (androidKeyCode) {
		case 21: {
			keyBit = 8;
			break;
		}
		case 22: {
			keyBit = 16;
			break;
		}
		case 20: {
			keyBit = 64;
			break;
		}
		case 19: {
			keyBit = 32;
			break;
		}
		case 62:
		case 66:
		case 23:
		case 29: {
			keyBit = 1;
			break;
		}
		case 4: {
			keyBit = 4;
			break;
		}
		case 47:
		case 99: {
			keyBit = 2;
			break;
		}
		case 103: {
			keyBit = 32768;
			break;
		}
		case 102: {
			keyBit = 16384;
			break;
		}
		case 100: {
			keyBit = 65536;
			break;
		}
		}
		return keyBit;
	}
}
