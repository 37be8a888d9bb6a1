/*
 * One pointer: id, position, movement since the last snapshot, and lifecycle state.
 */
package xlarge.dk.progressivemedia.rflib.input;

public final class TouchSlot
{
	public int id;
	public int x;
	public int y;
	public int dx;
	public int dy;
    public int state = 0;
}
