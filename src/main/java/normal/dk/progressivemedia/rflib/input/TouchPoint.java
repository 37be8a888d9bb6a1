/*
 * One tracked pointer: platform id, position, movement since the last snapshot, and phase, where 0
 * marks a free slot.
 */
package normal.dk.progressivemedia.rflib.input;

public final class TouchPoint {
	public int pointerId;
	public int x;
	public int y;
	public int deltaX;
	public int deltaY;
	public int phase;

	public TouchPoint() {
		this.phase = 0;
	}
}
