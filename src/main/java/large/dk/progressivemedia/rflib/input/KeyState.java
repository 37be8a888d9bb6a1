/*
 * Tracks digital keys as bitmasks, double-buffered so game code sees one stable set per frame. Key
 * events and touch code set bits in the pending press and release masks at any time. update, run
 * once per frame, turns those masks into the held mask and keeps the previous frame's mask, and
 * isPressed and isReleased compare the two to find edges. Two parallel sets, low and high, are
 * kept in separate fields.
 */
package large.dk.progressivemedia.rflib.input;

import android.view.KeyEvent;

public final class KeyState
{
    private static int heldKeys;
    private static int prevHeldKeys;
    private static int pressedPending;
    private static int releasedPending;
    private static int heldKeysHigh;
    private static int prevHeldKeysHigh;
    private static int pressedPendingHigh;
    private static int releasedPendingHigh;
    
    public static synchronized void update() {
        KeyState.prevHeldKeys = KeyState.heldKeys;
        // held takes every bit pressed since the last update before any release is applied, so a
        // key pressed and released between two updates still reads as held for exactly one frame.
        KeyState.heldKeys = KeyState.pressedPending;
        // Released bits leave the pending mask, so they drop out of held on the next update. Keys
        // not released stay set and keep reading as held.
        KeyState.pressedPending &= ~KeyState.releasedPending;
        KeyState.releasedPending = 0;
        KeyState.prevHeldKeysHigh = KeyState.heldKeysHigh;
        KeyState.heldKeysHigh = KeyState.pressedPendingHigh;
        KeyState.pressedPendingHigh &= ~KeyState.releasedPendingHigh;
        KeyState.releasedPendingHigh = 0;
    }
    
    // Masks with the sign bit set address the second (high) key set.
    public static void pressMask(final int mask) {
        if ((mask & Integer.MIN_VALUE) != 0x0) {
            KeyState.pressedPendingHigh |= (mask & Integer.MAX_VALUE);
        }
        else {
            KeyState.pressedPending |= mask;
        }
    }
    
    public static synchronized boolean onKeyDown(final KeyEvent keyEvent) {
        // Unmapped keys map to bit 30 (1073741824), and the method returns false for them.
        final int mapKeyCode = mapKeyCode(keyEvent.getKeyCode());
        KeyState.pressedPending |= mapKeyCode;
        return mapKeyCode != 1073741824;
    }
    
    public static void releaseMask(final int mask) {
        if ((mask & Integer.MIN_VALUE) != 0x0) {
            KeyState.releasedPendingHigh |= (mask & Integer.MAX_VALUE);
        }
        else {
            KeyState.releasedPending |= mask;
        }
    }
    
    public static synchronized boolean onKeyUp(final KeyEvent keyEvent) {
        final int mapKeyCode = mapKeyCode(keyEvent.getKeyCode());
        KeyState.releasedPending |= mapKeyCode;
        return mapKeyCode != 1073741824;
    }
    
    public static boolean isHeld(final int key) {
        if ((key & Integer.MIN_VALUE) != 0x0) {
            // Masking with MAX_VALUE leaves the value non-negative, so > 0 works the same as != 0.
            return (KeyState.heldKeysHigh & (key & Integer.MAX_VALUE)) > 0;
        }
        return (KeyState.heldKeys & key) != 0x0;
    }
    
    public static boolean isPressed(final int key) {
        if ((key & Integer.MIN_VALUE) != 0x0) {
            final int bits = key & Integer.MAX_VALUE;
            return (KeyState.heldKeysHigh & bits) != 0x0 && (bits & KeyState.prevHeldKeysHigh) == 0x0;
        }
        // True only on the first frame of a hold: the key is held now but was not in the previous
        // frame.
        return (KeyState.heldKeys & key) != 0x0 && (KeyState.prevHeldKeys & key) == 0x0;
    }
    
    public static boolean isReleased(final int key) {
        if ((key & Integer.MIN_VALUE) != 0x0) {
            final int bits = key & Integer.MAX_VALUE;
            return (KeyState.prevHeldKeysHigh & bits) != 0x0 && (bits & KeyState.heldKeysHigh) == 0x0;
        }
        // True only on the frame after the key was last held.
        return (KeyState.prevHeldKeys & key) != 0x0 && (KeyState.heldKeys & key) == 0x0;
    }
    
    /**
     * Maps platform key codes to single-bit masks. Several codes can share one bit; for example,
     * the first four cases all give bit 1. Any other code gives bit 30.
     */
    private static int mapKeyCode(final int keyCode) {
        switch (keyCode) {
            case 66:
            case 62:
            case 29:
            case 23: {
                return 1;
            }
            case 99:
            case 47: {
                return 2;
            }
            case 4: {
                return 4;
            }
            case 19: {
                return 32;
            }
            case 21: {
                return 8;
            }
            case 22: {
                return 16;
            }
            case 20: {
                return 64;
            }
            case 100: {
                return 65536;
            }
            case 102: {
                return 16384;
            }
            case 103: {
                return 32768;
            }
            default: {
                return 1073741824;
            }
        }
    }
}
