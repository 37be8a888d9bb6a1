/*
 * Keeps five touch slots in two copies. press, move and release update the live copy from the
 * event side, and sync copies live into snapshot for the frame loop while advancing slot states.
 * The states are 0 free, 1 just pressed, 2 held, 3 released, and 4 pressed and released before a
 * sync. init must run before any other call, since the static block only allocates arrays of
 * nulls.
 */
package qhd.dk.progressivemedia.rflib.input;

public final class TouchSlots {

	public static TouchPoint[] snapshot;

	private static TouchPoint[] live;

	/**
	 * Only occupied slots match, and the result is null when the pointer is not tracked.
	 */
	private static TouchPoint findSlot(final int pid) {
		TouchPoint result = null;
		for (int i = 0; i < 5; ++i) {
			if (TouchSlots.live[i].state != 0 && TouchSlots.live[i].pointerId == pid) {
				result = TouchSlots.live[i];
				break;
			}
		}
		return result;
	}

	public static void init() {
		for (int i = 0; i < TouchSlots.live.length; ++i) {
			TouchSlots.live[i] = new TouchPoint();
		}
		for (int i = 0; i < TouchSlots.snapshot.length; ++i) {
			TouchSlots.snapshot[i] = new TouchPoint();
		}
	}

	public static void press(final int pid, final int curX, final int curY) {
		TouchPoint tslot = TouchSlots.findSlot(pid);
		// A pointer already being tracked is ignored, and a press is dropped when all five slots
		// are busy.
		if (tslot == null) {
			for (int i = 0; i < 5; ++i) {
				if (TouchSlots.live[i].state == 0) {
					tslot = TouchSlots.live[i];
					break;
				}
			}
			if (tslot != null) {
				tslot.pointerId = pid;
				tslot.x = curX;
				tslot.y = curY;
				tslot.deltaX = 0;
				tslot.deltaY = 0;
				tslot.state = 1;
			}
		}
	}

	public static void sync() {
		for (int i = 0; i < 5; ++i) {
			// Transitions use the state published by the previous sync: a shown press still at 1
			// becomes held, and a shown release frees the slot, so the frame loop sees each state
			// at least once.
			switch (TouchSlots.snapshot[i].state) {
			case 1: {
				if (TouchSlots.live[i].state == 1) {
					TouchSlots.live[i].state = 2;
					break;
				}
				break;
			}
			case 3:
			case 4: {
				if (TouchSlots.live[i].state == 3 || TouchSlots.live[i].state == 4) {
					TouchSlots.live[i].state = 0;
					break;
				}
				break;
			}
			}
			TouchSlots.snapshot[i].pointerId = TouchSlots.live[i].pointerId;
			TouchSlots.snapshot[i].x = TouchSlots.live[i].x;
			TouchSlots.snapshot[i].y = TouchSlots.live[i].y;
			TouchSlots.snapshot[i].deltaX = TouchSlots.live[i].deltaX;
			TouchSlots.snapshot[i].deltaY = TouchSlots.live[i].deltaY;
			TouchSlots.snapshot[i].state = TouchSlots.live[i].state;
			// Deltas restart at each sync; moves from x = 100 to 110 to 115 between syncs report
			// deltaX = 15.
			if (TouchSlots.live[i].state != 0) {
				TouchSlots.live[i].deltaX = 0;
				TouchSlots.live[i].deltaY = 0;
			}
		}
	}

	public static void move(final int pid, final int curX, final int curY) {
		final TouchPoint tslot = TouchSlots.findSlot(pid);
		if (tslot != null) {
			final TouchPoint touchPoint = tslot;
			touchPoint.deltaX += curX - tslot.x;
			final TouchPoint touchPoint2 = tslot;
			touchPoint2.deltaY += curY - tslot.y;
			tslot.x = curX;
			tslot.y = curY;
		}
	}

	public static void release(final int pid, final int curX, final int curY) {
		final TouchPoint tslot = TouchSlots.findSlot(pid);
		if (tslot != null) {
			final TouchPoint touchPoint = tslot;
			touchPoint.deltaX += curX - tslot.x;
			final TouchPoint touchPoint2 = tslot;
			touchPoint2.deltaY += curY - tslot.y;
			tslot.x = curX;
			tslot.y = curY;
			// 4: pressed and released before the next sync, 3: released
			if (tslot.state == 1) {
				tslot.state = 4;
			} else {
				tslot.state = 3;
			}
		}
	}

	static {
		TouchSlots.live = new TouchPoint[5];
		TouchSlots.snapshot = new TouchPoint[5];
	}
}
