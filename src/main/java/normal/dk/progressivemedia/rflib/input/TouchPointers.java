/*
 * Tracks up to five pointers in fixed slots that event handlers write, and that syncSnapshot
 * copies once per frame into pointerSnapshot for the game to read. Phases go 0 free, 1 just down,
 * 2 held, 3 lifted, and 4 lifted before any snapshot saw the down. initialize must run before any
 * other call, since both arrays start out holding null.
 */
package normal.dk.progressivemedia.rflib.input;

public final class TouchPointers {
	private static TouchPoint[] livePointers = new TouchPoint[5];
	public static TouchPoint[] pointerSnapshot = new TouchPoint[5];

	private static TouchPoint findPointer(final int id) {
		TouchPoint pointer = null;
		for (int i = 0; i < 5; ++i) {
			// Free slots are skipped, so an id that has been lifted and freed can be reused.
			if (TouchPointers.livePointers[i].phase != 0 && TouchPointers.livePointers[i].pointerId == id) {
				pointer = TouchPointers.livePointers[i];
				break;
			}
		}
		return pointer;
	}

	public static void initialize() {
		for (int i = 0; i < TouchPointers.livePointers.length; ++i) {
			TouchPointers.livePointers[i] = new TouchPoint();
		}
		for (int i = 0; i < TouchPointers.pointerSnapshot.length; ++i) {
			TouchPointers.pointerSnapshot[i] = new TouchPoint();
		}
	}

	public static void pointerDown(final int id, final int x, final int y) {
		TouchPoint pointer = findPointer(id);
		// A down for an id already tracked is ignored, and with all five slots busy the touch is
		// dropped.
		if (pointer == null) {
			for (int i = 0; i < 5; ++i) {
				if (TouchPointers.livePointers[i].phase == 0) {
					pointer = TouchPointers.livePointers[i];
					break;
				}
			}
			if (pointer != null) {
				pointer.pointerId = id;
				pointer.x = x;
				pointer.y = y;
				pointer.deltaX = 0;
				pointer.deltaY = 0;
				pointer.phase = 1;
			}
		}
	}

	public static void syncSnapshot() {
		for (int i = 0; i < 5; ++i) {
			// Transitions depend on the previous snapshot, so each phase is copied out at least
			// once before it advances: a slot moves from 1 to 2 only after a snapshot showed 1,
			// and it is freed only after a snapshot showed it lifted.
			switch (TouchPointers.pointerSnapshot[i].phase) {
			case 1: {
				if (TouchPointers.livePointers[i].phase == 1) {
					TouchPointers.livePointers[i].phase = 2;
					break;
				}
				break;
			}
			case 3:
			case 4: {
				if (TouchPointers.livePointers[i].phase == 3 || TouchPointers.livePointers[i].phase == 4) {
					TouchPointers.livePointers[i].phase = 0;
					break;
				}
				break;
			}
			}
			final TouchPoint touchPoint = TouchPointers.pointerSnapshot[i];
			final TouchPoint touchPoint2 = TouchPointers.livePointers[i];
			touchPoint.pointerId = touchPoint2.pointerId;
			touchPoint.x = touchPoint2.x;
			touchPoint.y = touchPoint2.y;
			touchPoint.deltaX = touchPoint2.deltaX;
			touchPoint.deltaY = touchPoint2.deltaY;
			touchPoint.phase = touchPoint2.phase;
			if (TouchPointers.livePointers[i].phase != 0) {
				TouchPointers.livePointers[i].deltaX = 0;
				TouchPointers.livePointers[i].deltaY = 0;
			}
		}
	}

	public static void pointerMove(final int id, final int x, final int y) {
		final TouchPoint point = findPointer(id);
		if (point != null) {
			// Deltas add up until the next sync resets them; a move from x 100 to 130 and then to
			// 125 gives deltaX 30 - 5 = 25.
			point.deltaX += x - point.x;
			point.deltaY += y - point.y;
			point.x = x;
			point.y = y;
		}
	}

	public static void pointerUp(final int id, final int x, final int y) {
		final TouchPoint point = findPointer(id);
		if (point != null) {
			point.deltaX += x - point.x;
			point.deltaY += y - point.y;
			point.x = x;
			point.y = y;
			// A lift before the down was ever snapshotted becomes phase 4, so the down is not
			// lost.
			if (point.phase == 1) {
				point.phase = 4;
			} else {
				point.phase = 3;
			}
		}
	}
}
