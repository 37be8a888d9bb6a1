/*
 * Holds one touch slot's id, position, movement since the last snapshot, and lifecycle state.
 */
package large.dk.progressivemedia.rflib.input;

public final class TouchPoint
{
    public int id;
    public int x;
    public int y;
    public int deltaX;
    public int deltaY;
    public int state;
    
    public TouchPoint() {
        this.state = 0;
    }
}
