package zallavel.dk.progressivemedia.rflib.input;

public final class TouchPoint {
	
	public int id;
	public int x;
	public int y;
	/**
	 * Deltas sum movement since the last syncFrame.
	 */
	public int deltaX;
	public int deltaY;
	/* 0 no touch, 1 pressed, 2 held, 3 released, 4 pressed and released in one frame */
	public int state = 0;

}
