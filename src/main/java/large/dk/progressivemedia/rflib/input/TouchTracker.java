/*
 * Keeps five touch slots, written by touch events and copied once per frame into snapshotPoints
 * for the game. A slot's state goes 0 (free), 1 (pressed), 2 (held), 3 (released). A touch
 * released before its press was snapshotted goes from 1 to 4 instead. snapshot frees a released
 * slot once its release has been reported. init must run before any other call, because both
 * arrays hold nulls until then.
 */
package large.dk.progressivemedia.rflib.input;

public final class TouchTracker
{
    private static TouchPoint[] livePoints = new TouchPoint[5];
    public static TouchPoint[] snapshotPoints = new TouchPoint[5];
    
    /**
     * Free slots are skipped, so an id only matches while its touch is live.
     */
    private static TouchPoint findPoint(final int id) {
        for (int i = 0; i < 5; ++i) {
            if (TouchTracker.livePoints[i].state != 0 && TouchTracker.livePoints[i].id == id) {
                return TouchTracker.livePoints[i];
            }
        }
        return null;
    }
    
    public static void init() {
        for (int i = 0; i < TouchTracker.livePoints.length; ++i) {
            TouchTracker.livePoints[i] = new TouchPoint();
        }
        for (int j = 0; j < TouchTracker.snapshotPoints.length; ++j) {
            TouchTracker.snapshotPoints[j] = new TouchPoint();
        }
    }
    
    public static void press(final int id, final int x, final int y) {
        TouchPoint touchPoint = findPoint(id);
        // A press for an id already tracked is ignored, and a press that finds all five slots
        // taken is dropped.
        if (touchPoint == null) {
            int slot = 0;
            while (slot < 5) {
                if (TouchTracker.livePoints[slot].state == 0) {
                    touchPoint = TouchTracker.livePoints[slot];
                    break;
                }
                ++slot;
            }
            if (touchPoint != null) {
                touchPoint.id = id;
                touchPoint.x = x;
                touchPoint.y = y;
                touchPoint.deltaX = 0;
                touchPoint.deltaY = 0;
                touchPoint.state = 1;
            }
        }
    }
    
    public static void snapshot() {
        for (int i = 0; i < 5; ++i) {
            switch (TouchTracker.snapshotPoints[i].state) {
                case 1: {
                    // A press is promoted to held only after one snapshot has reported it as 1, so
                    // every press is seen once in state 1.
                    if (TouchTracker.livePoints[i].state == 1) {
                        TouchTracker.livePoints[i].state = 2;
                        break;
                    }
                    break;
                }
                case 4:
                case 3: {
                    // A release that the previous snapshot already reported frees the slot now, so
                    // each release appears in exactly one snapshot.
                    if (TouchTracker.livePoints[i].state == 3 || TouchTracker.livePoints[i].state == 4) {
                        TouchTracker.livePoints[i].state = 0;
                        break;
                    }
                    break;
                }
            }
            TouchTracker.snapshotPoints[i].id = TouchTracker.livePoints[i].id;
            TouchTracker.snapshotPoints[i].x = TouchTracker.livePoints[i].x;
            TouchTracker.snapshotPoints[i].y = TouchTracker.livePoints[i].y;
            TouchTracker.snapshotPoints[i].deltaX = TouchTracker.livePoints[i].deltaX;
            TouchTracker.snapshotPoints[i].deltaY = TouchTracker.livePoints[i].deltaY;
            TouchTracker.snapshotPoints[i].state = TouchTracker.livePoints[i].state;
            // Deltas add up between snapshots and restart from zero after each copy while the slot
            // is live.
            if (TouchTracker.livePoints[i].state != 0) {
                TouchTracker.livePoints[i].deltaX = 0;
                TouchTracker.livePoints[i].deltaY = 0;
            }
        }
    }
    
    public static void move(final int id, final int x, final int y) {
        final TouchPoint point = findPoint(id);
        if (point != null) {
            point.deltaX += x - point.x;
            point.deltaY += y - point.y;
            point.x = x;
            point.y = y;
        }
    }
    
    public static void release(final int id, final int x, final int y) {
        final TouchPoint point = findPoint(id);
        if (point != null) {
            point.deltaX += x - point.x;
            point.deltaY += y - point.y;
            point.x = x;
            point.y = y;
            // A touch pressed and released before any snapshot becomes 4, so the game still gets
            // both its press and its release.
            if (point.state == 1) {
                point.state = 4;
            }
            else {
                point.state = 3;
            }
        }
    }
}
