/*
 * Tracks a scroll position in item units over count items, where getIndex rounds to the nearest
 * item. beginDrag, drag and startMove handle a pointer gesture, and releasing key 8 or 16 nudges
 * the position. Either way a snap sets startPos and targetPos, and update eases between them over
 * moveDuration, using Gauge.getSpeed as elapsed time. velocity, built up by dragging or set by a
 * key, picks the snap direction and decays inside update.
 */
package normal.dk.progressivemedia.script;

import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.util.Gauge;
import normal.util.MathUtil;

public final class Scroller {

  private static float wrapPeriod = 5.0F;
  private static float dragThreshold = 0.05F;
  private static float maxSpeed = 700.0F;
  private static float minSpeed = 200.0F;
  private static float snapThreshold = 0.005F;
  private static float damping = 0.05F;
  private float dragStart;
  private float dragPos;
  private float velocity;
  private float timer;
  private int count;
  private boolean wrap;
  private boolean moving;
  private boolean dragging;
  private float position;
  private float startPos;
  private float targetPos;
  private float moveTime;
  private float moveDuration;

  public Scroller(int count, boolean wrap) {
    this.count = count;
    this.wrap = wrap;
    moving = false;
    dragging = false;
    position = 1.0F;
    startPos = 0.0F;
    targetPos = 0.0F;
    moveTime = 1.0F;
    moveDuration = 1.0F;
  }

  public final void reset() {
    moving = false;
    dragging = false;
    position = 0.0F;
    startPos = 0.0F;
    targetPos = 0.0F;
    moveTime = 1.0F;
    moveDuration = 1.0F;
  }

  public final void setPosition(float pos) {
    position = pos;
    // With count 5 and wrap on, -0.6 becomes 4.4 and 4.6 becomes -0.4. Without wrap, the clamp
    // keeps getIndex within 0 to 4.
    if (position <= -0.5F || position >= count - 0.5F) {
      if (!wrap) {
        position = MathUtil.max(-0.4999F, MathUtil.min(count - 0.5001F, position));
      } else if (position <= -0.5F) {
        position += count;
      } else {
        position -= count;
      }
    }
  }

  public final void update() {
    boolean moved = false;
    if (moving && !wrap && (targetPos < 0.0F || targetPos >= count)) {
      targetPos = MathUtil.max(0.0F, MathUtil.min(count - 1.0F, targetPos));
    }
    if (KeyInput.isReleased(8)) {
		  velocity = -snapThreshold * 4.0F;
		  moved = true;
    }
    if (KeyInput.isReleased(16)) {
	    velocity = snapThreshold * 4.0F;
	    moved = true;
    }
    if (moved) {
	    setPosition(position + velocity);
	    moveTime = 0.0F;
	    startPos = position;
	    targetPos = getIndex();
	    // A flick that lands short snaps one item further. Position 2.3 with velocity 0.02 rounds
	    // to 2, which lies behind the motion, so targetPos becomes 3.
	    if (MathUtil.abs(velocity) > snapThreshold) {
        if (velocity < 0.0F && targetPos - startPos > 0.0F) {
	        targetPos -= 1.0F;
        }
        if (velocity > 0.0F && targetPos - startPos < 0.0F) {
	        targetPos += 1.0F;
        }
    	}
    	// Duration grows with distance but never drops below 200; a 0.7 move takes 490.
    	moveDuration = MathUtil.max(minSpeed, MathUtil.abs(targetPos - startPos) * maxSpeed);
    	moving = true;
  	}
    // velocity loses 5% for each 5 units of speed accumulated in timer, so the decay follows
    // elapsed time rather than the number of calls.
    for (timer = timer + Gauge.getSpeed(); timer >= wrapPeriod; velocity *= 1.0F - damping) {
      timer = timer - wrapPeriod;
    }
    if (moving) {
      moveTime += Gauge.getSpeed();
      setPosition(Easing.ease(2, startPos, targetPos, moveTime, moveDuration));
    }
	}

  public final void beginDrag(float start) {
    dragStart = start;
    dragging = false;
    moving = false;
  }

  public final float getDistance() {
    return MathUtil.abs(targetPos - position);
  }

  public final void drag(float pos) {
    dragPos = pos;
    // Dragging only starts once the pointer moves more than 0.05 from the point beginDrag
    // recorded, so a tap doesn't scroll.
    if (!dragging && MathUtil.abs(dragStart - pos) > dragThreshold) {
      dragStart = pos;
      dragging = true;
    }
    if (dragging) {
      float delta = dragStart - pos;
      setPosition(position + delta);
		  dragStart = pos;
      // Each step adds to velocity, which beginDrag doesn't reset; only the damping in update
      // reduces it.
      velocity = delta + velocity;
  	}
    }

  public final int getIndex() {
    return (int)(position + 0.5F);
  }

  public final boolean startMove(float pos) {
    if (dragPos != pos) {
      drag(pos);
    }
    boolean idle;
    // Returns true only for a tap on an already aligned item; otherwise it starts a snap the same
    // way a key nudge does.
    if (!dragging && MathUtil.abs(getOffset()) == 0.0F) {
      idle = true;
		} else {
		  moveTime = 0.0F;
		  startPos = position;
		  targetPos = getIndex();
      if (MathUtil.abs(velocity) > snapThreshold) {
        if (velocity < 0.0F && targetPos - startPos > 0.0F) {
			    targetPos -= 1.0F;
        }
        if (velocity > 0.0F && targetPos - startPos < 0.0F) {
			    targetPos += 1.0F;
        }
			}
	  	moveDuration = MathUtil.max(minSpeed, MathUtil.abs(targetPos - startPos) * maxSpeed);
			moving = true;
      idle = false;
		}
		return idle;
  }

  public final int getCount() {
    return count;
  }

  public final float getOffset() {
    // Signed distance to the nearest item; position 2.3 gives -0.3.
    return -(position - getIndex());
  }
}
