/*
 * Turns pointer events into key bits and scroll callbacks through a layout of touch regions.
 * dispatchTouch scales and offsets raw coordinates into the pending slots of TouchSlots. update
 * then snapshots them and calls processRegion for each of the five pointer slots with a down (1),
 * move (2) or up (3). processRegion walks the layout's 7-int records, keeping per-region,
 * per-pointer state in slotState, and either presses and releases KeyState bits or forwards
 * positions to Roulette or PagedListScreen depending on GameLoop.currentState.
 */
package xlarge.dk.progressivemedia.rflib.input;

import android.view.MotionEvent;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

import java.lang.reflect.Array;

import xlarge.dk.progressivemedia.game.progress.PagedListScreen;
import xlarge.dk.progressivemedia.game.progress.Roulette;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.timing.GameLoop;

public final class TouchController
{
	/**
	 * Indexed [region][pointer slot], 50 by 5. Its meaning depends on the region type: a held
	 * flag, a packed anchor, or a tracking flag.
	 */
	private static int[][] slotState;
    private static int layoutId = -1;
    /**
     * Layout of 7-int records: [0] holds the region type in its low 4 bits (type 4 keeps action
     * nibbles above it), [1] x, [2] y, [3] width and [4] height in the same 16.16 layout fractions
     * as touches, and [5] the key mask sent to KeyState.
     */
    private static int[] touchData;
    /**
     * Raw event coordinates are multiplied by scale and then have offsetX/offsetY subtracted to
     * reach layout pixels.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static float scale = 1.0f;
    /**
     * Indexed by the type 1 direction code, (dy+1)*3 + 1 + dx with each step in -1..1. The centre,
     * index 4, maps to no key, and the sides give left 8, right 16, up 32 and down 64.
     */
    private static int[] buttonMasks = new int[] {
        128,
        32,
        256,
        8,
        0,
        16,
        512,
        64,
        1024
    };
    private static int apiLevel = PMOS.API_LEVEL;
    private static int activeIndex = 0;
    
    public static synchronized void reset()
    {
        TouchSlots.init();
    }

    private static void processRegion( int px, int py, int state, int idx )
    {
        int directionIdx;
        int slot;

        if (idx < 0 || idx >= 5)
            return;

        if (touchData == null)
            return;

        if (state == 1 || state == 2 || state == 3)
        {
        	// scale to 16.16 fractions of the 1280x752 layout
        	px = ((px << 16) / 1280);
        	py = ((py << 16) / 752);

            for (int i = 0; i < touchData.length; i += 7)
            {
            	 switch( touchData[i + 0] & 0xF )
            	 {
	                case 0:
	                    // Type 0 holds its key mask while a pointer stays inside, and releases it
	                    // on up or when the pointer slides out.
	                    slot = (i / 7);
		
	                    if ((state == 3) || (!isInside(px, py, i)))
	                    {
	                        if (slotState[slot][idx] == 1)
	                        {
	                            KeyState.release(touchData[i + 5]);
	                            slotState[slot][idx] = 0;
	                        }
	
	                        break;
	                    }
		
	                    if (slotState[slot][idx] == 0)
	                    {
	                        KeyState.press(touchData[i + 5]);
	                        slotState[slot][idx] = 1;
	                    }
		
	                    break;
	
	                // Type 1 is a swipe pad: a down stores the anchor as two 16-bit fractions of
	                // the region.
	                case 1:
	                    slot = (i / 7);
	
	                    if (isInside(px, py, i))
	                    {
	                        int relX = px - touchData[i + 1];
	                        int relY = py - touchData[i + 2];
	                        int x = FixedMath.divide(relX, touchData[i + 3]);
	                        int y = FixedMath.divide(relY, touchData[i + 4]);
							
	                    	if (state == 1)
	                    		slotState[slot][idx] = ((x & 0xFFFF) << 16) + (y & 0xFFFF);
	                    	else if (state == 2)
	                    	{
	                        	if (slotState[slot][idx] != 0)
	                        	{
	                                int dx = x - ((slotState[slot][idx] >> 16) & 0xFFFF);
	                                int dy = y - (slotState[slot][idx] & 0xFFFF);
	
	                                boolean altMask = (touchData[i + 5] & 0x8000) > 0;
	
	                                // Each axis is quantized at 0x2000, an eighth of the region,
	                                // and bit 0x8000 of the mask reverses both axes. With anchor x
	                                // 0x4000, current x 0x7000 and the same y, dx 0x3000 gives 1
	                                // and dy gives 0, so the index is (0+1)*3+1+1 = 5, which is
	                                // mask 16.
	                                if (altMask)
	                                    directionIdx = ((Math.min(1, Math.max(-1, (-dy / 0x2000))) + 1) * 3) + 1 + (Math.min(1, Math.max(-1, (-dx / 0x2000))));
	                                else
	                                    directionIdx = ((Math.min(1, Math.max(-1, (dy / 0x2000))) + 1) * 3) + 1 + (Math.min(1, Math.max(-1, (dx / 0x2000))));
	
	                                // Only direction bits present in the mask are pressed, and
	                                // every other mask bit is released, so a change of direction
	                                // swaps keys within one step.
	                                int TouchPressed = touchData[i + 5] & buttonMasks[directionIdx];
	
	                                if (TouchPressed > 0)
	                                	KeyState.press(TouchPressed);
	
	                                KeyState.release(TouchPressed ^ touchData[i + 5]);
	                        	}
	
	                        }
	                        else if (state == 3)
	                        {
	                            // If the mask has bit 1 and the pointer moved less than an eighth
	                            // of the region each way, the release counts as a tap and bit 1 is
	                            // pressed. It is released again right after, but KeyState.advance
	                            // still reports it for one step.
	                            if ((touchData[i + 5] & 1) > 0)
	                            {
	                                int dx = x - ((slotState[slot][idx] >> 16) & 0xFFFF);
	                                int dy = y - (slotState[slot][idx] & 0xFFFF);
	
	                                if ((Math.abs(dx) < 0x2000) && (Math.abs(dy) < 0x2000))
	                                	KeyState.press(1);
	                            }
	
	                            KeyState.release(touchData[i + 5]);
	                            slotState[slot][idx] = 0;
	                        }
	                    }
	                    else
	                    {
	                        // Leaving the region ends the swipe. Keys are released only if an
	                        // anchor was stored, and the anchor is dropped either way.
	                        if ((state == 2) && (slotState[slot][idx] != 0))
	                        	KeyState.release(touchData[i + 5]);
	
	                        slotState[slot][idx] = 0;
	                    }
	
	                    break;
                 // Type 2 forwards x (and on up, y too) as 0..1 fractions of the region, to the
                 // roulette in game state 4 or to the paged list in state 5. A tracked pointer
                 // that leaves the region is handled as an up.
                 case 2:
                	 
                	 slot = (i / 7);
                	 int touchState;
                	 
                	 if (!isInside(px, py, i))
                	 {
                	 	if (slotState[slot][idx] != 0)
                	 		touchState = 3;
                	 	else
                	 		break;
                	 }
                	 else
                	 	touchState = state;
                	 
                	 int x = FixedMath.divide(px - touchData[i + 1], touchData[i + 3]);
                	 int y = FixedMath.divide(py - touchData[i + 2], touchData[i + 4]);
                	 
                	 if( slotState[ slot ][ idx ] == 0 )
                	 {
                		 if( touchState == 1 )
                		 {
	                		 if( GameLoop.currentState == 4 )
	                			 Roulette.spinReel( x / 65536.0f );
	                		 if( GameLoop.currentState == 5 )
	                			 PagedListScreen.onScroll( x / 65536.0f, idx );
	                		 
	                		 slotState[ slot ][ idx ]= 1;
                		 }
	                		 
                	 }
                	 else
                	 {
                		 if( touchState == 2 )
                		 {
	                		 if( GameLoop.currentState == 4 )
	                			 Roulette.drag( x / 65536.0f );
	                		 if( GameLoop.currentState == 5 )
	                			 PagedListScreen.onFling( x / 65536.0f, idx );
                		 }
                		 else if( touchState == 3 && slotState[ slot ][ idx ] == 1 )
                		 {
	                		 if( GameLoop.currentState == 4 )
	                			 Roulette.stopSpin( x / 65536.0f );
	                		 if( GameLoop.currentState == 5 )
	                			 PagedListScreen.onTouch( x / 65536.0f, y / 65536.0f, idx );
	                		 
	                		 slotState[ slot ][ idx ] = 0;
                		 }
                	 }
                	 break;
                	 
	                // Type 3 fires on a down inside the region. Pressing and releasing in the same
	                // call gives a one-step press after KeyState.advance.
	                case 3:
	                    if ((state == 1) && (isInside(px, py, i)))
	                    {
	                    	KeyState.press(touchData[i + 5]);
	                    	KeyState.release(touchData[i + 5]);
	                    }
	
	                    break;
	
	                case 4:
                        // With the type nibble masked off, transition 0 never has actions.
                        int actionOffs = touchData[i + 0] & 0xFFFFFFF0;
                        boolean isInside = isInside(px, py, i);
                        slot = (i / 7);
                        boolean isPressed = slotState[slot][idx] != 0;

                        int states;
                        // Transitions: 1 is a down inside while untracked, 2 a move inside while
                        // tracked, 3 an up while tracked, 4 a move into the region while
                        // untracked, and 5 a tracked pointer outside the region. Anything else is
                        // 0.
                        if (isPressed && (state == 3))
                            states = 3;
                        else if (!isInside && isPressed)
                            states = 5;
                        else if (isInside)
                        {
                            if (isPressed && (state == 2))
                                states = 2;
                            else if (!isPressed && (state == 1))
                                states = 1;
                            else if (!isPressed && (state == 2))
                                states = 4;
                            else
                                states = 0;
                        }
                        else
                            states = 0;

                        // one 4-bit action set per transition, selected by the transition index
                        int actions = (actionOffs >> (states * 4)) & 0xF;

                        // Action bits: 1 starts tracking, 2 stops it (applied after 1, so it
                        // wins), 4 presses the mask and 8 releases it. For example, with [0] =
                        // 0xA054 a down gives nibble 5 (track and press) and an up gives 0xA
                        // (untrack and release).
                        if (actions != 0)
                        {
                            if( (actions & 1 ) > 0)
                            	slotState[ slot ][ idx ] = 1;
                            if ( (actions & 2 ) > 0)
                            	slotState[ slot ][ idx ] = 0;
                            if ( (actions & 4 ) > 0)
                            	KeyState.press(touchData[i + 5]);
                            if ( (actions & 8 ) > 0)
                            	KeyState.release(touchData[i + 5]);
                        }

                        break;
            	 }
            }
        }
    }

    /**
     * slotState is allocated once with 50 regions, so a layout holds at most 50 records. The array
     * is kept by reference and swapped, with all region state cleared, only when id changes; the
     * same id with a new array keeps the old one.
     */
    public static void setLayout( int id, int[] layout )
	{
    	if( slotState == null )
    	{
	        int[] ptDim = { 50, 5 };
			
	        slotState = (int[][]) Array.newInstance( Integer.TYPE, ptDim );
    	}

        if (layoutId != id)
        {
            touchData = layout;
            layoutId = id;
            clearSlotState();
        }
    }

	//for handling drags & pinch
    public static synchronized void dispatchTouch( MotionEvent motionEvent )
    {
		// Below API 5 there is a single pointer, so activeIndex serves as its id. It advances
		// after each up because the released slot stays busy until the next update, and a down
		// with the same id would find that slot and be dropped.
		if( apiLevel < 5 )
		{
	    	switch( motionEvent.getAction( ) )
	    	{
	    		case MotionEvent.ACTION_DOWN:
	    			TouchSlots.press( activeIndex, (int) (motionEvent.getX( ) * scale) - offsetX, (int) (motionEvent.getY( ) * scale) - offsetY );
		    		break;
	    		case MotionEvent.ACTION_UP:
	    			TouchSlots.release( activeIndex, (int) (motionEvent.getX( ) * scale) - offsetX, (int) (motionEvent.getY( ) * scale) - offsetY );
	    			activeIndex = (++activeIndex) % 5;
	    			break;
	    		case MotionEvent.ACTION_MOVE:
	    			TouchSlots.move( activeIndex, (int) (motionEvent.getX( ) * scale) - offsetX, (int) (motionEvent.getY( ) * scale) - offsetY );
	    			break;
	    		default:
	    			break;
	    	}
		}
		else
		{
			// Here action receives the pointer id and idx receives the masked action code.
			int idx = motionEvent.getAction( );
			int pointerIndex = PMVersionWrap.getPointerIndex( idx );
			int action = PMVersionWrap.getPointerId( motionEvent, pointerIndex );
			idx &= MotionEvent.ACTION_MASK;
			
	    	switch( idx )
	    	{
	    		case MotionEvent.ACTION_DOWN:
	    		case MotionEvent.ACTION_POINTER_DOWN:
	    			TouchSlots.press( action, (int) (PMVersionWrap.getPointerX( motionEvent, pointerIndex ) * scale - offsetX ), (int) (PMVersionWrap.getPointerY( motionEvent, pointerIndex ) * scale - offsetY ) );
	    			break;
	    			
	    		case MotionEvent.ACTION_UP:
	    		case  MotionEvent.ACTION_POINTER_UP:
	    			TouchSlots.release( action, (int) (PMVersionWrap.getPointerX( motionEvent, pointerIndex ) * scale - offsetX ), (int) (PMVersionWrap.getPointerY( motionEvent, pointerIndex ) * scale - offsetY ) );
	    			break;
	    			
	    		// A move event carries every active pointer, so each one is moved by its own id.
	    		case MotionEvent.ACTION_MOVE:
	    			for( action = 0; action < PMVersionWrap.getPointerCount( motionEvent ); action++ )
	    				TouchSlots.move( PMVersionWrap.getPointerId( motionEvent, action ), (int) (PMVersionWrap.getPointerX( motionEvent, action ) * scale - offsetX ), (int) (PMVersionWrap.getPointerY( motionEvent, action ) * scale - offsetY ) );		
	    			break;			
	    	}
		}
    }

    private static boolean isInside( int x, int y, int idx )
    {
        x -= touchData[ idx + 1 ];
        y -= touchData[ idx + 2 ];
        return x >= 0 && y >= 0 && x <= touchData[ idx + 3 ] && y <= touchData[ idx + 4 ];
    }

    /**
     * The first pass handles slots still in state 4 from the last snapshot: a down and up that
     * both arrived between two updates and were sent last time as a down. Their up is delivered
     * here, before the sync frees them. After syncing, the second pass sends downs for states 1
     * and 4, moves only when the slot moved, and ups for state 3.
     */
    public static void update()
    {
        TouchSlot tTouchSlot = null;

        for(int i = 0; i < 5; i++)
        {
            tTouchSlot = TouchSlots.slots[i];

            switch(tTouchSlot.state)
            {
                case 4:
                    processRegion(tTouchSlot.x, tTouchSlot.y, 3, i);
                    break;
            }
        }

        syncTouchState();

        for(int i = 0; i < 5; i++)
        {
            tTouchSlot = TouchSlots.slots[i];

            switch(tTouchSlot.state)
            {
                case 1:
                case 4:
                    processRegion(tTouchSlot.x, tTouchSlot.y, 1, i);
                    break;
                case 2:
                    if ((tTouchSlot.dx != 0) || (tTouchSlot.dy != 0))
                        processRegion(tTouchSlot.x, tTouchSlot.y, 2, i);
                    break;
                case 3:
                    processRegion(tTouchSlot.x, tTouchSlot.y, 3, i);
                    break;
            }
        }
    }

    /**
     * Runs only once a layout is set, which also means slotState has been allocated.
     */
    public static void clearSlotState()
    {
        if (touchData != null)
        {
            for (int i = 0; i < 50; i++)
                for (int ii = 0; ii < 5; ii++)
                	slotState[ i ][ ii ] = 0;
        }
    }

    private static synchronized void syncTouchState()
    {
        TouchSlots.update();
    }
}
