/*
 * Thin wrappers over the multi-touch MotionEvent calls and the navigation-hidden flag of a
 * Configuration, kept in their own class behind the API level check.
 */
package dk.torlatro.android;

import android.content.res.Configuration;
import android.view.MotionEvent;

/**
 * Calls that exist from API level 5 on; callers check PMOS.API_LEVEL first.
 */
public class PMVersionWrap
{
	public static boolean navigationHidden(Configuration cfg) {
		// Only NAVIGATIONHIDDEN_YES counts as hidden; NO and UNDEFINED both give false.
		return cfg.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES;
	}

	public static int getPointerIndex(int action) {
		// The pointer index sits in bits 8 to 15 of the action, so masking and shifting right by 8
		// turns 0x0105, a pointer-down for index 1, into 1.
		return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}

	public static int getPointerId(MotionEvent event, int index) {
		return event.getPointerId(index);
	}

	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public static float getPointerX(MotionEvent event, int index) {
		return event.getX(index);
	}

	public static float getPointerY(MotionEvent event, int index) {
		return event.getY(index);
	}
}
