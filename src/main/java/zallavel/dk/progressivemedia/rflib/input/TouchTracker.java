/*
 * Tracks up to five touches. press, move and release update pendingPoints as events arrive, and
 * syncFrame copies it into currentPoints once per frame while stepping each slot's state. init
 * must run first, because both arrays start with empty entries.
 */
package zallavel.dk.progressivemedia.rflib.input;

public final class TouchTracker {
	
	private static TouchPoint[] pendingPoints = new TouchPoint[5];
	public static TouchPoint[] currentPoints = new TouchPoint[5];
	
	private static TouchPoint findPoint(int id)
	{
		for (int i = 0; i < 5; i++) {
			if ((pendingPoints[i].state != 0) && (pendingPoints[i].id == id)) {
				return pendingPoints[i];
			}
		}
		
		return null;
	}

	public static void init() {
		for (int i = 0; i < pendingPoints.length; i++)
			pendingPoints[i] = new TouchPoint();
		
	    for (int i = 0; i < currentPoints.length; i++)
	      currentPoints[i] = new TouchPoint();
	}
	
	public static void press(int id, int x, int y)
	{
	    TouchPoint point = findPoint(id);
	    // A press for an id that is already tracked is ignored. If all five slots are busy, the
	    // press is dropped.
	    if (point == null)
	    {
	      // take the first free slot
	      for (int i = 0; i < 5; i++)
	      {
	        if (pendingPoints[i].state == 0) {
	          point = pendingPoints[i];
	          break;
	        }
	      }
	      if (point != null)
	      {
	        point.id = id;
	        point.x = x;
	        point.y = y;
	        point.deltaX = 0;
	        point.deltaY = 0;
	        point.state = 1;
	      }
	    }
	}
	
	public static void syncFrame()
	{
	    for (int i = 0; i < 5; i++)
	    {
	      switch (currentPoints[i].state)
	      {
	      // States step relative to the last snapshot. A press shows as 1 in currentPoints for one
	      // frame and then becomes 2. A release shows as 3 or 4 for one frame, and then the slot
	      // is freed.
	      case 1: 
	        if (pendingPoints[i].state == 1) {
	          pendingPoints[i].state = 2;
	        }
	        break;
	      case 3: 
	      case 4: 
	        if ((pendingPoints[i].state == 3) || (pendingPoints[i].state == 4)) {
	          pendingPoints[i].state = 0;
	        }
	        break;
	      default: 
	        break;
	      }
	      currentPoints[i].id = pendingPoints[i].id;
	      currentPoints[i].x = pendingPoints[i].x;
	      currentPoints[i].y = pendingPoints[i].y;
	      currentPoints[i].deltaX = pendingPoints[i].deltaX;
	      currentPoints[i].deltaY = pendingPoints[i].deltaY;
	      currentPoints[i].state = pendingPoints[i].state;
	      // Deltas restart after each copy, so a snapshot's delta is the motion since the previous
	      // sync.
	      if (pendingPoints[i].state != 0) {
	        pendingPoints[i].deltaX = 0;
	        pendingPoints[i].deltaY = 0;
	      }
	    }
	}
	
	public static void move(int id, int x, int y)
	{
	    TouchPoint point = findPoint(id);
	    if (point != null)
	    {
	      point.deltaX += x - point.x;
	      point.deltaY += y - point.y;
	      point.x = x;
	      point.y = y;
	    }
	}
	
	public static void release(int id, int x, int y)
	{
	    TouchPoint point = findPoint(id);
	    if (point != null)
	    {
	      point.deltaX += x - point.x;
	      point.deltaY += y - point.y;
	      point.x = x;
	      point.y = y;
	      // A touch released before any sync has seen it is still in state 1, so it becomes 4.
	      if (point.state == 1) {
	        point.state = 4;
	      } else {
	        point.state = 3;
	      }
	    }
	}
}
