/*
 * Tracks digital input as bitmasks, with keys in one set and buttons in another, chosen by the top
 * bit of the mask passed in. Key handlers and touch code record presses and releases, advance
 * turns them into the current held set, and isHeld, isPressed and isReleased compare the current
 * held set with the previous one.
 */
package xlarge.dk.progressivemedia.rflib.input;

import android.view.KeyEvent;

public final class KeyState
{
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;

    private static int prevHeldKeys = 0;
    
    private static int heldButtons = 0;
    private static int pressedButtons = 0;
    private static int releasedButtons = 0;
    
    private static int prevHeldButtons = 0;

    /**
     * held takes the accumulated pressed bits before releases are removed. A press and a release
     * within one step therefore still read as held, and as pressed, for exactly that step.
     */
    public static synchronized void advance()
    {
        prevHeldKeys = heldKeys;
        heldKeys = pressedKeys;
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        
        prevHeldButtons = heldButtons;
        heldButtons = pressedButtons;
        pressedButtons &= ~releasedButtons;
        releasedButtons = 0;
    }
    
	public static void press(int key)
	{
	    // With the top bit set, the remaining bits are button bits; for example 0x80000004 sets
	    // button bit 4.
	    if((key & 0x80000000) != 0)
	        pressedButtons |= (key & 0x7FFFFFFF);
	    else
	        pressedKeys |= (key);
	}

    public static synchronized boolean onKeyDown( KeyEvent evt )
    {
        int pd = mapKeyCode( evt.getKeyCode( ) );
        pressedKeys |= pd;
        // False means the key code was not one of the mapped ones.
        return ((pd != 0x40000000));
    }

    public static void release(int key)
    {
        if((key & 0x80000000) != 0)
            releasedButtons |= (key & 0x7fFFFFFF);
        else
            releasedKeys |= (key);
    }

    public static synchronized boolean onKeyUp(KeyEvent evt)
    {
        int pd = mapKeyCode( evt.getKeyCode( ) );
        releasedKeys |= pd;
        return ((pd != 0x40000000));
    }

    public static boolean isHeld( int key )
    {
    	return (key & 0x80000000) != 0 ? ((key & 0x7FFFFFFF) & heldButtons) > 0 : (key & heldKeys) != 0;
    }

    /**
     * True only on the first advance after the bit became held. isReleased mirrors it and is true
     * on the first advance after the bit stopped being held.
     */
    public static boolean isPressed(int key)
    {
        boolean result;
        
        if((key & 0x80000000) != 0)
        {
            key&= 0x7FFFFFFF;
            result = ((heldButtons & key) != 0) && ((key & prevHeldButtons) == 0);
        }
        else
            result = ((heldKeys & key) != 0) && ((prevHeldKeys & key) == 0);

        return result;
    }

    public static boolean isReleased(int key)
    {
        boolean result;
        
        if((key & 0x80000000) != 0)
        {
            key &= 0x7FFFFFFF;
            result = ((prevHeldButtons & key) != 0) && ((key & heldButtons) == 0);
        }
        else
            result = ((prevHeldKeys & key) != 0) && ((heldKeys & key) == 0);

        return result;
    }

        /**
         * Each mapped key gets one bit. Anything else maps to 0x40000000, the not-handled marker
         * that the key handlers test for.
         */
        private static int mapKeyCode(int i)
    {
    	int out;

        switch(i)
        {
        	case KeyEvent.KEYCODE_DPAD_CENTER:
        	case KeyEvent.KEYCODE_ENTER:
        	case KeyEvent.KEYCODE_A:
        	case KeyEvent.KEYCODE_SPACE:
        		out = 1;
        		break;
        	
        	case KeyEvent.KEYCODE_DPAD_LEFT:
        		out = 8;
        		break;
        	
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
        		out = 16;
        		break;
        	
        	case KeyEvent.KEYCODE_DPAD_UP:
        		out = 32;
        		break;
        	
        	case KeyEvent.KEYCODE_DPAD_DOWN:
        		out = 64;
        		break;
        	
        	case KeyEvent.KEYCODE_BACK:
        		out = 4;
        		break;

        	case KeyEvent.KEYCODE_S:
        	case KeyEvent.KEYCODE_BUTTON_X:
        		out = 2;
        		break;

        	case KeyEvent.KEYCODE_BUTTON_Y:
        		out = 65536;
        		break;

        	case KeyEvent.KEYCODE_BUTTON_L1:
        		out = 16384;
        		break;

        	case KeyEvent.KEYCODE_BUTTON_R1:
        		out = 32768;
        		break;
        		
        	default:
        		out = 0x40000000;
        }

        return out;
    }
}
