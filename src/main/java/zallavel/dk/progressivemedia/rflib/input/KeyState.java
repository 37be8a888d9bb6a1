/*
 * Tracks game keys as bit masks frame by frame. Key events and touch regions add bits to a pressed
 * mask and a released mask. endFrame, called once per frame, turns these into a held mask and
 * keeps the previous frame's held mask, which the press and release edge checks compare against.
 * Codes with the top bit set work on a separate extra set of masks under the same rules.
 */
package zallavel.dk.progressivemedia.rflib.input;

import android.view.KeyEvent;

public final class KeyState {
	
	private static int heldKeys = 0;
	private static int prevHeldKeys = 0;
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	private static int heldExtra = 0;
	private static int prevHeldExtra = 0;
	private static int pressedExtra = 0;
	private static int releasedExtra = 0;
	
	public static synchronized void endFrame()
	{
	    prevHeldKeys = heldKeys;
	    heldKeys = pressedKeys;
	    // Released bits are cleared only after pressedKeys has been copied into heldKeys. So a key
	    // pressed and released within one frame still reads as held, and as pressed, for exactly
	    // one frame.
	    pressedKeys &= (releasedKeys ^ 0xFFFFFFFF);
	    releasedKeys = 0;
	    prevHeldExtra = heldExtra;
	    heldExtra = pressedExtra;
	    pressedExtra &= (releasedExtra ^ 0xFFFFFFFF);
	    releasedExtra = 0;
	}
	
	// codes with the top bit set address the extra key set
	public static void pressCode(int code)
	{
	    if ((code & 0x80000000) != 0) {
	      pressedExtra |= code & 0x7FFFFFFF;
	    } else {
	      pressedKeys |= code;
	    }
	}
	
	public static synchronized boolean keyDown(KeyEvent event)
	{
	    int mask = keyToMask(event.getKeyCode());
	    pressedKeys |= mask;
	    // An unmapped key gets bit 30 and returns false, so the caller can treat the event as
	    // unhandled; the bit is still added to pressedKeys.
	    return mask != 1073741824;
	}
	
	public static void releaseCode(int code)
	{
	    if ((code & 0x80000000) != 0) {
	      releasedExtra |= code & 0x7FFFFFFF;
	    } else {
	      releasedKeys |= code;
	    }
	}
	
	public static synchronized boolean keyUp(KeyEvent event)
	{
	    int mask = keyToMask(event.getKeyCode());
	    releasedKeys |= mask;
	    return mask != 1073741824;	
	}
	
	public static boolean isHeld(int code)
	{
	    if ((code & 0x80000000) != 0)
	    {
	      code &= 0x7FFFFFFF;
	      return (heldExtra & code) > 0;
	    }
	    return (heldKeys & code) != 0;	    
	}
	
	public static boolean isPressed(int code)
	{
	    if ((code & 0x80000000) != 0)
	    {
	      code &= 0x7FFFFFFF;
	      return ((heldExtra & code) != 0) && ((prevHeldExtra & code) == 0);
	    }
	    // A press edge is a bit that is held now but was not held in the previous frame, as set by
	    // the last two endFrame calls.
	    return ((heldKeys & code) != 0) && ((prevHeldKeys & code) == 0);   
	}
	
	public static boolean isReleased(int code)
	{
	    if ((code & 0x80000000) != 0)
	    {
	      code &= 0x7FFFFFFF;
	      return ((prevHeldExtra & code) != 0) && ((heldExtra & code) == 0);
	    }
	    return ((prevHeldKeys & code) != 0) && ((heldKeys & code) == 0);	    
	}
	
	private static int keyToMask(int keyCode)
	{
	    int i;
	    switch (keyCode)
	    {
	      default: 
	        i = 1073741824;
	        break;
	      // All four of these codes set bit 1, so they act as one key; codes 47 and 99 likewise
	      // share bit 2.
	      case 23: // dpad center
	      case 29: // a
	      case 62: // space
	      case 66: // enter
	        i = 1;
	        break;
	      case 20: // down
	        i = 64;
	        break;
	      case 4: // back
	        i = 4;
	        break;
	      case 21: // left
	        i = 8;
	        break;
	      case 22: // right
	        i = 16;
	        break;
	      case 19: // up
	        i = 32;
	        break;
	      case 102: // L1 button
	        i = 16384;
	        break;
	      case 103: // R1 button
	        i = 32768;
	        break;
	      case 47: // s
	        i = 2;
	        break;
	      case 99: // X button
	        i = 2;
	        break;
	      case 100: // Y button
	        i = 65536;
	    }
	    return i;	
	}

}
