/*
 * Converts tracked touches into game input by testing them against on-screen areas that the
 * current level supplies in gestureData. onTouch runs on the event side and feeds scaled, offset
 * pointer positions into TouchTracker. update runs once per frame: it takes a snapshot, then calls
 * processTouch for each slot with a press (1), move (2) or release (3) action. Each area's type
 * decides how it reacts, either by setting key masks through KeyState or by passing drag positions
 * to RaceScene or ListScreen, depending on GameLoop.currentState. Per-area, per-slot progress
 * lives in pointStates, and TouchTracker.init must run before update, because its arrays hold
 * nulls until then.
 */
package large.dk.progressivemedia.rflib.input;

import android.view.MotionEvent;

import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionWrap;

import large.dk.progressivemedia.scene2.ListScreen;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.engine.GameLoop;

public final class TouchInput
{
    /**
     * Flat array of 7-int areas for the current level. While it is null, processTouch does
     * nothing.
     */
    private static int[] gestureData;
    /**
     * One int per area row and pointer slot: 0 or 1 for most area types, and a packed start
     * position for type 1. setData sizes it 50 by 5, so a level can use at most 50 areas.
     */
    private static int[][] pointStates;
    /**
     * Starts at -1, so the first setData call with any other level id installs its data.
     */
    private static int currentLevel;
    private static int apiLevel;
    public static int offsetX;
    public static int offsetY;
    public static float scale;
    /**
     * Key bits for the nine directions of a type 1 area, indexed by (ySign + 1) * 3 + (xSign + 1).
     * The centre entry, index 4, is 0, so no direction bit is pressed there.
     */
    private static int[] hitMasks;
    /**
     * The id handed to TouchTracker on the single-pointer path. It advances after every release.
     */
    private static int pointerSlot;
    
    static {
        TouchInput.currentLevel = -1;
        TouchInput.apiLevel = PMOS.API_LEVEL;
        TouchInput.offsetX = 0;
        TouchInput.offsetY = 0;
        TouchInput.scale = 1.0f;
        TouchInput.hitMasks = new int[] { 128, 32, 256, 8, 0, 16, 512, 64, 1024 };
        TouchInput.pointerSlot = 0;
    }
    
    public static synchronized void init() {
        TouchTracker.init();
    }
    
    // Areas in gestureData are 7 ints apart (flags, x, y, width, height, key mask, ...);
    // pos points at an area's height, so the area starts at pos - 4.
    private static void processTouch(int x, int y, final int action, final int pointer) {
        // Actions 1, 2 and 3 are press, move and release, as update sends them. pointer is a
        // TouchTracker slot index from 0 to 4.
        if (pointer >= 0 && pointer < 5 && TouchInput.gestureData != null && (action == 1 || action == 2 || action == 3)) {
            // Position as a 16.16 fraction of an 800x480 screen
            x = (x << 16) / 800;
            y = (y << 16) / 480;
            // Area positions and sizes use the same fraction units. For example, x = 400 becomes
            // (400 << 16) / 800 = 32768, and y = 120 becomes 16384.
            int pos = 4;
            while (pos - 4 < TouchInput.gestureData.length) {
                // The low nibble of an area's flags selects its type. Areas with a type outside 0
                // to 4 are skipped.
                switch (TouchInput.gestureData[pos - 4] & 0xF) {
                    case 0: {
                        // pos is 4 + 7k for the k-th area, so pos / 7 equals k; the third area has
                        // pos 18 and row 2.
                        final int row = pos / 7;
                        // Type 0 acts as a held button. Its bits are pressed while the pointer is
                        // inside and released once the pointer leaves or lifts. Each happens only
                        // when pointStates changes, so presses and releases are not repeated.
                        if (action == 3 || !hitTest(x, y, pos)) {
                            if (TouchInput.pointStates[row][pointer] == 1) {
                                KeyState.releaseMask(TouchInput.gestureData[pos + 1]);
                                TouchInput.pointStates[row][pointer] = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            if (TouchInput.pointStates[row][pointer] == 0) {
                                KeyState.pressMask(TouchInput.gestureData[pos + 1]);
                                TouchInput.pointStates[row][pointer] = 1;
                                break;
                            }
                            break;
                        }
                    }
                    case 2: {
                        final int row = pos / 7;
                        int mode;
                        // Type 2 is a drag area. Leaving it while active counts as a release;
                        // leaving it while inactive ignores the event.
                        if (!hitTest(x, y, pos)) {
                            if (TouchInput.pointStates[row][pointer] == 0) {
                                break;
                            }
                            mode = 3;
                        }
                        else {
                            mode = action;
                        }
                        // Position inside the area. It is handed to the scene callbacks divided by
                        // 65536 as a float.
                        final int relX = Label.fixedDivide(x - TouchInput.gestureData[pos - 3], TouchInput.gestureData[pos - 1]);
                        final int relY = Label.fixedDivide(y - TouchInput.gestureData[pos - 2], TouchInput.gestureData[pos]);
                        if (TouchInput.pointStates[row][pointer] == 0) {
                            // A press inside starts the drag. The callback chosen depends on
                            // GameLoop.currentState, and the area becomes active in every state.
                            if (mode == 1) {
                                if (GameLoop.currentState == 4) {
                                    large.dk.progressivemedia.scene2.RaceScene.advance(relX / 65536.0f);
                                }
                                if (GameLoop.currentState == 5) {
                                    ListScreen.onDrag(relX / 65536.0f, pointer);
                                }
                                TouchInput.pointStates[row][pointer] = 1;
                                break;
                            }
                            break;
                        }
                        else {
                            // While the drag is active, moves go to the move callbacks. A release,
                            // or leaving the area, goes to the release callbacks and clears the
                            // state.
                            if (mode == 2) {
                                if (GameLoop.currentState == 4) {
                                    large.dk.progressivemedia.scene2.RaceScene.flick(relX / 65536.0f);
                                }
                                if (GameLoop.currentState == 5) {
                                    ListScreen.onFling(relX / 65536.0f, pointer);
                                    break;
                                }
                                break;
                            }
                            else {
                                if (mode == 3 && TouchInput.pointStates[row][pointer] == 1) {
                                    if (GameLoop.currentState == 4) {
                                        large.dk.progressivemedia.scene2.RaceScene.flickUpdate(relX / 65536.0f);
                                    }
                                    if (GameLoop.currentState == 5) {
                                        ListScreen.onTouch(relX / 65536.0f, relY / 65536.0f, pointer);
                                    }
                                    TouchInput.pointStates[row][pointer] = 0;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    case 3: {
                        // Type 3 fires a one-frame tap. Pressing and releasing the same bits
                        // before KeyState.update makes them read as held for exactly one frame.
                        if (action == 1 && hitTest(x, y, pos)) {
                            KeyState.pressMask(TouchInput.gestureData[pos + 1]);
                            KeyState.releaseMask(TouchInput.gestureData[pos + 1]);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // One nibble per transition: 1 = activate, 2 = deactivate, 4 = press keys, 8 = release keys
                        final int actions = TouchInput.gestureData[pos - 4] & 0xFFFFFFF0;
                        final boolean hit = hitTest(x, y, pos);
                        final int row = pos / 7;
                        final boolean active = TouchInput.pointStates[row][pointer] != 0;
                        byte transition = 0;
                        // Transition codes: 3 is release while active, 5 is leaving while active,
                        // 2 is moving inside while active, 1 is a press inside while inactive, 4
                        // is sliding in while inactive, and 0 is anything else. Order matters: a
                        // release outside while active counts as 3, not 5.
                        if (active && action == 3) {
                            transition = 3;
                        }
                        else if (!hit && active) {
                            transition = 5;
                        }
                        else if (hit && active && action == 2) {
                            transition = 2;
                        }
                        else if (hit && !active && action == 1) {
                            transition = 1;
                        }
                        else if (hit && !active && action == 2) {
                            transition = 4;
                        }
                        // Nibble n of the flags holds the operations for transition n. The type
                        // nibble is masked off, so transition 0 does nothing. Example: flags
                        // 0xA054 activate and press on transition 1 (nibble 5) and deactivate and
                        // release on transition 3 (nibble 0xA).
                        final int ops = actions >> transition * 4 & 0xF;
                        if (ops != 0) {
                            if ((ops & 0x1) > 0) {
                                TouchInput.pointStates[row][pointer] = 1;
                            }
                            if ((ops & 0x2) > 0) {
                                TouchInput.pointStates[row][pointer] = 0;
                            }
                            if ((ops & 0x4) > 0) {
                                KeyState.pressMask(TouchInput.gestureData[pos + 1]);
                            }
                            if ((ops & 0x8) > 0) {
                                KeyState.releaseMask(TouchInput.gestureData[pos + 1]);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Type 1 acts as a direction pad: the press position becomes the origin,
                        // and movement away from it selects one of nine directions.
                        final int row = pos / 7;
                        if (hitTest(x, y, pos)) {
                            final int relX = Label.fixedDivide(x - TouchInput.gestureData[pos - 3], TouchInput.gestureData[pos - 1]);
                            final int relY = Label.fixedDivide(y - TouchInput.gestureData[pos - 2], TouchInput.gestureData[pos]);
                            if (action == 1) {
                                // Packs relX into the high 16 bits and relY into the low 16 bits.
                                // The move and outside branches treat a stored 0 as no press in
                                // progress.
                                TouchInput.pointStates[row][pointer] = ((relX & 0xFFFF) << 16) + (relY & 0xFFFF);
                                break;
                            }
                            if (action == 2) {
                                if (TouchInput.pointStates[row][pointer] != 0) {
                                    final int dx = relX - (TouchInput.pointStates[row][pointer] >> 16 & 0xFFFF);
                                    final int dy = relY - (TouchInput.pointStates[row][pointer] & 0xFFFF);
                                    // Each axis change is divided by 8192 and clamped to -1..1,
                                    // then index = (ySign + 1) * 3 + 1 + xSign. Mask bit 0x8000
                                    // flips both signs. Example: dx = 20000 and dy = 0 give xSign
                                    // 1 and ySign 0, so index 5, and hitMasks[5] = 16.
                                    final int direction = ((TouchInput.gestureData[pos + 1] & 0x8000) > 0) ? (Math.min(1, Math.max(-1, -dy / 8192)) + 1) * 3 + 1 + Math.min(1, Math.max(-1, -dx / 8192)) : ((Math.min(1, Math.max(-1, dy / 8192)) + 1) * 3 + 1 + Math.min(1, Math.max(-1, dx / 8192)));
                                    // Only direction bits that are also in the area's own mask are
                                    // kept.
                                    final int dirMask = TouchInput.hitMasks[direction] & TouchInput.gestureData[pos + 1];
                                    if (dirMask > 0) {
                                        KeyState.pressMask(dirMask);
                                    }
                                    // The XOR releases every other bit of the area's mask, so
                                    // changing direction drops the previous direction in the same
                                    // step.
                                    KeyState.releaseMask(dirMask ^ TouchInput.gestureData[pos + 1]);
                                    break;
                                }
                                break;
                            }
                            else if (action == 3) {
                                // If the mask contains bit 1, a release within 8192 of the start
                                // on both axes also presses bit 1. Because the release on the next
                                // line covers that bit too, it becomes a one-frame tap.
                                if ((TouchInput.gestureData[pos + 1] & 0x1) > 0) {
                                    final int dx = relX - (TouchInput.pointStates[row][pointer] >> 16 & 0xFFFF);
                                    final int dy = relY - (TouchInput.pointStates[row][pointer] & 0xFFFF);
                                    if (Math.abs(dx) < 8192 && Math.abs(dy) < 8192) {
                                        KeyState.pressMask(1);
                                    }
                                }
                                KeyState.releaseMask(TouchInput.gestureData[pos + 1]);
                                TouchInput.pointStates[row][pointer] = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            // Dragging out of the area after a press releases all its bits.
                            if (action == 2 && TouchInput.pointStates[row][pointer] != 0) {
                                KeyState.releaseMask(TouchInput.gestureData[pos + 1]);
                            }
                            TouchInput.pointStates[row][pointer] = 0;
                            break;
                        }
                    }
                }
                pos += 7;
            }
        }
    }
    
    public static void setData(final int currentLevel, final int[] gestureData) {
        // Allocated once and reused for every level.
        if (TouchInput.pointStates == null) {
            TouchInput.pointStates = new int[50][5];
        }
        // Passing the same level id keeps the current data and states, even if a different array
        // is passed.
        if (TouchInput.currentLevel != currentLevel) {
            TouchInput.gestureData = gestureData;
            TouchInput.currentLevel = currentLevel;
            clearStates();
        }
    }
    
    public static synchronized void onTouch(final MotionEvent motionEvent) {
        // Below API level 5 only the primary pointer is read. Each position is multiplied by scale
        // and shifted by the offset before it is tracked.
        if (TouchInput.apiLevel < 5) {
            switch (motionEvent.getAction()) {
                case 0: {
                    TouchTracker.press(TouchInput.pointerSlot, (int)(motionEvent.getX() * TouchInput.scale) - TouchInput.offsetX, (int)(motionEvent.getY() * TouchInput.scale) - TouchInput.offsetY);
                    break;
                }
                case 2: {
                    TouchTracker.move(TouchInput.pointerSlot, (int)(motionEvent.getX() * TouchInput.scale) - TouchInput.offsetX, (int)(motionEvent.getY() * TouchInput.scale) - TouchInput.offsetY);
                    break;
                }
                case 1: {
                    TouchTracker.release(TouchInput.pointerSlot, (int)(motionEvent.getX() * TouchInput.scale) - TouchInput.offsetX, (int)(motionEvent.getY() * TouchInput.scale) - TouchInput.offsetY);
                    // After each release the id moves to the next of five values, so the next
                    // touch is tracked under a new id.
                    ++TouchInput.pointerSlot;
                    TouchInput.pointerSlot %= 5;
                    break;
                }
            }
        }
        else {
            final int action = motionEvent.getAction();
            final int pointerIndex = PMVersionWrap.getPointerIndex(action);
            final int pointerId = PMVersionWrap.getPointerId(motionEvent, pointerIndex);
            // Only the low byte of the action is switched on; the pointer index was already taken
            // from the full value above.
            switch (action & 0xFF) {
                case 2: {
                    // A move event carries every pointer, so the position of each one is updated.
                    for (int i = 0; i < PMVersionWrap.getPointerCount(motionEvent); ++i) {
                        TouchTracker.move(PMVersionWrap.getPointerId(motionEvent, i), (int)(PMVersionWrap.getPointerX(motionEvent, i) * TouchInput.scale - TouchInput.offsetX), (int)(PMVersionWrap.getPointerY(motionEvent, i) * TouchInput.scale - TouchInput.offsetY));
                    }
                    break;
                }
                case 5:
                case 0: {
                    TouchTracker.press(pointerId, (int)(PMVersionWrap.getPointerX(motionEvent, pointerIndex) * TouchInput.scale - TouchInput.offsetX), (int)(PMVersionWrap.getPointerY(motionEvent, pointerIndex) * TouchInput.scale - TouchInput.offsetY));
                    break;
                }
                case 6:
                case 1: {
                    TouchTracker.release(pointerId, (int)(PMVersionWrap.getPointerX(motionEvent, pointerIndex) * TouchInput.scale - TouchInput.offsetX), (int)(PMVersionWrap.getPointerY(motionEvent, pointerIndex) * TouchInput.scale - TouchInput.offsetY));
                    break;
                }
            }
        }
    }
    
    /**
     * Bounds are inclusive: a point exactly on the right or bottom edge (dx equal to width) still
     * hits.
     */
    private static boolean hitTest(final int x, final int y, final int pos) {
        final int dx = x - TouchInput.gestureData[pos - 3];
        final int dy = y - TouchInput.gestureData[pos - 2];
        return dx >= 0 && dy >= 0 && dx <= TouchInput.gestureData[pos - 1] && dy <= TouchInput.gestureData[pos];
    }
    
    public static void update() {
        // A tap (state 4) spans two frames. The second loop sends its press; on the next frame
        // this first loop sends the release before the snapshot frees the slot.
        for (int i = 0; i < 5; ++i) {
            final TouchPoint touchPoint = TouchTracker.snapshotPoints[i];
            switch (touchPoint.state) {
                case 4: {
                    processTouch(touchPoint.x, touchPoint.y, 3, i);
                    break;
                }
            }
        }
        // The loop above reads the previous snapshot. The new snapshot is taken here, so the loop
        // below sees the current states.
        commitTouch();
        for (int j = 0; j < 5; ++j) {
            final TouchPoint touchPoint2 = TouchTracker.snapshotPoints[j];
            switch (touchPoint2.state) {
                case 1:
                case 4: {
                    processTouch(touchPoint2.x, touchPoint2.y, 1, j);
                    break;
                }
                case 2: {
                    // A held pointer only produces a move if its position changed since the last
                    // snapshot.
                    if (touchPoint2.deltaX != 0 || touchPoint2.deltaY != 0) {
                        processTouch(touchPoint2.x, touchPoint2.y, 2, j);
                        break;
                    }
                    break;
                }
                case 3: {
                    processTouch(touchPoint2.x, touchPoint2.y, 3, j);
                    break;
                }
            }
        }
    }
    
    public static void clearStates() {
        // Skipped while no data is installed. setData allocates pointStates before it installs any
        // data.
        if (TouchInput.gestureData != null) {
            for (int i = 0; i < 50; ++i) {
                for (int j = 0; j < 5; ++j) {
                    TouchInput.pointStates[i][j] = 0;
                }
            }
        }
    }
    
    /**
     * Shares the class lock with onTouch, so a snapshot cannot run in the middle of an onTouch
     * call.
     */
    private static synchronized void commitTouch() {
        TouchTracker.snapshot();
    }
}
