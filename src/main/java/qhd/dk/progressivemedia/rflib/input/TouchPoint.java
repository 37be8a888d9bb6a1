/*
 * Holds one touch pointer: its id, position, movement since the last sync, and slot state.
 */
package qhd.dk.progressivemedia.rflib.input;

public final class TouchPoint {

	public int deltaX;

	public int deltaY;

	public int pointerId;

	public int state = 0;

	public int x;

	public int y;
}
